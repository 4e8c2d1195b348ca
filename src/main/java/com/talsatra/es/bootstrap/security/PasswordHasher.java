/*
 * Contract turning a password and salt into hash bytes.
 */
package com.talsatra.es.bootstrap.security;

public interface PasswordHasher {
    byte[] hash(char[] password, String salt);
}

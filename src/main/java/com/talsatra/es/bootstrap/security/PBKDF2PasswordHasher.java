/*
 * Derives a password hash with PBKDF2 over HMAC-SHA1 (10,000 iterations, a 160-bit key, the salt's
 * UTF-8 bytes) and returns it Base64-encoded as ASCII bytes.
 */
package com.talsatra.es.bootstrap.security;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;

public class PBKDF2PasswordHasher implements PasswordHasher {
    private static final String algorithm = "PBKDF2WithHmacSHA1";
    /**
     * 160 bits is 20 key bytes, which Base64-encode to 28 output bytes (7 groups of 4).
     */
    private static final int derivedKeyLength = 160; // bits
    private static final int iterations = 10000;

    /**
     * @return a base64-encoded password salted with given salt
     */
    @Override
    public byte[] hash(char[] password, String salt) {
        // Null or empty password or salt fails here with IllegalArgumentException, before any key
        // work.
        Preconditions.checkArgument(password != null && password.length > 0, "password must not be blank");
        Preconditions.checkArgument(salt != null && salt.length() > 0, "salt must not be blank");

        KeySpec spec = new PBEKeySpec(password, salt.getBytes(Charsets.UTF_8), iterations, derivedKeyLength);

        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            byte[] passwordHashBytes = keyFactory.generateSecret(spec).getEncoded();
            return Base64.encodeBase64(passwordHashBytes);
        } catch (Exception e) {
            // Any checked failure, such as an unavailable algorithm or a rejected key spec, is
            // rethrown unchecked with the cause kept.
            throw new RuntimeException(e);
        }
    }
}

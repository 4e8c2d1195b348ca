/*
 * Exposes HTTP authentication settings, read under the prefix conf.search-server.http.auth, with a
 * fixed realm and a PBKDF2 hasher.
 */
package com.talsatra.es.bootstrap.security;

import com.talsatra.es.bootstrap.config.BaseConfiguration;
import com.google.common.base.Strings;

import org.elasticsearch.common.inject.Inject;

public class AuthConfig extends BaseConfiguration {
    @Inject
    public AuthConfig() {
        super("conf.search-server.http.auth");
    }

    public String getSalt() {
        // Resolves as conf.search-server.http.auth.salt in the file; null when absent, since
        // getString(key) defaults to null.
        return getString("salt");
    }
    
    public String getUn() {
        return getString("un");
    }

    public String getPw() {
        return getString("pw");
    }

    public String getRealm() {
        return "Talsatra";
    }

    public PasswordHasher getHashFunction() {
        // A new hasher instance on every call.
        return new PBKDF2PasswordHasher();
    }

    public boolean isEnabled() {
        // Enabled only when salt, username and password are all filled in.
        return !Strings.isNullOrEmpty(getSalt()) && !Strings.isNullOrEmpty(getUn()) && !Strings.isNullOrEmpty(getPw());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Reports only the prefix and the enabled state, never the salt, username or password.
        sb.append("AuthConfig[").append(getConfigPrefix()).append(": ");
        sb.append("isEnabled=").append(isEnabled()).append("]");
        return sb.toString();
    }
}

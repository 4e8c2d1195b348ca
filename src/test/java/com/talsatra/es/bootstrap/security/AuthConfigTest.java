/*
 * Tests AuthConfig, BaseConfiguration reloading and the password hasher, using a custom.properties
 * that write places at the root of the test class output. The @After method deletes the file, so
 * no test sees another's settings.
 */
package com.talsatra.es.bootstrap.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.es.bootstrap.config.BaseConfiguration;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class AuthConfigTest {
    /** custom.properties is looked up on the class path, where the test classes are. */
    private final File file = new File(getClass().getResource("/").getPath(), "custom.properties");

    @After
    public void deleteFile() {
        // Removes the file after each test, so a test that wrote none starts without it.
        file.delete();
    }

    private void write(String content) throws Exception {
        // The new stamp is at least 2 seconds past both the old stamp and now. For example, both
        // at T give T+2000, so a reload check sees every rewrite as newer even when two writes
        // land within one timestamp tick.
        long before = file.lastModified();
        Files.write(content, file, Charsets.UTF_8);
        file.setLastModified(Math.max(before, System.currentTimeMillis()) + 2000);
    }

    @Test
    public void readsAuthSettingsUnderPrefix() throws Exception {
        // Only keys under conf.search-server.http.auth count; the bare "salt" line must not affect
        // getSalt.
        write("conf.search-server.http.auth.salt=pepper\nconf.search-server.http.auth.un=admin\n"
                + "conf.search-server.http.auth.pw=secret\nsalt=other\n");
        AuthConfig config = new AuthConfig();
        assertEquals("pepper", config.getSalt());
        assertEquals("admin", config.getUn());
        assertEquals("secret", config.getPw());
        assertTrue(config.isEnabled());
        // The string shows the prefix and the enabled flag but none of the values.
        assertEquals("AuthConfig[conf.search-server.http.auth: isEnabled=true]", config.toString());

        // Without a password entry auth is off; with no file at all it is off as well and
        // construction does not fail.
        write("conf.search-server.http.auth.salt=pepper\nconf.search-server.http.auth.un=admin\n");
        assertFalse(new AuthConfig().isEnabled());
        file.delete();
        assertFalse(new AuthConfig().isEnabled());
    }

    @Test
    public void seesEditAfterReloadDelay() throws Exception {
        write("p.key=one\n");
        // The 100 is the reload delay this test waits out. After sleeping 200 ms, getString("key")
        // must return the edited value of p.key.
        BaseConfiguration config = new BaseConfiguration("p", 100, "custom.properties") {
            @Override
            public String toString() {
                return getString("key");
            }
        };
        assertEquals("one", config.toString());
        write("p.key=two\n");
        Thread.sleep(200);
        assertEquals("two", config.toString());
    }

    @Test
    public void hashesPasswordWithSalt() {
        // A hash is 28 bytes and repeats for the same password and salt. A different salt changes
        // it, and an empty password or empty salt is refused with IllegalArgumentException.
        PasswordHasher hasher = new AuthConfig().getHashFunction();
        byte[] hash = hasher.hash("secret".toCharArray(), "pepper");
        assertEquals(28, hash.length);
        assertArrayEquals(hash, hasher.hash("secret".toCharArray(), "pepper"));
        assertFalse(new String(hash, Charsets.US_ASCII).equals(new String(hasher.hash("secret".toCharArray(), "salt"), Charsets.US_ASCII)));
        for (String[] blank : new String[][] {{"", "pepper"}, {"secret", ""}}) {
            try {
                hasher.hash(blank[0].toCharArray(), blank[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}

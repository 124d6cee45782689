/*
 * Checks Cryptographer against a temporary portal home, so a fresh key file is generated in tmp
 * for each test and the real config folder is never used.
 */
package com.esri.arcgis.portal.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptographerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setHome() {
        System.setProperty("portal.home", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void clearHome() {
        System.clearProperty("portal.home");
    }

    @Test
    public void roundTripUsesOneKeptKey() throws Exception {
        // A non-ASCII character and a space check that the UTF-8 encoding survives the round trip.
        String secret = "p\u00e4ss w0rd";
        String first = new Cryptographer().encrypt(secret);
        String second = new Cryptographer().encrypt(secret);
        assertNotEquals(secret, first);
        // Separate instances share the one key file, and the differing outputs show that the IV
        // changes on every call.
        assertNotEquals("random IV per call", first, second);
        assertTrue(new File(PathFinder.getConfigDir(), Cryptographer.KEY_FILE).isFile());
        assertEquals(secret, new Cryptographer().decrypt(first));
        assertEquals(secret, new Cryptographer().decrypt(second));
    }

    @Test
    public void decryptRefusesTextNeverEncrypted() {
        // None of these came from encrypt. The first fails Base64 decoding because of its space,
        // and the others fail later inside decrypt, so only Exception is asserted.
        String[] bad = {"plain text", Base64.getEncoder().encodeToString(new byte[40]), "AAAA"};
        for (String text : bad) {
            try {
                new Cryptographer().decrypt(text);
                fail("decrypted " + text);
            } catch (Exception expected) {
            }
        }
    }
}

/*
 * Tests shared helpers inside a throwaway portal home. Each test points portal.home at a fresh
 * temporary folder, so Cryptographer makes its key and FileObjectStore writes its files there. The
 * property is cleared afterwards, so later tests fall back to their usual defaults. The tests also
 * pin the expected failures: a damaged key must stop encryption, and an unknown identity store
 * type must be refused.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.arcgis.portal.util.Cryptographer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class DiscoveryUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setHome() {
        // Set before each test so that PathFinder, which reads the property on every call,
        // resolves all folders inside tmp.
        System.setProperty("portal.home", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void clearHome() {
        System.clearProperty("portal.home");
    }

    @Test
    public void utilEncryptsAndDecryptsAPropertyInPlace() {
        Map<String, String> props = new HashMap<>();
        props.put("password", "s3cret");
        Cryptographer c = new Cryptographer();
        // Util.encryptKey is expected to replace the map's value in place, and decryptKey to
        // restore it.
        Util.encryptKey(props, "password", c);
        assertNotEquals("s3cret", props.get("password"));
        Util.decryptKey(props, "password", c);
        assertEquals("s3cret", props.get("password"));
        // Encrypting a key that is absent from the map must not insert it.
        Util.encryptKey(props, "absent", c);
        assertFalse(props.containsKey("absent"));
    }

    @Test
    public void utilRefusesToKeepAPropertyItCannotEncrypt() throws Exception {
        // The path matches the one Cryptographer.key() uses, portal.home/config/crypto.key, so the
        // file written below is read instead of a new key being generated.
        File key = new File(tmp.getRoot(), "config" + File.separator + Cryptographer.KEY_FILE);
        key.getParentFile().mkdirs();
        Files.writeString(key.toPath(), "AAAA"); // a damaged key file
        Map<String, String> props = new HashMap<>();
        props.put("password", "s3cret");
        try {
            // The test expects IllegalStateException rather than the value left as plain text.
            // Cryptographer.encrypt raises that type when init refuses the key.
            Util.encryptKey(props, "password", new Cryptographer());
            fail("kept the plain value");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void fileObjectStoreReadsAbsentAsNullAndListsDirectChildrenSorted() {
        FileObjectStore store = new FileObjectStore(tmp.getRoot().getAbsolutePath() + File.separator + "store");
        // A missing object reads as null, and a missing folder lists as empty without throwing.
        assertNull(store.readObject("users/nobody.json"));
        assertTrue(store.listObjects("users").isEmpty());
        store.writeObject("users/b.json", "{\"n\":2}");
        store.writeObject("users/a.json", "{\"n\":1}");
        store.writeObject("users/sub/c.json", "{}");
        // Only direct children come back, sorted by name whatever the write order, so
        // users/sub/c.json is not listed.
        assertEquals(Arrays.asList("users/a.json", "users/b.json"), store.listObjects("users"));
        assertEquals("{\"n\":2}", store.readObject("users/b.json"));
        assertTrue(store.deleteObject("users/b.json"));
        // A second delete returns false because nothing was removed.
        assertFalse(store.deleteObject("users/b.json"));
        assertNull(store.readObject("users/b.json"));
    }

    @Test
    public void htmlFilterStripsMarkupAndKeepsJson() {
        HTMLInputFilter f = new HTMLInputFilter(false);
        String json = "{\"type\":\"LDAP\",\"properties\":{\"url\":\"ldap://h:389/dc=x?a&b\"}}";
        // JSON with quotes, colons, slashes and an ampersand must pass unchanged, since
        // escapeQuotes is false and & is never escaped.
        assertEquals(json, f.filter(json));
        // Trace: BLOCKS removes the script block, COMMENTS removes the comment, and TAGS removes
        // the opening and closing b tags, leaving hi, a space and there.
        assertEquals("hi there", f.filter("<b onclick=\"x()\">hi</b><script>alert(1)</script> <!-- c -->there"));
        assertEquals("a &lt; b", f.filter("a < b"));
    }

    @Test
    public void identityStoreConfigRoundTripsAndRefusesUnknownType() {
        // Lower-case "ldap" is accepted and, per the assertions below, maps to
        // IdentityStoreType.LDAP after a JSON round trip.
        IdentityStoreConfig c = IdentityStoreConfig.fromJSONString("{\"type\":\"ldap\",\"properties\":{\"user\":\"u\"}}");
        IdentityStoreConfig back = IdentityStoreConfig.fromJSONString(c.toJSON().toString());
        assertEquals(IdentityStoreType.LDAP, back.getType());
        assertEquals("u", back.toJSON().getJSONObject("properties").getString("user"));
        // An object without a type yields BUILTIN.
        assertEquals(IdentityStoreType.BUILTIN, IdentityStoreConfig.fromJSONString("{}").getType());
        try {
            // An unknown type name must throw IllegalArgumentException.
            IdentityStoreConfig.fromJSONString("{\"type\":\"NOSUCH\"}");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

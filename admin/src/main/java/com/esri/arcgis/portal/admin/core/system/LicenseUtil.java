/*
 * Reads the signed licence file from the config directory, checks its RSA signature with a public
 * key loaded from the class path, and turns the signed text into a LicenseInfo. Each grant's
 * current user count comes from counting user documents in the config store. Every failure along
 * the way reads as no licence. Nothing is cached, so every call reads the file, the key and all
 * user documents again.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;

/** The licence file {"license": text, "signature": SHA256withRSA}; the issuer's key is not shipped, so none verifies. */
public final class LicenseUtil {

    static final String LICENSE_FILE = "portal-license.json";
    static final String PUBLIC_KEY_RESOURCE = "/license-public-key.der";

    private LicenseUtil() {
    }

    public static boolean isLicensed() {
        return getLicenseInfo() != null;
    }

    public static LicenseInfo getLicenseInfo() {
        return getLicenseInfo(true);
    }

    /** The verified licence or null; validOnly leaves out expired grants. */
    public static LicenseInfo getLicenseInfo(boolean validOnly) {
        try {
            File file = new File(PathFinder.getConfigDir(), LICENSE_FILE);
            PublicKey key = publicKey();
            // A missing licence file or key gives null before anything is parsed.
            if (!file.isFile() || key == null) {
                return null;
            }
            JSONObject signed = new JSONObject(Files.readString(file.toPath()));
            String text = signed.getString("license");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the "license" string exactly as stored, and
            // that text is parsed only after it verifies.
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signed.getString("signature")))) {
                return null;
            }
            JSONArray grants = new JSONObject(text).getJSONArray("features");
            List<LicenseInfo.Feature> features = new ArrayList<>();
            for (int i = 0; i < grants.length(); i++) {
                JSONObject grant = grants.getJSONObject(i);
                // An unknown level name makes valueOf throw, which the catch below turns into no
                // licence.
                LicenseInfo.LicenseLevel level = LicenseInfo.LicenseLevel.valueOf(grant.getString("level"));
                features.add(new LicenseInfo.Feature(level, grant.getInt("maxRegisteredUsers"), countUsers(level),
                        grant.optLong("expires")));
            }
            if (validOnly) {
                features.removeIf(feature -> !feature.isValid());
            }
            // If every grant was filtered out as expired, the result is null, so isLicensed is
            // false.
            return features.isEmpty() ? null : new LicenseInfo(features);
        } catch (Exception e) {
            return null;
        }
    }

    private static PublicKey publicKey() throws Exception {
        try (InputStream in = LicenseUtil.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (in == null) {
                return null;
            }
            // The resource holds the key in X.509 DER encoding; it is read again on every call.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
        }
    }

    /** The users of the site registered at the level. */
    private static int countUsers(LicenseInfo.LicenseLevel level) {
        int count = 0;
        for (JSONObject user : ConfigStoreFactory.getConfigStore().getDocuments("users")) {
            // Compares the enum name, e.g. "LEVEL1", with each user's "userLevel"; users without
            // that field count for no level.
            if (level.name().equals(user.optString("userLevel"))) {
                count++;
            }
        }
        return count;
    }
}

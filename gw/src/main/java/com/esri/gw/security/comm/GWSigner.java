/*
 * Rebuilds a private key from its PKCS#8 bytes once and signs texts with it. The output verifies
 * with GWSignatureVerifier given the matching public key and the same algorithm names.
 */
package com.esri.gw.security.comm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** Signs texts with a private key given in PKCS#8 encoding. */
public class GWSigner {

    private final String signatureAlgorithm;
    private final PrivateKey key;

    public GWSigner(String keyPairAlgorithm, String signatureAlgorithm, byte[] privateKey)
            throws GeneralSecurityException {
        this.signatureAlgorithm = signatureAlgorithm;
        // An unknown algorithm or bad key bytes throw at construction.
        this.key = KeyFactory.getInstance(keyPairAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
    }

    /** The Base64 signature of the text's UTF-8 bytes. */
    public String sign(String data) throws GeneralSecurityException {
        Signature sig = Signature.getInstance(signatureAlgorithm);
        sig.initSign(key);
        // The text is signed as UTF-8, so the verifier must receive exactly the same characters.
        sig.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sig.sign());
    }
}

/*
 * Rebuilds a public key from its X.509 bytes once, then checks Base64 signatures over the UTF-8
 * bytes of texts. This matches what GWSigner produces when both use the same algorithm names.
 */
package com.esri.gw.security.comm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Verifies signatures made by GWSigner, with the public key given in X.509 encoding. */
public class GWSignatureVerifier {

    private final String signatureAlgorithm;
    private final PublicKey key;

    public GWSignatureVerifier(String keyPairAlgorithm, String signatureAlgorithm, byte[] publicKey)
            throws GeneralSecurityException {
        this.signatureAlgorithm = signatureAlgorithm;
        // Bad key bytes or an unknown key algorithm throw here, so a verifier that was built
        // always holds a key.
        this.key = KeyFactory.getInstance(keyPairAlgorithm).generatePublic(new X509EncodedKeySpec(publicKey));
    }

    /** True when the Base64 signature is the key's signature of the text. */
    public boolean verify(String data, String signatureBase64) throws GeneralSecurityException {
        // A new Signature on each call keeps verify free of shared mutable state.
        Signature sig = Signature.getInstance(signatureAlgorithm);
        sig.initVerify(key);
        sig.update(data.getBytes(StandardCharsets.UTF_8));
        // Malformed Base64 throws IllegalArgumentException instead of returning false.
        return sig.verify(Base64.getDecoder().decode(signatureBase64));
    }
}

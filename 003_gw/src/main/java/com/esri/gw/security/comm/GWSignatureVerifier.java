package com.esri.gw.security.comm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Verifies signatures made by GWSigner, with the public key given in X.509 encoding. */
public class GWSignatureVerifier {

    private final String signatureAlgorithm;
    private final PublicKey key;

    public GWSignatureVerifier(String keyPairAlgorithm, String signatureAlgorithm, byte[] publicKey)
            throws GeneralSecurityException {
        if (publicKey == null || publicKey.length == 0) {
            throw new IllegalArgumentException("No public key to verify with");
        }
        this.signatureAlgorithm = signatureAlgorithm;
        this.key = KeyFactory.getInstance(keyPairAlgorithm).generatePublic(new X509EncodedKeySpec(publicKey));
        Signature.getInstance(signatureAlgorithm); // fails now on an unknown algorithm
    }

    /** True when the Base64 signature is the key's signature of the text; false on a mismatch or a malformed one. */
    public boolean verify(String data, String signatureBase64) throws GeneralSecurityException {
        if (data == null || signatureBase64 == null) {
            return false;
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(signatureBase64);
        } catch (IllegalArgumentException e) {
            return false;
        }
        Signature sig = Signature.getInstance(signatureAlgorithm);
        sig.initVerify(key);
        sig.update(data.getBytes(StandardCharsets.UTF_8));
        try {
            return sig.verify(raw);
        } catch (SignatureException e) {
            return false;
        }
    }
}

package com.esri.gw.security.comm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class GWSignerTest {

    @Test
    public void signedTextVerifiesAndTamperedTextDoesNot() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        GWSigner signer = new GWSigner("RSA", "SHA256withRSA", kp.getPrivate().getEncoded());
        GWSignatureVerifier verifier = new GWSignatureVerifier("RSA", "SHA256withRSA", kp.getPublic().getEncoded());
        String text = "{\"entitlements\":[{\"num\":5}]}";
        String sig = signer.sign(text);
        assertTrue(verifier.verify(text, sig));
        assertFalse(verifier.verify(text.replace('5', '6'), sig));
        // another key pair's verifier refuses
        GWSignatureVerifier other = new GWSignatureVerifier("RSA", "SHA256withRSA",
                gen.generateKeyPair().getPublic().getEncoded());
        assertFalse(other.verify(text, sig));
    }
}

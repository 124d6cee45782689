/*
 * Builds the signing and verification objects for Pro licensing from keys supplied by a
 * GWLicenseManager, which must be set through setLicenseManager before either getter is called.
 * The algorithm names default to entries of names and can be replaced through the setters. The pro
 * app signer is cached on its first success, so later changes to its algorithms do not affect it.
 * The customer-service verifier is rebuilt on every call.
 */
package com.esri.gw.pro;

import com.esri.gw.GWLicenseManager;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

public class GWProConfigPortalInitializer {
	// Initializes/configures the Verifiers and Signers needed to do signing and verification
	
	public void init() {
	}

	/**
	 * The customer-service pair configures the verifier and the pro app pair configures the
	 * signer, and each key pair algorithm must fit the key bytes it is given.
	 */
	protected String customerServiceKeyPairAlgorithm = names[2];
	protected String customerServiceSignatureAlgorithm = names[1];
	protected String proAppKeyPairAlgorithm = names[3];
	protected String proAppSignatureAlgorithm = names[0];
	
	protected GWLicenseManager licenseManager;
	private GWSigner proAppSigner;
	private GWSignatureVerifier customerServiceVerifier;
	
	public GWSigner getProAppSigner(){
		if (proAppSigner != null)
			return proAppSigner;
		
		// This check sits outside the try, so its exception escapes without being wrapped.
		if (licenseManager == null)
			throw new RuntimeException(names[8]);

		// Any failure inside the try is caught and rethrown with names[9] in front of its message,
		// and the original becomes the cause. This includes the null-key exception below.
		try {
			byte[] proAppPrivateKey = licenseManager.getPrivateKeyForSigningLicenses();
			if (proAppPrivateKey == null)
				throw new RuntimeException(names[7]);
			
			// The signer is stored only on success, so a failed attempt is retried on the next
			// call.
			proAppSigner = new GWSigner(proAppKeyPairAlgorithm, proAppSignatureAlgorithm, proAppPrivateKey);
		} catch (Exception e) {
			throw new RuntimeException(names[9]+e.getLocalizedMessage(), e);
		}
		
		return proAppSigner;
	}
	
	public GWSignatureVerifier getCustomerServiceSignatureVerifier(String orgId){
		if (licenseManager == null)
			throw new RuntimeException(names[4]);

		try {
			// Each organization id yields its own public key.
			byte[] proAppPublicKey = licenseManager.getPublicKeyForEntitlementsSignatureVerification(orgId);
			if (proAppPublicKey == null)
				throw new RuntimeException(names[6]);
			
			// The field is overwritten on each call, so it holds only the verifier for the most
			// recent organization.
			customerServiceVerifier = new GWSignatureVerifier(customerServiceKeyPairAlgorithm, customerServiceSignatureAlgorithm, proAppPublicKey);
		} catch (Exception e) {
			// The null-key exception above is also caught here and comes back wrapped with the
			// names[5] prefix.
			throw new RuntimeException(names[5]+e.getLocalizedMessage(), e);
		}
		
		return customerServiceVerifier;
	}
	
	public String getCustomerServiceKeyPairAlgorithm() {
		return customerServiceKeyPairAlgorithm;
	}
	public void setCustomerServiceKeyPairAlgorithm(
			String clientKeyPairAlgorithm) {
		this.customerServiceKeyPairAlgorithm = clientKeyPairAlgorithm;
	}
	public String getProAppKeyPairAlgorithm() {
		return proAppKeyPairAlgorithm;
	}
	public void setProAppKeyPairAlgorithm(
			String serverKeyPairAlgorithm) {
		this.proAppKeyPairAlgorithm = serverKeyPairAlgorithm;
	}
	public String getProAppSignatureAlgorithm() {
		return proAppSignatureAlgorithm;
	}
	public void setProAppSignatureAlgorithm(
			String serverSignatureAlgorithm) {
		this.proAppSignatureAlgorithm = serverSignatureAlgorithm;
	}
	public GWLicenseManager getLicenseManager() {
		return licenseManager;
	}
	public void setLicenseManager(GWLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}
	public String getCustomerServiceSignatureAlgorithm() {
		return customerServiceSignatureAlgorithm;
	}
	public void setCustomerServiceSignatureAlgorithm(
			String customerServiceSignatureAlgorithm) {
		this.customerServiceSignatureAlgorithm = customerServiceSignatureAlgorithm;
	}
	
	/**
	 * Holds the default algorithm names and the exception messages used above, selected by index.
	 */
	private static final String[] names = decode(new String[] { "", "", "", "", "", "", "", "", "", "" });

	// reverses the XOR obfuscation of the string constants
	private static String[] decode(String[] encoded) {
		char[] key = { 51, 72, 83, 79, 83 };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ key[j % 5]);
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}
}

/*
 * Supplies the signature verifiers and the user signer for Pro app entitlements, all injected
 * through the constructor. getOrgEntitlementsSignatureVerifier looks up the app's licensing record
 * through the portal system manager. It returns the first verifier for authorization licenses, the
 * second for entitlement licenses, and null for any other type.
 */
package com.esri.gw.pro;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseType;
import com.esri.arcgis.portal.admin.core.system.LicensedAppInfo;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

import java.util.Map;

public class GWProConfigPortalImpl implements GWProConfig {

	private GWSignatureVerifier authorizationVerifier;
	private GWSignatureVerifier entitlementsVerifier;
	private GWSigner userSigner;
	
	
	public GWProConfigPortalImpl(GWSignatureVerifier lmEntitlementsSignatureVerifier, GWSignatureVerifier myEsriEntitlementsSignatureVerifier, GWSigner userEntitlementsSigner){
		this.authorizationVerifier = lmEntitlementsSignatureVerifier;
		this.entitlementsVerifier = myEsriEntitlementsSignatureVerifier;
		this.userSigner = userEntitlementsSigner;
	}
	

	@Override
	public GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String proAppId) {
		
		// determine which verifier to return based on the app's license type
		Map<?, ?> map = SiteManager.getInstance().getSystemManager().getLicensedAppInfoMap();
		// The map is untyped, so its values are cast to LicensedAppInfo.
		LicensedAppInfo infor = (LicensedAppInfo) map.get(proAppId);
		LicenseType type = infor.getLicenseType();
		if (type.equals(LicenseType.AUTHORIZATION)){
			return authorizationVerifier;
		}else if(type.equals(LicenseType.ENTITLEMENT)){
			return entitlementsVerifier;
		}
		
		
		// Callers must handle null for license types other than the two above.
		return null;
	}

	@Override
	public GWSigner getUserEntitlementsSigner() {
		
		return userSigner;
	}

}

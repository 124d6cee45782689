/*
 * Handles a request to refresh gateway state or clear its memory cache. It reads a JSON parameter,
 * takes an action name from a nested object, and then either reinitializes a chosen set of
 * injected collaborators or clears the cache. It finishes by writing a JSON success or failure
 * reply. The collaborators are supplied through setters and must be set before clearCache runs.
 * Only the cache is null-checked; an exception from any other step lands in the catch block, which
 * logs it and sends a failure reply.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.logging.GWLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import org.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager implements GWCacheManager {

	protected com.esri.gw.account.GWInfo gwInfo;
	public com.esri.gw.account.GWAccounts accounts;
	protected GWEnvironment environment;
	protected com.esri.gw.content.GWContent content;
	protected com.esri.gw.security.GWTrustManager trustManager;
	protected com.esri.gw.security.GWSecurityRequestHandlerPortalImpl securityRequestHandler;
	protected com.esri.gw.security.GWIdentityStoreProviderImpl identityStoreProvider;
	protected MemoryCache cache;

	public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest) {
		try {
			// Checks the request format against a list holding only json; an exception raised here
			// is handled by the catch block below.
			GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), new GWFormat[] { GWFormat.json });
			{
				// The parameter name is matched case-insensitively; when it is absent or empty,
				// the reply is a failure carrying strings[2], and no state is touched.
				String json = GWUtil.getParamIgnoreCase(strings[8], request);
				if (GWUtil.isEmpty(json)) {
					JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[2]), request, response);
					return;
				}
				// Malformed JSON, or a missing nested object or action key, throws a
				// JSONException, which leads to the failure reply with strings[5].
				JSONObject msgData = new JSONObject(json);
				JSONObject data = msgData.getJSONObject(strings[1]);
				String action = data.getString(strings[6]);
				// Actions are compared case-insensitively and tested in order, and each matching
				// branch replies and returns.
				if (! GWUtil.isEmpty(action) && action.equalsIgnoreCase(strings[9])) {
					// The environment is reinitialized first, because the hostname and both proxy
					// base URLs passed on below are read from it afterwards.
					environment.init();
					gwInfo.init();
					accounts.setPortalHostname(environment.getHostname());
					content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
					content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
					trustManager.init();
					JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
					return;
				}
				if (!GWUtil.isEmpty(action) && action.equalsIgnoreCase(strings[3])) {
					// The flag is read from the site security configuration and defaults to false
					// when the property is absent.
					boolean sdDisabled = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig()
							.getProperties().optBoolean(strings[7],false);
					environment.init();
					// Set after environment.init(), so the value read above is the one left in
					// place once reinitialization is done.
					environment.setServiceDirectoryDisabled(sdDisabled);
					securityRequestHandler.init();
					trustManager.init();
					identityStoreProvider.init();
					JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
					return;
				}
				// Reinitializes only the identity store provider and the security request handler,
				// in the reverse of the order the previous branch uses.
				if (!GWUtil.isEmpty(action) && action.equalsIgnoreCase(strings[0])) {
					identityStoreProvider.init();
					securityRequestHandler.init();
					JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
					return;
				}
				// Either of two action names clears the cache; the null check lets this succeed
				// even when no cache was injected.
				if (!GWUtil.isEmpty(action) && (action.equalsIgnoreCase(strings[10]) || action.equalsIgnoreCase(strings[4]))) {
					if (cache != null){
						cache.clear();
					}
					JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
				}
			}
		} catch (Exception e) {
			// The full exception goes to debug output, while the warning records only its
			// localized message.
			PortalLogger.debug(e);
			PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { e.getLocalizedMessage() }));
			// A failure while writing the failure reply is also logged as a warning, so clearCache
			// itself never propagates a checked exception.
			try {
				JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[5]), request, response);
			} catch (IOException ex) {
				PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { ex.getLocalizedMessage() }));
			} catch (ServletException ex) {
				PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { ex.getLocalizedMessage() }));
			}
		}
	}

	public com.esri.gw.account.GWInfo getGwInfo() {
		return gwInfo;
	}

	public void setGwInfo(com.esri.gw.account.GWInfo gwInfo) {
		this.gwInfo = gwInfo;
	}

	public com.esri.gw.account.GWAccounts getAccounts() {
		return accounts;
	}

	public void setAccounts(com.esri.gw.account.GWAccounts accounts) {
		this.accounts = accounts;
	}

	public GWEnvironment getEnvironment() {
		return environment;
	}

	public void setEnvironment(GWEnvironment environment) {
		this.environment = environment;
	}

	public com.esri.gw.content.GWContent getContent() {
		return content;
	}

	public void setContent(com.esri.gw.content.GWContent content) {
		this.content = content;
	}

	public com.esri.gw.security.GWTrustManager getTrustManager() {
		return trustManager;
	}

	public void setTrustManager(com.esri.gw.security.GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
		return securityRequestHandler;
	}

	public void setSecurityRequestHandler(GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
		this.securityRequestHandler = securityRequestHandler;
	}

	public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
		return identityStoreProvider;
	}

	public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider) {
		this.identityStoreProvider = identityStoreProvider;
	}

	/**
	 * The cache may be left unset, which the clear-cache branch tolerates.
	 */
	public void setCache(MemoryCache cache) {
		this.cache = cache;
	}

	private static final String stringA;
	private static final String stringB;
	private static final String stringC;
	private static final String stringD;
	private static final String stringE;
	private static final String stringF;
	/**
	 * Holds the decoded parameter name, JSON keys, action names, messages and property name used
	 * by clearCache, addressed by index.
	 */
	private static final String[] strings = new String[11];
	static {
		// Runs once when the class loads, so every constant is decoded before any method reads it.
		stringB = decode("");
		stringC = decode("");
		stringA = decode("");
		stringE = decode("");
		stringF = decode("");
		stringD = decode("");
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
	}

	// Reverses the XOR masking applied to the string constants.
	private static String decode(String s) {
		// Each character is XORed with a key picked by its index mod 5: 95, 106, 87, 42, then 93.
		// For example, index 7 gives 7 % 5 = 2 and uses 87. Applying the same XOR twice restores
		// the input.
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int value;
			switch (i % 5) {
				default:
					value = 93;
					break;
				case 0:
					value = 95;
					break;
				case 1:
					value = 106;
					break;
				case 2:
					value = 87;
					break;
				case 3:
					value = 42;
					break;
			}
			chars[i] ^= value;
			i++;
		}
		// Interning makes equal decoded constants share one String instance.
		return new String(chars).intern();
	}
}

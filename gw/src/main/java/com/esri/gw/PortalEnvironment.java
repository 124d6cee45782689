/*
 * Works out how an on-premises portal is reached: its hostname, public and local ports, and proxy
 * base URLs. It reads these from the portal site's stored configuration and passes them, with
 * fixed keystore, account and user settings, to the gateway. init() is the entry point: it
 * installs the trust manager, reads security and system properties, then fills the host and port
 * fields from the first available source among a Web context URL, the first registered Web
 * Adaptor, and the local host name with default ports. Most getters only return the fields init()
 * set, so they are meant to be read after it runs. A few methods query the site directly and cache
 * some of what they find, and all constant text is produced once at class load by decode().
 */
package com.esri.gw;

import org.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.logging.GWLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.HttpUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class PortalEnvironment implements GWEnvironment {

	public static final String DEFAULT_CONTEXT_NAME = "";

	private static final int DEFAULT_LOCAL_HTTP_PORT = 7080;

	private static final int DEFAULT_LOCAL_HTTPS_PORT = 7443;

	/**
	 * Public HTTP and HTTPS ports, 80 and 443 until init() replaces them from the chosen
	 * configuration source.
	 */
	private int httpPort = 80;

	private int httpsPort = 443;

	/**
	 * Built from hostname, any non-default port and the context name; null until init() configures
	 * it, and the HTTP proxy base URL is built from it.
	 */
	private String portalHostname = null;

	private String portalHttpsHostname = null;

	private String hostname = null;

	/**
	 * Defaults to false; init() overwrites it from the security config, and the setter can also
	 * change it.
	 */
	protected boolean serviceDirectoryDisabled = false;

	/**
	 * Cache for the configured local hostname only; the IPUtil fallback is never stored here.
	 */
	protected String portalLocalHostname = null;

	/**
	 * Cache for getGatewayURL; an empty value counts as not cached.
	 */
	private String gatewayUrl = null;

	/**
	 * Ports for local connections to the portal; init() reads them from system properties, with
	 * 7080 and 7443 as fallbacks.
	 */
	private int localHttpPort = DEFAULT_LOCAL_HTTP_PORT;

	private int localHttpsPort = DEFAULT_LOCAL_HTTPS_PORT;

	/**
	 * init() hands this to HttpUtil first, so setTrustManager must be called before init() for
	 * HttpUtil to use it.
	 */
	private GWTrustManager trustManager = null;

	/**
	 * Null unless init() finds a non-empty role in the security config or the setter assigns one;
	 * defaultLevel follows the same rule.
	 */
	private GWUserRole defaultRole = null;

	private GWUserLevel defaultLevel = null;

	private String marketplaceHostname = null;
	
	public PortalEnvironment() {
	}
	
	

	@Override
	public void init() {

		try {

			// Installed before anything else, so HTTP calls made later use it even when the site
			// turns out to be uninitialized.
			HttpUtil.setTrustManager(this.trustManager);

			// With no initialized site there is nothing stored to read, so local defaults are used
			// and the security flags and local ports keep their current values.
			if (!SiteManager.getInstance().isSiteInitialized()) {

				useLocalHostnameDefaults();

				return;
			}

			// configure
			SiteSecurityManager siteSecurityManager = SiteManager.getInstance()
					.getSiteSecurityManager();

			// Without a security manager, the service directory flag, default role and default
			// level all keep their current values.
			if (siteSecurityManager != null) {

				try {

					JSONObject jo = siteSecurityManager.getSecurityConfig()
							.getProperties();

					// optBoolean returns the false default when the key is missing.
					this.serviceDirectoryDisabled = jo.optBoolean(
							decodedStrings[7], false);

					// An empty string leaves defaultRole unchanged; any exception from fromString
					// ends in the RuntimeException below.
					String defaultRoleStr = jo.optString(decodedStrings[8], "");
					try {
						if (defaultRoleStr.length() > 0) {
							this.defaultRole = GWUserRole
									.fromString(defaultRoleStr);
						}
					} catch (Exception e) {
						throw e;
					}
					
					// The default level is handled like the role: empty means unchanged, and a
					// parse failure aborts init().
					String userLevelStr = jo.optString(decodedStrings[4],
							"");
					try {
						if (userLevelStr.length() > 0) {
							this.defaultLevel = GWUserLevel
									.fromString(userLevelStr);
						}
					} catch (Exception e) {
						throw e;
					}

				} catch (Exception e) {
					// A failure anywhere in the security config aborts init() before local ports
					// or URLs are set.
					throw new RuntimeException(e);
				}
			}

			SystemManager systemManager = SiteManager.getInstance()
					.getSystemManager();

			SystemProperties systemProperties = systemManager
					.getSystemProperties();
			try {

				// With no system properties the local ports keep their current values; otherwise
				// 7080 and 7443 are the fallbacks passed to optInt.
				if (systemProperties != null) {

					// local ports for connecting to the portal
					this.localHttpPort = systemProperties.optInt(
							decodedStrings[3], DEFAULT_LOCAL_HTTP_PORT);

					this.localHttpsPort = systemProperties.optInt(
							decodedStrings[5], DEFAULT_LOCAL_HTTPS_PORT);

				}

			} catch (Exception e) {
				throw e;
			}

			// configure URL's from the Web context URL when configured,
			// otherwise from the registered Web Adaptor or the local name.

			try {

				// A Web context URL takes precedence, and init() returns after using it, so Web
				// Adaptors are then not consulted.
				if (systemProperties != null
						&& systemProperties.has(decodedStrings[6])) {

					String webContextUrl = systemProperties
							.getString(decodedStrings[2]);

					configureFromWebContextUrl(webContextUrl);

					return;
				}

			} catch (Exception e) {
				throw e;
			}

			WebAdaptor[] webAdaptors = systemManager.getAllWebAdaptors();

			// We are always going to get the first one.
			if (webAdaptors.length > 0) {

				// Only the first adaptor in the array is used, however many are registered; with
				// none, local defaults apply.
				WebAdaptor webAdaptor = webAdaptors[0];
				configureFromWebAdaptor(webAdaptor);

				return;
			}

			useLocalHostnameDefaults();

		} catch (Exception e) {
			// Every failure reaches callers of init() as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Get the local FQ name.
	 */
	public String getLocalHostname() {

		try {
			// cached value
			if (portalLocalHostname != null) {
				return this.portalLocalHostname;
			}

			SystemManager systemManager = SiteManager.getInstance()
					.getSystemManager();
			SystemProperties systemProperties = systemManager
					.getSystemProperties();

			try {

				// use the configured local hostname if present
				if (systemProperties != null
						&& systemProperties.has(decodedStrings[1])) {

					this.portalLocalHostname = systemProperties
							.getString(decodedStrings[0]);

					return this.portalLocalHostname;
				}
			} catch (Exception e) {
				throw e;
			}

			// The fallback is returned without being stored, so each call without a configured
			// value resolves the local host again.
			return IPUtil.getFQLocalHost();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Gets the hostname of the portal host, taken from the Web context URL,
	 * the registered Web Adaptor or the local host.
	 */
	@Override
	public String getHostname() {

		return this.hostname;
	}

	/**
	 * Gets the hostname of the portal, including port and context name.
	 */
	public String getPortalHostname() {

		return this.portalHostname;
	}

	public String getId() {

		// Comes straight from SiteManager, so it does not depend on init().
		return SiteManager.getInstance().getSiteKey();	
	}
	
	


	public String getMarketplaceHostname() {
		return marketplaceHostname;
	}

	public void setMarketplaceHostname(String marketplaceHostname) {
		this.marketplaceHostname = marketplaceHostname;
	}

	public int getLocalHTTPPort() {
		return this.localHttpPort;
	}

	public int getLocalHTTPSPort() {
		return this.localHttpsPort;
	}

	/**
	 * Gets the proxy server base url.
	 */
	@Override
	public String getProxyServerBaseUrl() {

		// Wraps portalHostname in a fixed prefix and suffix, so the result follows whichever
		// source init() chose; the HTTPS variant below does the same with portalHttpsHostname.
		return decodedStrings[19] + this.portalHostname + decodedStrings[18];
	}

	/**
	 * Gets the proxy server base https url.
	 */
	@Override
	public String getProxyServerBaseHttpsUrl() {
		return decodedStrings[15] + this.portalHttpsHostname + decodedStrings[14];
	}

	public int getHTTPPort() {

		return this.httpPort;
	}

	public int getHTTPSPort() {

		return this.httpsPort;
	}

	public String getPortalHttpsHostname() {

		String url = this.getPortalHostname();
		// The portal hostname is rewritten to the local HTTPS port only when it contains the local
		// HTTP port followed by decodedStrings[12]; otherwise it is returned unchanged. The
		// portalHttpsHostname field is not used here.
		if (url.indexOf(this.getLocalHTTPPort() + decodedStrings[12]) != -1) {
			url = url.substring(0, url.indexOf(""));
			url = url + "" + getLocalHTTPSPort()
					+ decodedStrings[13];
		}
		return url;
	}

	public void setPortalHostname(String hostname) {
	}

	public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
	}

	public void setProxyServerBaseHttpsUrl(String proxyServerBaseUrlHttps) {

	}

	public boolean isServiceDirectoryDisabled() {

		return this.serviceDirectoryDisabled;
	}

	@Override
	public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) {

		this.serviceDirectoryDisabled = serviceDirectoryDisabled;
	}

	/**
	 * Gets the gateway URL, cached after the first lookup.
	 */
	public String getGatewayURL() {

		try {

			if (this.gatewayUrl != null && (!this.gatewayUrl.isEmpty())) {
				return this.gatewayUrl;
			}

			SiteManager siteMgr = SiteManager.getInstance();
			// Returns null without caching while the site is uninitialized, so a later call can
			// still find the URL.
			if (!siteMgr.isSiteInitialized()) {

				return null;
			}

			SystemProperties systemProperties = siteMgr
					.getSystemManager().getSystemProperties();

			if (systemProperties == null) {

				return null;
			}

			// If this stores an empty string, the check above treats it as uncached and the next
			// call reads the properties again.
			this.gatewayUrl = systemProperties.optString(decodedStrings[22]);

			return this.gatewayUrl;

		} catch (Exception e) {

			// Failures are only logged at debug level, and the method returns null.
			PortalLogger.debug(e);

		}

		return null;
	}


	/**
	 * Configuration from local hostname and default ports.
	 */
	private void useLocalHostnameDefaults() {

		try {

			this.hostname = IPUtil.getFQLocalHost();

			// The public ports take the same values as the local defaults, 7080 and 7443, and both
			// portal hostnames are built from them.
			this.httpPort = DEFAULT_LOCAL_HTTP_PORT;
			this.httpsPort = DEFAULT_LOCAL_HTTPS_PORT;

			this.portalHostname = this.hostname + ""
					+ this.httpPort + ""
					+ decodedStrings[10];
			this.portalHttpsHostname = this.hostname
					+ "" + this.httpsPort
					+ "" + decodedStrings[11];

		} catch (Exception e) {
			// A failure such as a failing IPUtil lookup is logged as SEVERE and rethrown
			// unchecked, which also aborts init().
			PortalLogger.log(Level.SEVERE,
					GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME
							.params(new Object[] { e.getLocalizedMessage() }));

			throw new RuntimeException(e);
		}
	}

	/**
	 * Configuration from a known WebContextUrl.
	 *
	 * @param webContextUrl - the Web context URL
	 */
	private void configureFromWebContextUrl(String webContextUrl) {

		try {

			// Unparsable input makes the URL constructor throw MalformedURLException, which the
			// catch below logs and wraps.
			URL url = new URL(webContextUrl);

			// port may not be defined, default to 80 or 443.
			if (url.getProtocol().equalsIgnoreCase(decodedStrings[17])) {
				// getPort() reports -1 when the URL has no port; both ports are then reset to 80
				// and 443.
				if (url.getPort() == -1) {
					this.httpsPort = 443;
					this.httpPort = 80;
				} else {
					// An explicit port replaces only the port for the URL's own scheme; the other
					// keeps its current value.
					this.httpsPort = url.getPort();
				}
			} else {
				if (url.getPort() == -1) {
					this.httpPort = 80;
					this.httpsPort = 443;
				} else {
					this.httpPort = url.getPort();
				}
			}

			// Get your hostname
			this.hostname = url.getHost();
			// get your context name.

			String contextName = url.getPath();
			// An empty path is replaced by decodedStrings[16] before the first character is
			// dropped.
			if (contextName == null || contextName.length() == 0) {
				contextName = decodedStrings[16];
			}
			// Keeps only the first path segment: a path of /portal/home becomes portal/home, '/'
			// is found at index 6, and the context name is portal.
			contextName = contextName.substring(1);
			int index = contextName.indexOf('/');
			if (index > 0) {
				contextName = contextName.substring(0, index);
			}

			this.portalHostname = this.hostname;
			// A port is added only when it differs from its scheme default, so at 80 just the
			// hostname and the context name are joined.
			if (this.httpPort != 80) {
				this.portalHostname += this.httpPort;
			}
			this.portalHostname += contextName;

			this.portalHttpsHostname = this.hostname;
			if (this.httpsPort != 443) {
				this.portalHttpsHostname += this.httpsPort;
			}

			this.portalHttpsHostname += contextName;

		
		} catch (Exception e) {
			// The failure is logged as SEVERE with its message and rethrown unchecked, which
			// aborts init().
			PortalLogger
					.log(Level.SEVERE,
							GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY
									.params(new Object[] { e.getLocalizedMessage() }));

			throw new RuntimeException(e);
		}

	}

	/**
	 * Configuration from a registered Web Adaptor.
	 *
	 * @param webAdaptor - the Web Adaptor to use.
	 */
	private void configureFromWebAdaptor(WebAdaptor webAdaptor) {

		try {

			// The adaptor's registered URL is parsed the same way as a Web context URL.
			URL url = new URL(webAdaptor.getURL());

			// port may not be defined, default to 80 or 443.
			if (url.getProtocol().equalsIgnoreCase(decodedStrings[24])) {
				if (url.getPort() == -1) {
					this.httpsPort = 443;
					this.httpPort = 80;
				} else {
					// Unlike the context URL case, an explicit port is paired with the other port
					// from the Web Adaptor itself; an explicit 8443 sets httpsPort to 8443 and
					// httpPort to getHttpPort().
					this.httpsPort = url.getPort();
					this.httpPort = webAdaptor.getHttpPort();
				}
			} else {
				if (url.getPort() == -1) {
					this.httpPort = 80;
					this.httpsPort = 443;
				} else {
					this.httpPort = url.getPort();
					this.httpsPort = webAdaptor.getHttpsPort();
				}
			}

			// Get your hostname
			this.hostname = url.getHost();

			// get your context name.
			String contextName = url.getPath();
			// No substitute is applied for an empty path here, so the adaptor URL needs a
			// non-empty path; otherwise substring(1) throws, and the catch logs and rethrows.
			contextName = contextName.substring(1);
			int index = contextName.indexOf('/');
			if (index > 0) {
				contextName = contextName.substring(0, index);
			}

			// Both names are assembled the same way as in configureFromWebContextUrl.
			this.portalHostname = this.hostname;
			if (this.httpPort != 80) {
				this.portalHostname += this.httpPort;
			}
			this.portalHostname += contextName;

			this.portalHttpsHostname = this.hostname;
			if (this.httpsPort != 443) {
				this.portalHttpsHostname += this.httpsPort;
			}
			this.portalHttpsHostname += contextName;


		} catch (Exception e) {
			PortalLogger
					.log(Level.SEVERE,
							GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR
									.params(new Object[] { e.getLocalizedMessage() }));

			throw new RuntimeException(e);
		}

	}






	public String getSystemProperty(String propName) {

		try {

			// An uninitialized site, missing system properties and any exception all return null.
			SiteManager siteMgr = SiteManager.getInstance();
			if (!siteMgr.isSiteInitialized()) {

				return null;
			}

			SystemProperties systemProperties = siteMgr.getSystemManager()
					.getSystemProperties();

			if (systemProperties == null) {

				return null;
			}

			// Nothing is cached, so each call reads the current properties.
			return systemProperties.optString(propName);
		} catch (Exception e) {

			return null;
		}
	}

	public String getVersion() {

		// Read from the admin properties under decodedStrings[9].
		return AdminProperties.get(decodedStrings[9]);
	}

	public String getKeyStorePath() {
		// Path of the default keystore file inside the SSL directory that PathFinder reports.
		return PathFinder.getSSLDir() + File.separator
				+ SSLManager.DEFAULT_KS_FILE;
	}

	public String getKeyStorePassword() {
		return decodedStrings[23];
	}

	public String getSAMLCertAlias() {
		return decodedStrings[21];
	}

	public GWTrustManager getTrustManager() {

		return this.trustManager;
	}

	public void setTrustManager(GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public GWUserRole getDefaultRole() {

		return this.defaultRole;
	}

	public void setDefaultRole(GWUserRole defaultRole) {

		this.defaultRole = defaultRole;
	}

	public GWUserLevel getDefaultLevel() {
		
		return this.defaultLevel;
	}

	public void setDefaultLevel(GWUserLevel defaultLevel) {
		
		this.defaultLevel = defaultLevel;
	}

	public String getDefaultAccountId() {

		return decodedStrings[20];
	}

	public List<String> getExcludedSystemUsers() {

		// Arrays.asList gives a fixed-size view backed by the shared static array: add and remove
		// throw, and set changes it for every caller.
		return Arrays.asList(excludedSystemUsers);
	}

	/** User IDs that are excluded as system users. */
	private static final String[] excludedSystemUsers;




	public GWPortalType getPortalType() {
		// Fixed value; this environment only ever reports the on-premises type.
		return GWPortalType.ONPREMISES;
	}

	private static final String decodedValue;

	/**
	 * Constants used throughout the class by index; all 25 entries, indexes 0 to 24, are filled
	 * once in the static block below.
	 */
	private static final String[] decodedStrings;

	static {
		// Every constant is decoded once here at class load, so later reads only index the arrays.
		decodedValue = decode("");

		decodedStrings = new String[] { decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode("") };

		excludedSystemUsers = new String[] { decode(""), decode(""),
				decode(""), decode(""), decode("") };
	}

	/**
	 * Decodes an encoded string by XOR-ing each character with a repeating
	 * five-value key.
	 */
	private static String decode(String encoded) {
		// Each character is XOR-ed with a key chosen by its position modulo 5, cycling 33, 105, 1,
		// 125, 66. For example, index 7 gives 7 % 5 = 2 and key 1. Applying the same XOR twice
		// gives back the input.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 33;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 1;
				break;
			case 3:
				key = 125;
				break;
			default:
				key = 66;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern() returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}

}

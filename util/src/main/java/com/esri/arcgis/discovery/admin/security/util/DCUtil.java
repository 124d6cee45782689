/*
 * Loads a native library from the server or portal home directory, then uses its native methods to
 * read domain controller details. It completes those details with an LDAP query for the domain's
 * distinguished name. initialize must succeed before any native method is called, because native
 * methods only link once the library is loaded. getDCInfo chains the native calls and passes the
 * cleaned address to getDCLdapURL.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class DCUtil {

	/**
	 * Serves both as the base of the object-scope search and as the text placed between the LDAP
	 * URL and the domain DN in the returned URL.
	 */
	public static final String DEFAULT_NAMING_CONTEXT = "";
	public static final String SERVER = "";
	public static final String PORTAL = "";
	public static final String AGSSERVER = "";
	public static final String AGSPORTAL = "";
       static { //placeHolder$c6a8dd$1bcdf004dd5$2

       }

	public static void initialize() {
		initialize(null);
	}

	public static void initialize(String modeOfApplication) {
		try {
			String libraryPath = null;
			String osName = StringUtil.normalize(System.getProperty(""), StringUtil.NormalizationType.LOWER);
			// The library is loaded only when the lowercased OS name contains the marker text; on
			// any other platform the method returns without loading anything.
			if (!osName.contains("")) {
				return;
			}
			// A null mode or the first mode name builds the path under the server home, and the
			// second mode name uses the portal home; any other mode leaves libraryPath null.
			if (modeOfApplication == null || modeOfApplication.equalsIgnoreCase("")) {
				libraryPath = getArcGISServerHomeDir() + "" + File.separator + "";
			} else if (modeOfApplication.equalsIgnoreCase("")) {
				libraryPath = getArcGISPortalHomeDir() + "" + File.separator + "" + File.separator + "";
			}

			System.out.println("" + libraryPath);
			System.load(libraryPath);
		} catch (Throwable t) {
			// Any Throwable lands here, including link errors from System.load; one whose message
			// contains the marker text is ignored, and every other is wrapped with
			// DC_LIB_LOAD_ERROR.
			if (t.getMessage() != null && t.getMessage().contains(""))
				return;
			throw new RuntimeException(AgsadminLogCode.DC_LIB_LOAD_ERROR.message(), t);
		}
	}

	public static native String getDCName();

	public static native String getDNAddress();

	public static native String getDCForestName();

	public static native String getDCSiteName();

	/**
	 * Each field comes from one native call, so the library must already be loaded; a null address
	 * from native code fails at replace before any LDAP work.
	 */
	public static DCInfo getDCInfo() throws Exception {
		final DCInfo dcInfo = new DCInfo();
		dcInfo.name = getDCName();
		dcInfo.address = getDNAddress().replace("", "");
		dcInfo.siteName = getDCSiteName();
		dcInfo.forestName = getDCForestName();
		dcInfo.ldapURL = getDCLdapURL(dcInfo.address);
		return dcInfo;
	}

	/**
	 * OBJECT_SCOPE returns only the base entry itself, not its children. No result gives null, and
	 * a missing attribute set or attribute throws with the matching log code. Otherwise the first
	 * attribute value is appended after the URL and naming context.
	 */
	public static String getDCLdapURL(final String address) throws Exception {
		if (address == null) {
			throw new NullPointerException("");
		}
		final String ldapURL = "" + address;
		final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();
		environment.put("", "");
		environment.put("", ldapURL);
		environment.put("", "");
		final DirContext dContext = new InitialLdapContext(environment, null);
		NamingEnumeration<SearchResult> answers = null;
		try {
			final SearchControls searchCtls = new SearchControls();
			searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
			answers = dContext.search(DEFAULT_NAMING_CONTEXT, "", searchCtls);
			if (!answers.hasMoreElements()) {
				return null;
			}
			final SearchResult sr = answers.next();
			final Attributes attrs = sr.getAttributes();
			if (attrs == null)
				throw new Exception(AgsadminLogCode.DC_LOOKUP_FAILED.message());

			final Attribute attr = attrs.get("");
			if (attr == null)
				throw new Exception(AgsadminLogCode.DC_ATTR_LOOKUP_FAIL.params("").message());

			String domainDN = (String) attr.get(0);
			answers.close();
			return ldapURL + DEFAULT_NAMING_CONTEXT + domainDN;
		} finally {
			if (answers != null)
				answers.close();
			dContext.close();
		}
	}

	/**
	 * A system property wins; otherwise an environment variable is matched case-insensitively, and
	 * a later matching key overwrites an earlier one. A trailing separator is added, so /opt/home
	 * becomes /opt/home/; the result is null if neither source is set.
	 */
	public static String getArcGISPortalHomeDir() throws Exception {
		String propValue = null;

		if (System.getProperty("") != null)
			propValue = System.getProperty("");

		if (propValue == null) {
			final Map<String, String> environmentVariableMap = System.getenv();
			for (final String entryKey : environmentVariableMap.keySet())
				if (entryKey.equalsIgnoreCase(""))
					propValue = environmentVariableMap.get(entryKey);
		}

		if (propValue != null && !propValue.endsWith(File.separator))
			propValue = propValue + File.separator;

		return propValue;
	}

	/**
	 * Same lookup as getArcGISPortalHomeDir, but for the server home property and environment
	 * variable.
	 */
	public static String getArcGISServerHomeDir() throws Exception {
		String propValue = null;

		if (System.getProperty("") != null) {
			propValue = System.getProperty("");
		}

		if (propValue == null) {
			final Map<String, String> environmentVariableMap = System.getenv();
			for (final String entryKey : environmentVariableMap.keySet())
				if (entryKey.equalsIgnoreCase(""))
					propValue = environmentVariableMap.get(entryKey);
		}

		if (propValue != null && !propValue.endsWith(File.separator))
			propValue = propValue + File.separator;

		return propValue;
	}

	/**
	 * Prints four of the fields from getDCInfo; the LDAP URL is not printed.
	 */
	public static void main(String[] args) throws Exception {
		DCInfo info = DCUtil.getDCInfo();
		System.out.println(info.name);
		System.out.println(info.address);
		System.out.println(info.forestName);
		System.out.println(info.siteName);
	}
}

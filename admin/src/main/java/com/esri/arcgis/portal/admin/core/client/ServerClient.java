/*
 * Wraps the HTTP admin and REST endpoints of a server behind blocking calls that each build a form
 * map and a header map, send them through HttpClient, parse the reply as a JSONObject, check it
 * with HttpClient.assertResponseSuccess and then return either the raw JSON or a typed wrapper
 * built from its string form. Callers first get an AccessInfo from generateToken, which carries a
 * token and the DefaultReferer value. Every later call except getServerRestInfo reads the token
 * and referer from that AccessInfo. Instances hold no state of their own, so one object can serve
 * many servers.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.AdminMessages;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from the static logger, so each method's result depends only on its arguments
 * and the remote reply.
 */
public class ServerClient {
	public static final String GENERATE_TOKEN_URL = "";
	public static final String REST_INFO_URL = "";
	public static final String REST_SELF_URL = "";
	public static final String ADMIN_INFO_URL = "";
	public static final String ADMIN_SITE_MODE_URL = "";
	public static final String PUBLISHING_TOOL_STATUS_URL = "";
	public static final String SECURITY_CONFIG_URL = "";
	public static final String SECURITY_CONFIG_UPDATE_URL = "";
	public static final String CHANGE_SERVER_ROLE = "";
	public static final String FIND_ITEMS_URL = "";
	public static final String VALIDATE_ITEM_URL = "";
	public static final String LICENSES_URL = "";
	public static final String UPDATE_PORTAL_PROPERTIES = "";
	/**
	 * Holds the two license names that validateLicense accepts; Arrays.asList gives a fixed-size
	 * list, so calling add or remove on it throws.
	 */
	public static final List<String> HOSTING_SERVER_LICENSES = Arrays.asList("", "");
	private static final String valueA = "";
	private static final String valueB = "";
	private static Logger logger;

	static
	{
		// Runs once at class load, so a failure while resolving the log, etc or stats directories
		// surfaces as an initialization error the first time the class is used.
		logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
	}

	public AccessInfo generateToken(String serverBaseURL, String username, String password) throws Exception {
		// Passes 60 as the expiry; the overload sends it unchanged as a string, so the unit is
		// whatever the server assumes.
		return generateToken(serverBaseURL, username, password, 60L);
	}

	/**
	 * Posts the credentials, the default referer and the expiry, and returns an AccessInfo whose
	 * referer matches the one the token was requested with. Later calls send that same referer
	 * header with the token.
	 */
	public AccessInfo generateToken(String serverBaseURL, String username, String password, long expiry) throws Exception {
		Map<String, String> params = new HashMap();
		params.put("", username);
		params.put("", password);
		// The referer sent here is copied into the returned AccessInfo so that later requests
		// present the same value.
		params.put("", DefaultReferer.value);
		params.put("", String.valueOf(expiry));
		params.put("", "");

		String url = normalizeUrl(serverBaseURL) + "";
		try {
			// Passes null headers, unlike the other calls, because no token or referer exists yet.
			String content = StreamUtil.readStringFromStream(HttpClient.post(url, params, null));
			JSONObject json = new JSONObject(content);

			// An HTTP 401 reported inside the JSON body is split out before the generic check so
			// that bad credentials produce a specific message. The top message and its details are
			// merged into one string array.
			HttpException detectedException = HttpClient.getHttpException(json);
			if ((detectedException != null) && (detectedException.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED)) {
				List<String> messages = new ArrayList();
				messages.add(detectedException.getMessage());
				messages.addAll(detectedException.getDetails());
				// Thrown inside the try. If BadRequestException is an HttpException it reaches the
				// caller unchanged; otherwise the generic catch wraps it.
				throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(), detectedException.getCause(), messages.toArray(new String[messages.size()]));
			}

			// Any other error in the body throws here, after the 401 case has had its chance.
			HttpClient.assertResponseSuccess(json, url);
			return new AccessInfo().setReferer(DefaultReferer.value).setToken(json.getString(""));
		} catch (HttpException he) {
			// HttpExceptions are rethrown as they are so callers keep the status code. Every other
			// failure, including a JSON parse error, is wrapped with the server URL and user name.
			throw he;
		} catch (Exception e) {
			throw new Exception(AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER.getMessage(serverBaseURL, username, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Reads the server's self resource with the caller's token. It throws if HttpClient.get
	 * returns null or if the body reports an error.
	 */
	public ServerRestSelfJson getServerRestSelf(String serverBaseURL, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverBaseURL) + "";
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.get(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			// The wrapper is built from the re-serialized JSON text, not the raw body, so only
			// content that parsed is passed on.
			return new ServerRestSelfJson(json.toString());
		} finally {
			// The stream is closed in finally, and close errors are swallowed so they never mask
			// the result or an earlier exception. The same pattern closes every request below.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	public ServerSecurityConfigJson getSecurityConfig(String serverBaseURL, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverBaseURL) + "";
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.get(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			return new ServerSecurityConfigJson(json.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * The only read that needs no token. It sends DefaultReferer instead of a caller's referer, so
	 * it can run before generateToken.
	 */
	public ServerRestInfoJson getServerRestInfo(String serverBaseURL) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverBaseURL) + "";
			Map<String, String> params = new HashMap();
			params.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", DefaultReferer.value);

			is = HttpClient.get(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			return new ServerRestInfoJson(json.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	public ServerAdminInfoJson getServerAdminInfo(String serverAdminEndpoint, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverAdminEndpoint) + "";
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.get(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			return new ServerAdminInfoJson(json.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * These four helpers differ only in the filter map they pass; getDataItems merges it after the
	 * token.
	 */
	public List<ServerDataItemJson> getManagedDataItems(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
		Map<String, String> params = new HashMap();
		params.put("", "");
		return getDataItems(serverAdminUrl, accessInfo, params);
	}

	public List<ServerDataItemJson> getFolderTypeDataItems(String serverAdminURL, AccessInfo accessInfo) throws Exception {
		Map<String, String> params = new HashMap();
		params.put("", ServerDataItemJson.ItemType.folder.toString());
		return getDataItems(serverAdminURL, accessInfo, params);
	}

	public List<ServerDataItemJson> getCloudStoreTypeDataItems(String serverAdminURL, AccessInfo accessInfo) throws Exception {
		Map<String, String> params = new HashMap();
		params.put("", ServerDataItemJson.ItemType.cloudStore.toString());
		return getDataItems(serverAdminURL, accessInfo, params);
	}

	public List<ServerDataItemJson> getRasterStoreTypeDataItems(String serverAdminURL, AccessInfo accessInfo) throws Exception {
		Map<String, String> params = new HashMap();
		params.put("", ServerDataItemJson.ItemType.rasterStore.toString());
		return getDataItems(serverAdminURL, accessInfo, params);
	}

	/**
	 * Merges the caller's filters into the request after the token, then sets the last fixed
	 * parameter. An entry in params with the same key as that fixed parameter is therefore
	 * overwritten. Null params means no filter.
	 */
	public List<ServerDataItemJson> getDataItems(String serverAdminEndpoint, AccessInfo accessInfo, Map<String, String> params) throws Exception {
		InputStream is = null;
		List<ServerDataItemJson> list = new ArrayList();
		try {
			String url = normalizeUrl(serverAdminEndpoint) + "";
			Map<String, String> requestParams = new HashMap();
			requestParams.put("", accessInfo.getToken());
			if (params != null) {
				requestParams.putAll(params);
			}
			requestParams.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.get(url, requestParams, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			// Throws a JSONException if the reply lacks the item array, so an empty result needs
			// the server to send an empty array.
			JSONArray itemArray = json.getJSONArray("");
			// Keeps the server's order, and each entry becomes its own ServerDataItemJson. For
			// example, a reply of 3 items yields a list of 3.
			for (int i = 0; i < itemArray.length(); i++) {
				ServerDataItemJson serverDataItem = new ServerDataItemJson(json.getJSONArray("").getJSONObject(i).toString());
				list.add(serverDataItem);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
		// The list is returned only when no exception escaped; a partly filled list is never
		// returned.
		return list;
	}

	/**
	 * Returns the first managed item whose type equals the egdb enum name, or null if none
	 * matches. An item with a null type throws a NullPointerException.
	 */
	public ServerDataItemJson getEgdbManagedDataItem(String serverAdminEndpoint, AccessInfo accessInfo) throws Exception {
		for (ServerDataItemJson dataItem : getManagedDataItems(serverAdminEndpoint, accessInfo)) {
			if (dataItem.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) {
				return dataItem;
			}
		}
		return null;
	}

	/**
	 * Same scan as above, but the provider must also match. Type is tested first, so the provider
	 * is only read for egdb items.
	 */
	public ServerDataItemJson getArcGISDataStoreManagedDataItem(String serverAdminEndpoint, AccessInfo accessInfo) throws Exception {
		for (ServerDataItemJson dataItem : getManagedDataItems(serverAdminEndpoint, accessInfo)) {
			if ((dataItem.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) && (dataItem.getProvider().equals(""))) {
				return dataItem;
			}
		}
		return null;
	}

	/**
	 * Needs three matches in order: nosql type, then provider, then the info's dsFeature equal to
	 * the spatioTemporal name. Because of short-circuiting, getInfo() is only called on nosql
	 * items with the right provider, and those must have non-null info and dsFeature.
	 */
	public ServerDataItemJson getSpatiotemporalBigDataStoreManagedDataItem(String serverAdminEndpoint, AccessInfo accessInfo) throws Exception {
		for (ServerDataItemJson dataItem : getManagedDataItems(serverAdminEndpoint, accessInfo)) {
			if ((dataItem.getType().equals(ServerDataItemJson.ItemType.nosql.toString())) && (dataItem.getProvider().equals("")) && (dataItem.getInfo().getDsFeature().equals(ServerDataItemJson.DataItemStoreTypes.spatioTemporal.toString()))) {
				return dataItem;
			}
		}
		return null;
	}

	/**
	 * The site mode and publishing tool status share getJsonResponse and differ only in the path
	 * suffix and the wrapper type.
	 */
	public ServerSiteModeJson getSiteMode(String serverAdminEndpoint, AccessInfo accessInfo) throws Exception {
		JSONObject json = getJsonResponse(normalizeUrl(serverAdminEndpoint) + "", accessInfo);
		return new ServerSiteModeJson(json.toString());
	}

	public ServiceStatus getPublishingToolStatus(String serverAdminEndpoint, AccessInfo accessInfo) throws Exception {
		JSONObject json = getJsonResponse(normalizeUrl(serverAdminEndpoint) + "", accessInfo);
		return new ServiceStatus(json.toString());
	}

	/**
	 * Sends a token-authenticated GET to an already complete URL; callers do the normalizing and
	 * add the suffix.
	 */
	private JSONObject getJsonResponse(String url, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.get(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			return json;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * Posts the item's JSON string for validation. It returns true only when the reply has the
	 * status key with the expected value. A missing key returns false rather than throwing.
	 */
	public boolean validateDataItem(String serverAdminEndpoint, AccessInfo accessInfo, ServerDataItemJson serverDataItem) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverAdminEndpoint) + "";
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", serverDataItem.toString());
			params.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.post(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			try {
				HttpClient.assertResponseSuccess(json, url);
				return (json.has("")) && (json.get("").equals(""));
			} catch (IOException ioe) {
				throw ioe;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * Returns true at the first authorization whose name is in HOSTING_SERVER_LICENSES. It returns
	 * false when the authorizations key is missing, the array is empty, or nothing matches.
	 */
	public boolean validateLicense(String serverAdminEndpoint, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverAdminEndpoint) + "";
			Map<String, String> params = new HashMap();
			
			params.put("", accessInfo.getToken());
			params.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.post(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			if (json.has("")) {
				JSONArray authorizations = json.getJSONArray("");
				if ((authorizations != null) && (authorizations.length() > 0)) {
					for (int i = 0; i < authorizations.length(); i++) {
						// optJSONObject gives null for entries that are not objects, and the null
						// check skips them instead of failing. For example, an array holding a
						// string and then a matching object still returns true.
						JSONObject authorization = authorizations.optJSONObject(i);
						if ((authorization != null) && (authorization.has("")) && (HOSTING_SERVER_LICENSES.contains(authorization.getString(""))))
						{
							return true;
						}
					}
				}
				return false;
			}
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * Posts the token to any complete URL and returns the checked JSON; unlike the other methods
	 * it does not normalize the URL.
	 */
	public JSONObject urlPostToServer(String url, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", "");
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.post(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			return json;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * Posts the role's toString value; the function name is added only when it is not null, so
	 * null leaves that field out of the request.
	 */
	public JSONObject changeServerRole(ServerRole serverRole, String serverFunctionName, String serverAdminEndpoint, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverAdminEndpoint) + "";
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", "");
			params.put("", serverRole.toString());
			if (serverFunctionName != null) {
				params.put("", serverFunctionName);
			}
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.post(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			return json;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * Sends the properties as one serialized JSON string; a null properties object sends the
	 * request without that field.
	 */
	public JSONObject updatePortalProperties(String serverAdminEndpoint, AccessInfo accessInfo, JSONObject properties) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverAdminEndpoint) + "";
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", "");
			if (properties != null) {
				params.put("", properties.toString());
			}
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.post(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
			}
			
			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			return json;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * Posts the security config string exactly as given, with no parsing on this side, so
	 * malformed JSON is only caught by the server's reply.
	 */
	public JSONObject updateSecurityConfig(String serverAdminEndpoint, AccessInfo accessInfo, String securityConfigJsonStr) throws Exception {
		InputStream is = null;
		try {
			String url = normalizeUrl(serverAdminEndpoint) + "";
			Map<String, String> params = new HashMap();
			params.put("", accessInfo.getToken());
			params.put("", "");
			if (securityConfigJsonStr != null) {
				params.put("", securityConfigJsonStr);
			}
			Map<String, String> headers = new HashMap();
			headers.put("", accessInfo.getReferer());

			is = HttpClient.post(url, params, headers);
			if (is == null) {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
			}

			String content = StreamUtil.readStringFromStream(is);
			JSONObject json = new JSONObject(content);
			HttpClient.assertResponseSuccess(json, url);
			return json;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {}
			}
		}
	}

	/**
	 * Appends one of two suffixes depending on how the URL ends, so every endpoint constant is
	 * joined to a base in the same way. A null URL throws a NullPointerException.
	 */
	private static String normalizeUrl(String url) {
		return url + (url.endsWith("") ? "" : "");
	}
}

/*
 * Static helpers send HTTP GET, URL-encoded POST and multipart POST requests, and check JSON
 * replies for failure markers. Each request method builds its own client through getNewHttpClient,
 * reads the whole response body into memory, and shuts the client's connection manager down in a
 * finally block, so the returned stream stays readable afterwards. getNewHttpClient returns a
 * plain client for one protocol and, for any other, a client whose connection manager registers a
 * single SSL scheme on the URL's port. Keys, charsets and message texts come from the strings
 * table, which the static initializer fills once when the class loads.
 */
package com.esri.arcgis.portal.admin.core.util;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpClient {
  /**
   * Used only by postFiles, as the value of a request parameter; get and post never set it.
   */
  public final static int CONNECTION_TIMEOUT = 5000;
  
  /**
   * Returns null when the marker key is absent, when the nested object's code is missing or zero
   * (optInt yields 0), or when any step throws, for example if the key holds no object; otherwise
   * it returns an HttpException carrying the code, the message and the description as its only
   * argument.
   */
  public static HttpException getHttpException(JSONObject jsonRespObj)
  {
    try {
      if (!jsonRespObj.has(strings[27]))
        return null;
      JSONObject jsonError = jsonRespObj.getJSONObject(strings[28]);
      int errorCode = jsonError.optInt(strings[24]);
      String error = jsonError.optString(strings[23]);
      String errorDesc = jsonError.optString(strings[25]);
      if (error == null) {
        error = strings[26];
      }
      if (errorCode == 0) {
        return null;
      }
      return new HttpException(errorCode, error, null, new String[] { errorDesc });
    }
    catch (Exception ignored) {
    }
    return null;
  }

  /**
   * The caller gets an in-memory copy of the body, and every failure reaches the caller wrapped in
   * a RuntimeException.
   */
  public static InputStream get(String url, Map<String, String> formDataMap, Map<String, String> headersMap)
  {
    DefaultHttpClient httpClient = null;
    try
    {
      try {
        httpClient = getNewHttpClient(url);

        String queryString = "";
        if (formDataMap != null) {
          // Pairs are appended in the map's key iteration order, so a HashMap gives no fixed
          // parameter order.
          Iterator iter = formDataMap.keySet().iterator();
          while (iter.hasNext()) {
            String key = (String)iter.next();
            String value = formDataMap.get(key);
            // A null key or value makes URLEncoder throw, which the outer catch turns into a
            // RuntimeException.
            queryString = queryString + URLEncoder.encode(key, strings[35]) + "" + URLEncoder.encode(value, strings[32]) + "";
          }
        }

        url = url + "" + queryString;

        HttpGet httpGet = new HttpGet(url);
        if (headersMap != null) {
          Iterator iter = headersMap.keySet().iterator();
          while (iter.hasNext()) {
            String headerName = (String)iter.next();
            httpGet.setHeader(headerName, headersMap.get(headerName));
          }
        }

        HttpResponse response = httpClient.execute(httpGet);
        int code = response.getStatusLine().getStatusCode();
        // Only 200 counts as success; a 204 or a 302 also throws, and the message carries the code
        // and the full URL with its query.
        if (code != 200) {
          try {
            throw new Exception(strings[33] + code + strings[34] + url);
          }
          catch (Exception e) {
            throw e;
          }
        }
        // The body must be read here, before the finally block shuts the connection manager down.
        byte[] bytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
        return new ByteArrayInputStream(bytes);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    finally
    {
      if (httpClient != null)
        httpClient.getConnectionManager().shutdown();
    }
  }

  /**
   * Adds an entry under the empty key to the caller's formDataMap when that key is missing, so the
   * caller's map is changed, and a map that rejects put throws.
   */
  public static InputStream postFiles(String url, Map<String, String> fileFormDataMap, Map<String, String> formDataMap, Map<String, String> headersMap)
          throws Exception
  {
    DefaultHttpClient httpClient = null;
    try
    {
      if (formDataMap == null) {
        formDataMap = new HashMap<>();
      }
      if (!formDataMap.containsKey("")) {
        formDataMap.put("", strings[38]);
      }

      httpClient = getNewHttpClient(url);
      HttpPost httpPost = new HttpPost(url);
      if (headersMap != null) {
        Iterator iter = headersMap.keySet().iterator();
        while (iter.hasNext()) {
          String headerName = (String)iter.next();
          httpPost.setHeader(headerName, headersMap.get(headerName));
        }
      }

      // The timeout is set on this request only.
      httpPost.getParams().setParameter(strings[37], new Integer(CONNECTION_TIMEOUT));

      MultipartEntity reqEntity = new MultipartEntity();

      // File parts come first, then string parts; each file value is taken as a file path.
      if (fileFormDataMap != null) {
        Iterator iter = fileFormDataMap.keySet().iterator();
        while (iter.hasNext()) {
          String key = (String)iter.next();
          String value = fileFormDataMap.get(key);
          FileBody cbFile = new FileBody(new File(value));
          reqEntity.addPart(key, cbFile);
        }

      }

      if (formDataMap != null) {
        Iterator iter = formDataMap.keySet().iterator();
        while (iter.hasNext()) {
          String key = (String)iter.next();
          String value = formDataMap.get(key);
          StringBody stringBody = new StringBody(value);
          reqEntity.addPart(key, stringBody);
        }

      }

      httpPost.setEntity(reqEntity);
      HttpResponse response = httpClient.execute(httpPost);
      int code = response.getStatusLine().getStatusCode();
      // The inner catch only takes IOException, so this plain Exception escapes the outer
      // IOException handler and reaches the caller unwrapped through the throws clause.
      if (code != 200) {
        try {
          throw new Exception(strings[39] + code + strings[40] + url);
        }
        catch (IOException e) {
          throw e;
        }
      }
      byte[] bytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
      return new ByteArrayInputStream(bytes);
    } catch (IOException e) { throw new RuntimeException(e);
    } finally {
      if (httpClient != null)
        httpClient.getConnectionManager().shutdown();
    }
  }

  /**
   * With a null formDataMap no entity is set and the POST goes out without a body.
   */
  public static InputStream post(String url, Map<String, String> formDataMap, Map<String, String> headersMap)
  {
    DefaultHttpClient httpClient = null;
    try {
      httpClient = getNewHttpClient(url);
      HttpPost httpPost = new HttpPost(url);
      if (headersMap != null) {
        Iterator iter = headersMap.keySet().iterator();
        while (iter.hasNext()) {
          String headerName = (String)iter.next();
          httpPost.setHeader(headerName, headersMap.get(headerName));
        }
      }

      List nvps = new ArrayList();
      if (formDataMap != null) {
        Iterator iter = formDataMap.keySet().iterator();
        while (iter.hasNext()) {
          String key = (String)iter.next();
          String value = formDataMap.get(key);
          nvps.add(new BasicNameValuePair(key, value));
        }
        // Fields are URL-encoded with the charset named by the table entry.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, strings[0]));
      }

      HttpResponse response = httpClient.execute(httpPost);
      int code = response.getStatusLine().getStatusCode();
      if (code != 200) {
        try {
          throw new Exception(strings[1] + code + strings[2] + url);
        }
        catch (Exception e) {
          throw e;
        }
      }
      byte[] bytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
      return new ByteArrayInputStream(bytes);
    } catch (Exception e) { throw new RuntimeException(e);
    } finally {
      if (httpClient != null)
        httpClient.getConnectionManager().shutdown();
    }
  }

  /**
   * Counts any reply, whatever its status code, as alive; only an exception, such as a malformed
   * URL or a refused connection, gives false.
   */
  public static boolean isURLAlive(String urlName) {
    if (urlName == null)
      return false;
    DefaultHttpClient httpClient = null;
    HttpGet httpGet = null;
    try {
      URL url = new URL(urlName);
      if (url.getProtocol().toLowerCase().equals(strings[36])) {
        // For the protocol named by the table entry, a plain URLConnection connect is the only
        // check and no request is sent.
        url.openConnection().connect();
        return true;
      }
      httpGet = new HttpGet(urlName);
      httpClient = getNewHttpClient(urlName);
      HttpResponse response = httpClient.execute(httpGet);
      response.getEntity();
      return true;
    } catch (Exception ignored) {
      if (httpGet != null) {
        // Aborting releases the half-finished request before the connection manager shuts down.
        httpGet.abort();
      }
      return false;
    } finally {
      if (httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }

  /**
   * Runs up to three checks in order: a status string compared without case, else a boolean flag,
   * and then, even if an earlier check passed, an error object; the first failure throws with the
   * URL in the message.
   */
  public static void assertResponseSuccess(JSONObject jsonRespObj, String url)
          throws Exception
  {
    if (jsonRespObj.has(strings[5])) {
      String status = jsonRespObj.getString(strings[16]);
      if (status.equalsIgnoreCase(strings[4])) {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[14]);
        JSONArray jArrMessages = jsonRespObj.optJSONArray(strings[22]);
        if (jArrMessages != null) {
          // The default text is replaced rather than extended, and array items are joined with no
          // separator, so ["a","b"] becomes "ab".
          sb = new StringBuilder();
          for (int i = 0; i < jArrMessages.length(); i++) {
            sb.append(jArrMessages.get(i));
          }
        }
        throw new Exception(strings[10] + url + strings[20] + sb.toString());
      }
    }
    else if (jsonRespObj.has(strings[6])) {
      boolean success = jsonRespObj.getBoolean(strings[21]);
      if (!success) {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[11]);
        JSONArray jArrMessages = jsonRespObj.optJSONArray(strings[7]);
        if (jArrMessages != null) {
          sb = new StringBuilder();
          for (int i = 0; i < jArrMessages.length(); i++) {
            sb.append(jArrMessages.get(i));
          }
        }
        throw new Exception(strings[18] + url + strings[17] + sb.toString());
      }
    }

    if (jsonRespObj.has(strings[9])) {
      JSONObject jsonError = jsonRespObj.getJSONObject(strings[12]);
      // optString gives an empty string for a missing field, so with both fields absent the text
      // is a single space.
      String error = jsonError.optString(strings[3]) + " " + jsonError.optString(strings[19]);
      if (error == null) {
        error = strings[13];
      }
      throw new Exception(strings[8] + url + strings[15] + error);
    }
  }

  /**
   * The url goes to Args.checkForNull before parsing; a malformed url throws
   * MalformedURLException.
   */
  public static DefaultHttpClient getNewHttpClient(String url)
          throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException
  {
    Args.checkForNull(new Object[] { url });
    URL aUrl = new URL(url);
    if (aUrl.getProtocol().equalsIgnoreCase(strings[31])) {
      return new DefaultHttpClient();
    }
    // Verifies the server certificate and host name with the platform defaults
    SSLContext sslcontext = SSLContext.getInstance(strings[29]);
    // Null key and trust managers make the context use the platform's default managers.
    sslcontext.init(null, null, new SecureRandom());

    SSLSocketFactory sf = new SSLSocketFactory(sslcontext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

    // An explicit port wins; for an https URL without one, getDefaultPort gives 443, and a URL
    // ending in :7443 gives 7443.
    int schemeport = 0;
    if (aUrl.getPort() != -1)
      schemeport = aUrl.getPort();
    else
      schemeport = aUrl.getDefaultPort();

    Scheme scheme = new Scheme(strings[30], schemeport, sf);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    // The registry holds only this one scheme, so the client can only open connections under that
    // scheme name.
    schemeRegistry.register(scheme);
    ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(schemeRegistry);
    return new DefaultHttpClient(cm);
  }
  /**
   * Each index refers to one fixed entry, and the methods above depend on those positions.
   */
  private static final String[] strings;
  // String table; each entry is XOR-decoded with a rotating five-value key
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      ""
    };
    // Sized to match encoded; adding an entry to encoded without raising 41 throws
    // ArrayIndexOutOfBoundsException during class initialization.
    String[] buffer = new String[41];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int k;
        // The key depends only on the char's position: j = 7 gives 7 % 5 = 2, so k = 6.
        switch (j % 5) {
        case 0:
          k = 80;
          break;
        case 1:
          k = 113;
          break;
        case 2:
          k = 6;
          break;
        case 3:
          k = 61;
          break;
        default:
          k = 56;
        }
        // Applying the same XOR a second time gives back the original char.
        chars[j] = (char) (chars[j] ^ k);
      }
      // Interning makes equal table strings share a single instance.
      buffer[i] = new String(chars).intern();
    }
    strings = buffer;
  }
}

/*
 * Servlet filter that wraps each request so its URL, URI, context path, host and port reflect an
 * externally visible base URL, then either redirects the client or passes the wrapped request down
 * the chain. init reads a gateway URL from system properties once the site is initialized, and
 * doFilter hands it to PortalRequestWrapper. The wrapper's constructor derives the base URL from
 * that gateway value or, when it is absent, from request headers in buildBaseUrl. Redirects happen
 * only when the wrapper reports port 80 or 7080. The user name in UserContext is reset after every
 * request, including one that throws.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter{

	/**
	 * Stays null unless init finds an initialized site with system properties, in which case each
	 * wrapper builds its base URL from request headers instead.
	 */
	private  String gatewayUrl=null;
	public static int flag = 0;
	public void destroy(){}
	
	/**
	 * Scheme comes from the underlying request, since the wrapper does not override getScheme, but
	 * the port comes from the wrapper's parsed base URL, so the redirect decision follows the
	 * external address rather than the connector's port.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,FilterChain chain) throws IOException,ServletException {

		try{
			// Requests whose decoded path contains this value skip the scheme redirect entirely.
			String httpAllowedPathPart = strings[4];
			try
			{
				// The wrapper computes all its URL fields in the constructor, so malformed gateway
				// or header values fail here, before the chain sees the request.
				HttpServletRequest req = new PortalRequestWrapper((HttpServletRequest)servletRequest, gatewayUrl);
				HttpServletResponse res = (HttpServletResponse)servletResponse;

				String url = req.getRequestURL().toString();
				// The query string is appended so the redirect keeps the request's parameters.
				if (req.getQueryString()!=null){
					url=url+""+req.getQueryString();
				}
				boolean ignoredHttp = false;
				try{
					if ((((PortalRequestWrapper)req).requestPath!=null) && ((PortalRequestWrapper)req).requestPath.contains(httpAllowedPathPart)){
						ignoredHttp=true;
					}
				}catch (Exception e){
					throw e;
				}	
				try{
				// The scheme comparison ignores case; ignoredHttp, computed above, overrides it.
				if (!req.getScheme().equalsIgnoreCase(strings[5]) && !ignoredHttp){
					if (req.getServerPort()==80){
						url=url.replace(strings[2], strings[3]);
						// Returning right after the redirect keeps the chain from also writing a
						// response.
						res.sendRedirect(url);
						return;
					}else if (req.getServerPort()==7080){
						url=url.replace(strings[7], strings[8]).replace(strings[1], strings[6]);
						res.sendRedirect(url);
						return;
					}
				}}
				catch (Exception e){
					throw e;
				}
				chain.doFilter(req, res);
			}
			finally{
				// Runs in finally so the name set while handling this request is cleared even when
				// the chain throws; a failing reset is swallowed so it cannot replace the chain's
				// own exception.
				try{UserContext.setUserName("");}catch(Exception e){}
			}
		}catch (Exception e){
			throw e;
		}
	}
	
	/**
	 * Returns the configured portal URL, or null when the checked key is absent; only
	 * buildBaseUrl's reverse-proxy branch calls it.
	 */
	private String readPortalUrl(){
		SiteManager manager = SiteManager.getInstance();
		SystemManager sysManager = manager.getSystemManager();
		if (sysManager.getSystemProperties().has(strings[10])){
			 return sysManager.getSystemProperties().getString(strings[9]);
		}
		
		return null;
	}

	/**
	 * Any exception during lookup is swallowed so the filter still starts; gatewayUrl is read only
	 * once here, so later property changes are not seen.
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		try{
			SiteManager manager = SiteManager.getInstance();
			if (manager.isSiteInitialized()){
				SystemManager sysManager = manager.getSystemManager();
				SystemProperties sProps = sysManager.getSystemProperties();
				try{
					if(sProps!=null)
						gatewayUrl = sProps.getString(strings[0]);
				}
				catch (Exception e){
					throw e;
				}
			}
		}catch (Exception e){
		}
	}
	/**
	 * Non-static inner class so buildBaseUrl can call the outer readPortalUrl; the overridden
	 * getters just return fields fixed at construction.
	 */
	public class PortalRequestWrapper extends HttpServletRequestWrapper {

		String baseUrl = null, requestUrl = null, requestUri=null, portalPath = null,
				prefix=null, contextPath=null, requestPath=null;
				
		/**
		 * Stays 80 only if parseUrlPath returns before reaching the host.
		 */
		int serverPort = 80;
		String serverHost=null, gatewayUrl=null;

		private static final String unusedString;
		private static final String[] wrapperStrings;
		// Decodes the wrapper's string table with a rotating five-character XOR key;
		// the first decoded entry is kept apart from the table.
		static {
			String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
			String[] table = new String[encoded.length - 1];
			String first = null;
			for (int index = 0; index < encoded.length; index++) {
				char[] value = encoded[index].toCharArray();
				int i = 0;
				if (value.length > 0) do {
					value[i] ^= i % 5 == 0 ? '1' : i % 5 == 1 ? '#' : i % 5 == 2 ? 'W' : i % 5 == 3 ? '\007' : 'b';
					i++;
				} while (i < value.length);
				String decoded = new String(value).intern();
				if (index == 0) {
					first = decoded;
				} else {
					table[index - 1] = decoded;
				}
			}
			unusedString = first;
			wrapperStrings = table;
		}

		public PortalRequestWrapper(HttpServletRequest request, String gatewayUrl){
			super(request);
			this.gatewayUrl = gatewayUrl;
			if (gatewayUrl==null || gatewayUrl.isEmpty()){
				this.baseUrl = buildBaseUrl(request);
			}else{
				int pos = gatewayUrl.indexOf(wrapperStrings[34]);
				
				// A match at index 0 or no match uses the gateway value unchanged; otherwise the
				// request's own scheme plus wrapperStrings[32] replaces everything up to three
				// characters past the match.
				if (pos>0){
					this.baseUrl = request.getScheme() +wrapperStrings[32] +  gatewayUrl.substring(pos + 3);
				}else
					this.baseUrl = gatewayUrl;
			}
			// parseUrlPath also sets serverHost and serverPort as side effects, so it must run
			// before those getters are used.
			this.portalPath = this.parseUrlPath(this.baseUrl);
			this.portalPath=this.portalPath==null?"":this.portalPath;				
			this.prefix=""+this.baseUrl+""+wrapperStrings[35];
			 try {
				 // replace removes every occurrence of the context path, not only the leading one;
				 // an unsupported charset name is rethrown unchecked.
				 this.requestPath = URLDecoder.decode(request.getRequestURI(), wrapperStrings[36]).replace(request.getContextPath(), "");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			this.requestUrl = this.prefix+ this.requestPath;
			if(this.requestUrl.lastIndexOf("") == this.requestUrl.length()-1){
				this.requestUrl = this.requestUrl.substring(0, this.requestUrl.lastIndexOf(""));
			}
			this.contextPath= (this.portalPath==null||this.portalPath.isEmpty())?"":""+this.portalPath +""+wrapperStrings[33];
			this.requestUri=this.contextPath+ this.requestPath;			
		}
		
		@Override
		public String getContextPath(){
			return this.contextPath;
		}
		

		@Override
		public StringBuffer getRequestURL() {
			return new StringBuffer(this.requestUrl);
		}

		@Override
		public int getServerPort() {
			return serverPort;
		}
		
		@Override
		public String getRemoteHost(){
			return super.getRemoteHost();
		}

		@Override
		public String getRequestURI() {
			return requestUri;
		}
		
		@Override
		public String getServerName(){
			return serverHost;
		}
		
		/**
		 * Returns the first path segment after the host: for a base URL whose host is followed by
		 * "/arcgis/home", the result is "arcgis"; null when the marker or the slash after the host
		 * is missing.
		 */
		private String parseUrlPath(String url){
			int pos = url.indexOf(wrapperStrings[1]);
			if(pos == -1) return null;
			int pos2 = url.indexOf('/', pos + 2);
			if(pos2 == -1) return null;
			String host = url.substring(pos + 2, pos2);
			if (host.contains("")){
				String[] segments = host.split("");
				serverHost = segments[0];
				// A non-numeric port makes parseInt throw NumberFormatException, which escapes the
				// constructor and doFilter.
				serverPort = Integer.parseInt(segments[1]);
			}else{
				serverHost=host;
				if (url.startsWith(wrapperStrings[0])){
					// Without an explicit port, the default is 443 or 80, chosen by the URL
					// prefix.
					serverPort = 443;
				}else{
					serverPort = 80;
				}	
			}
			int pos3 = url.indexOf('/', pos2 + 1);
			// With no further slash, the segment runs to the end of the URL.
			if (pos3 == -1) {
				pos3 = url.length();
			}
			return url.substring(pos2 + 1, pos3);
		}
		
		/**
		 * Precedence: reverse-proxy headers first, then the plain proxy header; if nothing was
		 * produced, a forwarding header or the request URL minus its URI; then a scheme-header
		 * override, a port-header override and a final trim.
		 */
		private String buildBaseUrl(HttpServletRequest request) {
			boolean proxied = false;
			boolean reverseProxied = request.getHeader(wrapperStrings[11]) != null;
			if(request.getHeader(wrapperStrings[10]) != null){
				proxied = true;
			}
			String output = "";
			if(reverseProxied){
				String reverseProxyHost = request.getHeader(wrapperStrings[28]);
				
				if (reverseProxyHost!=null && reverseProxyHost.length()>0){
					if (reverseProxyHost.indexOf("")>0){
						reverseProxyHost=reverseProxyHost.split("")[0].trim();
					}
					String hostWithPort = request.getServerName();
					output = request.getRequestURL().toString().replaceFirst(wrapperStrings[26]+hostWithPort + wrapperStrings[25] + hostWithPort  + ""+request.getServerPort() + wrapperStrings[7], wrapperStrings[15] + reverseProxyHost + "");
					int idx=output.indexOf('/', output.indexOf(wrapperStrings[2])+2);
					String output_lower = StringUtil.normalize(output, StringUtil.NormalizationType.LOWER);
					int pos = output_lower.indexOf(wrapperStrings[22], idx + 1);
					// Truncates at the marker, then grafts on the path part of the configured
					// portal URL when readPortalUrl supplies one.
					if (pos>0){
						output=output.substring(0, pos);
						String part = null;
						String new_root ;
						String portalUrl = readPortalUrl();
						part = portalUrl != null && portalUrl.toLowerCase().startsWith(wrapperStrings[17])?portalUrl.substring(8):part;
						// substring(7) and substring(8) drop prefixes of those lengths; when both
						// checks match, this second one wins.
						part = portalUrl != null && portalUrl.toLowerCase().startsWith(wrapperStrings[3])?portalUrl.substring(7):part;
						pos = part == null ? -1 : part.indexOf("");
						
						if (pos>0){
							part=part.substring(pos+1);
							new_root = output.substring(0, output.indexOf("", output.indexOf(wrapperStrings[18])+wrapperStrings[27].length()));
							output = new_root+""+part;
						}
					}
				}else if (proxied){
					String host = request.getHeader(wrapperStrings[30]);
					host = host.substring(host.indexOf("", host.indexOf(wrapperStrings[14])+wrapperStrings[20].length()));
					String new_root = output.substring(0, output.indexOf("", output.indexOf(wrapperStrings[23])+wrapperStrings[8].length()));
					output = new_root + host;
				}
			}else if(proxied){
				output = request.getHeader(wrapperStrings[13]);
			}
			
			// Reached when neither proxy branch produced a value.
			if(output.equals("")){
				output= request.getHeader(wrapperStrings[16]);
				
				if(output != null && (output.toLowerCase().startsWith(wrapperStrings[21]) || output.toLowerCase().startsWith(wrapperStrings[12]))){
					
					int pos = output.indexOf('/', output.indexOf(wrapperStrings[6])+ 2);
					String output_lower = StringUtil.normalize(output, StringUtil.NormalizationType.LOWER);
					int pos2 = output_lower.indexOf(wrapperStrings[19], pos + 1);
					if( pos2 > 0)
						output=output.substring(0, pos2);
				}else{
					String contextString = StringUtil.normalize(request.getContextPath(),StringUtil.NormalizationType.LOWER).replace(wrapperStrings[29], "");
					StringBuffer requestUrl = request.getRequestURL();
					// Without a context path, the host part is the request URL with the URI's
					// length cut from its end; otherwise it is the text before the context path,
					// which split treats as a regex.
					String host = request.getContextPath().isEmpty() ? requestUrl.substring(0, requestUrl.length() - request.getRequestURI().length()) : requestUrl.toString().split(request.getContextPath(), 0)[0];
					output = host + contextString;
					
				} 
			}
			
			String headerScheme = request.getHeader(wrapperStrings[5]);
						
			// Case-insensitive check; when the header's scheme differs, everything before the
			// first ':' is replaced by it.
			if (headerScheme!=null && !StringUtil.normalize(output, StringUtil.NormalizationType.LOWER).startsWith(StringUtil.normalize(headerScheme, StringUtil.NormalizationType.LOWER))){
				int pos = output.indexOf(':');
				if (pos!=-1){
					output = headerScheme + output.substring(pos);
				}
			}
			
			String port = request.getHeader(wrapperStrings[31]);
			if (port!=null){
				String part = null;
				String newPart;
				// The port header replaces an existing ":port" in the host part or is appended
				// when none exists.
				int pos = output.indexOf(wrapperStrings[4]);
				part = output.substring(pos + 2, output.indexOf("",pos+2));
				int pos2 = part.indexOf(':');
				
				if (pos2>-1){
					newPart=part.substring(0, pos2)+""+port;
				}else{
					newPart=part +""+port;
				}
			
				output = output.replace(part, newPart).replace(wrapperStrings[9], "").replace(wrapperStrings[24],"");	
							
			}
			
			if( output.endsWith("")){
				output = output.substring(0, output.lastIndexOf('/'));
			}
						
			return output;
		}
		
	}
	/**
	 * Filter-level table read by init, doFilter and readPortalUrl at indices 0 to 10.
	 */
	private static final String[] strings;
	// Decodes the filter's string table with a rotating five-character XOR key.
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		String[] table = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] value = encoded[index].toCharArray();
			int i = 0;
			if (value.length > 0) do {
				value[i] ^= i % 5 == 0 ? 'd' : i % 5 == 1 ? '\030' : i % 5 == 2 ? 'b' : i % 5 == 3 ? 'F' : '\022';
				i++;
			} while (i < value.length);
			table[index] = new String(value).intern();
		}
		strings = table;
	}
}

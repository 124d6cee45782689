/*
 * Static helpers for servlet requests: case-insensitive header and parameter lookups, HTML
 * sanitizing, required-field checks, a small success/error JSON shape, and string and array
 * utilities. Each lookup walks the request's name enumeration, returns the trimmed value of the
 * first name that matches ignoring case, and gives null when none does. The lookups differ in how
 * empty values are treated and in whether the request encoding is set first. Message fragments,
 * JSON keys, encoding names and header aliases come from the static strings table filled at class
 * load.
 */
package com.esri.arcgis.portal.admin.rest.util;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.commons.web.rest.HttpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class RequestUtil{
  public static final String TOMCAT_DEFAULT_ENCODING       = "";
  
  public static HTMLInputFilter inputFilter = new HTMLInputFilter(false);

  private static final String[] strings;
  
  /**
   * A header must match by name and have a non-empty value to be returned. When headerKey equals
   * strings[2] or strings[3], any header named strings[1] or strings[4] is also accepted, even
   * with an empty value. Headers are checked in enumeration order, so whichever qualifying header
   * comes first wins.
   */
  public static String getHeaderIgnoreCase( String headerKey, HttpServletRequest request ){
    Enumeration<String> headerNames = request.getHeaderNames();
    while( headerNames.hasMoreElements() ){
      String aHeaderKey = headerNames.nextElement();
      String aHeaderValue = request.getHeader( aHeaderKey );
      if( aHeaderKey.equalsIgnoreCase(headerKey) && !aHeaderValue.equals("") ){
        return aHeaderValue.trim();
      }
      if( (headerKey.equalsIgnoreCase(strings[2]) || headerKey.equalsIgnoreCase(strings[3])) && 
          (aHeaderKey.equalsIgnoreCase(strings[1]) || aHeaderKey.equalsIgnoreCase(strings[4]))) {
        return aHeaderValue.trim();
      }
    }
    return null;
  }
  
  /**
   * Stops at the first name that matches ignoring case, and a single empty value there counts as
   * absent.
   */
  public static String[] getParameterValuesIgnoreCase( String parameterKey, ServletRequest request ){
    String[] values = null;
    Enumeration<String> parameterNames = request.getParameterNames();
    while( parameterNames.hasMoreElements() ){
      String aParameterKey = parameterNames.nextElement();
      if( aParameterKey.equalsIgnoreCase(parameterKey) ){
        values = request.getParameterValues( aParameterKey );
        if( values.length == 1 && values[0].equals("") ){
          values = null;
        }
        break;
      }
    }
    if( values != null && values.length > 0 ){
      // A single value is split on the same separator it is tested for, so one delimited value
      // becomes several entries, each trimmed below.
      if( values.length == 1 && values[0].contains("") ){
        values = values[0].split("");
      }
      for( int i = 0; i < values.length; i++ ){
        values[i] = values[i].trim();
      }
    }
    else
      values = null;
    return values;
  }
  
  /**
   * The encoding is set before any parameter is read because the servlet API applies it only
   * before parameters are parsed; an unsupported name is ignored. Unlike the array lookup, the
   * scan goes on past a matching name whose value is empty.
   */
  public static String getParameterIgnoreCase( String parameterKey, ServletRequest request ){
    try{
      request.setCharacterEncoding( strings[5] );
    }
    catch( UnsupportedEncodingException e){
    }
    Enumeration<String> parameterNames = request.getParameterNames();
    while( parameterNames.hasMoreElements() ){
      String aParameterKey = parameterNames.nextElement();
      if( aParameterKey.equalsIgnoreCase(parameterKey) && !request.getParameter( aParameterKey).equals("") )
        return request.getParameter( aParameterKey ).trim();
    }
    return null;
  }
  
  /**
   * Same scan with strings[0] as the encoding, but the first name match is returned even when
   * empty, giving "" rather than null.
   */
  public static String getParameterIgnoreCaseAllowEmptyString( String parameterKey, ServletRequest request ){
    try{
      request.setCharacterEncoding( strings[0] );
    }
    catch( UnsupportedEncodingException e){
    }

    Enumeration<String> parameterNames = request.getParameterNames();
    while( parameterNames.hasMoreElements() ){
      String aParameterKey = parameterNames.nextElement();
      if(aParameterKey.equalsIgnoreCase(parameterKey))
        return request.getParameter( aParameterKey ).trim();
      
      }
    return null;
  }
  
  /**
   * Filters a String to make it safe for untrusted HTML.
   * If the filter fails, the string is returned with its HTML special characters escaped.
   */
  public static String xssSanitize( String unsanitizedHTMLString ){
    try{
      if( unsanitizedHTMLString == null )
        return unsanitizedHTMLString;
      return inputFilter.filter( unsanitizedHTMLString );
    }
    catch( Exception e){
      // Only non-null input reaches here, because null returns before filtering.
      return escapeHtml( unsanitizedHTMLString );
    }
  }

  /**
   * The five HTML-special characters become entity references and every other char is copied, so
   * a<b"c becomes a&lt;b&quot;c.
   */
  private static String escapeHtml( String text ){
    StringBuilder sb = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ ){
      char c = text.charAt( i );
      switch( c ){
        case '&': sb.append( "&amp;" ); break;
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }
    }
    return sb.toString();
  }
  
  public static void validateRequiredField( String paramKey, String paramValue, String operation ) throws HttpException{
    // Null and "" throw, but whitespace-only values pass, unlike isEmpty.
    if( paramValue == null || ( paramValue != null && paramValue.isEmpty() ) ){
      throw new HttpException( paramKey + strings[9] + operation + strings[10] );
    }
  }

  /**
   * Builds {strings[7]: success}; a non-null message is nested as {strings[8]: message} under
   * strings[6], and a null message leaves that object out.
   */
  public static JSONObject successJson( boolean success, String exceptionMessage  )
  {
    JSONObject responseJson = new JSONObject();
    responseJson.put( strings[7] , success );
    if( exceptionMessage != null )
    {
      JSONObject errorJson = new JSONObject();
      errorJson.put( strings[8] , exceptionMessage );
      responseJson.put( strings[6] , errorJson );
    }
    return responseJson;
  }
  
  public static boolean isEmpty( String str ){
    // Whitespace-only strings count as empty.
    return (str == null || str.trim().length() <= 0);
  }
  
  /**
   * A null array or null string gives false; otherwise a linear scan returns on the first element
   * equal to string under the chosen comparison.
   */
  public static boolean arrayContains( String[] array, String string, boolean ignoreCase ){
    if( array == null | string == null )
      return false;
    for( String arrayElement : array ){
      if( ignoreCase == true ){
        if( string.equalsIgnoreCase( arrayElement ) ){
          return true;
        }
      }
      else{
        if( string.equals( arrayElement ) ){
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Null gives an immutable empty list; otherwise a new mutable list holds each element read with
   * getString, in index order.
   */
  public static List<String> fromStringJsonArray( JSONArray jsonarray ){
    if( jsonarray == null ){
      return Collections.<String>emptyList();
    }
    int length = jsonarray.length();
    List list = new ArrayList();
    for( int i = 0; i < length; i++ ){
      list.add(jsonarray.getString( i ));
    }
    return list;
  }
  
  static
  {
    String[] arrayOfString = new String[11];
    arrayOfString[5] = "";arrayOfString[0] = "";arrayOfString[1] = "";arrayOfString[2] = "";
    arrayOfString[3] = "";arrayOfString[4] = "";arrayOfString[9] = "";
    arrayOfString[10] = "";arrayOfString[6] = "";arrayOfString[7] = "";
    arrayOfString[8] = "";

    strings = arrayOfString;
  }
}

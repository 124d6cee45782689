/*
 * Static helpers for XML, files, property maps and JDBC URLs. transformXML runs an XSLT
 * stylesheet, or an identity copy, over an XML string and returns the result as text.
 * replaceTextInFile rewrites a file line by line through a sibling file and then copies it back.
 * encryptKey and decryptKey replace one map entry in place through a Cryptographer, and
 * splitJDBCUrlsIntoServers expands a URL naming several hosts into one URL per host.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Util {

	public static boolean b;
       static { //placeHolder$c6a8dd$1bcdf004dd5$0

       }
	/**
	 * A null XML string returns null without parsing; otherwise the DOM is serialized into a
	 * StringWriter, so the whole result is held in memory.
	 */
	public static String transformXML(String inXML, String stylesheet) throws Exception {
		if (inXML == null) {
			return null;
		}
		Document xmlDoc = XMLUtil.openXMLDocument(inXML);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		StreamSource styleSource = null;

		StringWriter sw = new StringWriter();

		StreamResult result = new StreamResult(sw);

		FileInputStream sIn = null;

		// A null stylesheet path leaves styleSource null, and the no-argument transformer then
		// copies the document unchanged apart from the output properties.
		if (stylesheet != null) {
			sIn = new FileInputStream(stylesheet);
			styleSource = new StreamSource(sIn);
		}

		Transformer transformer = null;
		if (styleSource != null) {
			try {
				transformer = tFactory.newTransformer(styleSource);
			} finally {
				// The stylesheet stream is closed as soon as the transformer is built, even if
				// compilation throws.
				sIn.close();
			}
		} else {
			transformer = tFactory.newTransformer();
		}

		transformer.setOutputProperty("", "");
		transformer.setOutputProperty("", "");
		transformer.transform(new DOMSource(xmlDoc), result);

		return sw.toString();
	}

	/**
	 * Treats toBeSearchString as a regular expression, and any line containing a match is replaced
	 * whole. For example, the pattern port= turns the line port=80 into the full replacement text,
	 * not just the matched part. Every line is written with \n endings to a file beside the
	 * source, which is then copied over the original. Failures are rethrown as a plain Exception
	 * carrying the path and message.
	 */
	public static void replaceTextInFile(String sourceFilePath, String toBeSearchString, String toBeReplacedString) throws Exception {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		String record = null;
		try {
			reader = new BufferedReader(new FileReader(sourceFilePath));
			writer = new BufferedWriter(new FileWriter(sourceFilePath + "", false));

			Pattern pattern = Pattern.compile(toBeSearchString);

			record = reader.readLine();
			while(record != null) {
				Matcher matcher = pattern.matcher(record);
				if (matcher.find()) {
					writer.write(toBeReplacedString);
					writer.write("\n");
				} else {
					writer.write(record);
					writer.write("\n");
				}
				record = reader.readLine();
			}

			reader.close();
			writer.close();
			// Nulling both streams keeps the finally block from closing them a second time.
			reader = null;
			writer = null;
			FileUtil.copyFile(sourceFilePath + "", sourceFilePath, true);
		} catch (Exception e) {
			throw new Exception("" + sourceFilePath + " " + e.getMessage());
		} finally {
			if (reader != null) {
				reader.close();
				reader = null;
			}
			if (writer != null) {
				writer.close();
				writer = null;
			}
		}
	}

	/**
	 * A null map or an absent key is a no-op. A present key's value is replaced by its encrypted
	 * form, and an encryption failure surfaces as IllegalStateException.
	 */
	public static void encryptKey(Map<String, String> properties, String key, Cryptographer cryptographer) {
		if (properties == null) {
			return;
		}
		if (properties.containsKey(key)) {
			String value = properties.get(key);
			try {
				properties.put(key, cryptographer.encrypt(value));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Mirrors encryptKey, replacing the value with its decrypted form.
	 */
	public static void decryptKey(Map<String, String> properties, String key, Cryptographer cryptographer) {
		if (properties == null) {
			return;
		}
		if (properties.containsKey(key)) {
			String value = properties.get(key);
			try {
				properties.put(key, cryptographer.decrypt(value));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A URL lacking either marker comes back unchanged as a one-element list; a null URL fails at
	 * the first contains call.
	 */
	public static List<String> splitJDBCUrlsIntoServers(String connectionUrl) {

		List<String> listOfUrls = new ArrayList<String>();
		if (connectionUrl.contains("") && connectionUrl.contains("")) {
			// The host list runs from two characters after the first marker up to the end marker,
			// which is searched for from index+3. Everything from the end marker on is kept as a
			// shared suffix. Each trimmed host is joined between the prefix and that suffix, so a
			// URL naming three hosts yields three URLs.
			int index = connectionUrl.indexOf("");
			String beforeslach = connectionUrl.substring(0, index);
			String afterslash = connectionUrl.substring(index + 2, connectionUrl.indexOf("",index+3));
			String afterslashwithnoheaderandports = connectionUrl.substring(connectionUrl.indexOf("",index+3));		

			String all[] = afterslash.split("");
			for (String server : all) {
				listOfUrls.add(beforeslach + "" + server.trim() + afterslashwithnoheaderandports);
			}
		} else {
			listOfUrls.add(connectionUrl);
		}
		return listOfUrls;
	}

}

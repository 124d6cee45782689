/*
 * Wraps one shared Cryptographer to encrypt keys and to decrypt them again. encryptKey can prefix
 * the ciphertext with strings[0], and encoding failures are rethrown unchecked. decryptKey trims
 * the input and removes strings[1] when it starts with strings[2]. It then decrypts the result,
 * and on any failure it returns the trimmed, possibly stripped key instead.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;

public class KeyUtil{
  public static final Cryptographer cryptographer = new Cryptographer();
  private static final String[] strings;
  
  public static String decryptKey(String key){
    try{
      if (key == null || key.isEmpty()) return key;
      key = key.trim();
      if(key.startsWith(strings[2])) {
        key = key.replace(strings[1], "");
      }
      return cryptographer.decrypt(key);
    }
    catch(Exception e){
      return key;
    }
  }
  
  public static String encryptKey( String key , boolean concatEncryptionPhrase ){
    try {
      key = cryptographer.encrypt( key );
      return concatEncryptionPhrase ? strings[0] + key : key;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException( e );
    }
  }

  static
  {
    String[] arrayOfString = new String[3];
    arrayOfString[1] = "";arrayOfString[0] = "";arrayOfString[2] = "";
    strings = arrayOfString;
  }
}

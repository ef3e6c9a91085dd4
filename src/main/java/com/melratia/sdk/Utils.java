package com.melratia.sdk;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utils Class
 * 
 * Static helpers that are used in more than one place.
 */
public class Utils {

	// This class is not meant to be instantiated.
	private Utils(){
		
	}
	
	/**
	 * hashedUUID
	 * 
	 * Returns the SHA-1 hash of the device's Android ID as a hex string.
	 * 
	 * @param context
	 * @return String
	 */
	public static String hashedUUID(final Context context) {

		// UUID has to be hashed for storage
		String cUUID = "COULD_NOT_PROVIDE_ID";
		
		// A null ANDROID_ID raises NullPointerException, which is caught, and
		// "COULD_NOT_PROVIDE_ID" is returned.
		try{
			
			MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
			
			// Hashing the UUID returns a byte array representing a number too large to reside in a long

			byte[] rawId = mDigest.digest(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8"));
			
			// Signum 1 reads the digest as a positive number, so the hex has no minus sign.
			// toString(16) drops leading zeros, so a digest starting with byte 0x0a yields 39
			// characters instead of 40.
			int signum = 1;
	
			cUUID = new BigInteger(signum, rawId).toString(16);
			
		} catch (NoSuchAlgorithmException e) {
			
			e.printStackTrace();
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			
		} catch (NullPointerException e){
			
			e.printStackTrace();
			
		}
	    
		return cUUID;

	}
	
	/**
	* deserializeMap -> into a map object
	*
	* Deserialize a String HashMap
	*
	* @param theMap
	*
	*/
	static Map<String, String> deserializeMap(String theMap){
	
	// String.split takes a regex, so the pipe and equals signs are escaped.
	String firstDelim = "\\|";//pipe
	
	String secondDelim = "\\=";//equals
	
	Map<String, String> map = new HashMap<String, String>();
	
	// An empty map serializes to "", which reads back as an empty map.
	if(theMap.length() == 0){
	return map;
	}
	
	String[] pairs = theMap.split(firstDelim);
	
	for(String entry : pairs){
	
	// The limit -1 keeps a trailing empty value, so "a=" reads back as a with "".
	String[] pair = entry.split(secondDelim, -1);
	
	// A piece without '=' ("a") still throws ArrayIndexOutOfBoundsException. Text after a second
	// '=' in a pair is dropped.
	map.put(pair[0], pair[1]);
	
	}
	
	return map;
	
	}
	
	/**
	* serializeMap
	*
	* serialize a Map<String, String>
	*
	* @param theMap
	*
	* return string
	*
	*/
	static String serializeMap(Map<String, String> theMap ){
	
	StringBuilder map = new StringBuilder();
	
	boolean zeroState = true;
	
	// Nothing is escaped, so a key or value containing '|' or '=' will not read back through
	// deserializeMap. For example, {a=1, b=2} gives "a=1|b=2" in the map's iteration order. An
	// empty map gives "".
	for (Map.Entry<String, String> entry : theMap.entrySet()){
	
	if(zeroState){
	
	zeroState = false;
	
	} else{
	
	map.append("|");
	
	}
	
	map.append(entry.getKey());
	
	map.append("=");
	
	map.append(entry.getValue());
	
	}
	
	return map.toString();
	
	}
		
}

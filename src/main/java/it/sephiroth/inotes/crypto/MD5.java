/*
 * Hashes a string to 32 lower-case hex characters, turning a missing algorithm or charset into an
 * unchecked exception.
 */
package it.sephiroth.inotes.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * Lower-case hex MD5 digest of the UTF-8 bytes of the string.
	 */
	public static String md5( String s ) {
		try {
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( s.getBytes( "UTF-8" ) );
			StringBuilder builder = new StringBuilder();
			for( byte b : digest ) {
				// b & 0xff maps the signed byte into 0 to 255, so a byte of -1 prints as "ff" and
				// every byte prints as exactly two digits.
				builder.append( String.format( "%02x", b & 0xff ) );
			}
			return builder.toString();
		} catch ( NoSuchAlgorithmException e ) {
			throw new RuntimeException( e );
		} catch ( java.io.UnsupportedEncodingException e ) {
			throw new RuntimeException( e );
		}
	}
}

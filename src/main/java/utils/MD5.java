/*
 * Hashes a string's UTF-8 bytes with MD5 and returns Byte2Hex's hex text, turning a missing
 * algorithm into an unchecked IllegalStateException.
 */
package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5{
	
	/**
	 * 字符串按 UTF-8 取 MD5，返回小写十六进制
	 */
	public static String toMD5(String str){
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Byte2Hex.byte2Hex(md.digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

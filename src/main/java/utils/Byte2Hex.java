/*
 * Formats bytes as lowercase two-digit hex, either a single byte or a whole array concatenated.
 */
package utils;

import java.util.Formatter;

public class Byte2Hex{
	
	public static String byte2Hex(byte b){
		
		// toHexString sign-extends negative bytes: -1 gives ffffffff, so only the last two digits
		// are kept. 5 gives 5 and is padded to 05.
		String stmp = Integer.toHexString(b);
		if(stmp.length()>2){
			stmp = stmp.substring(stmp.length()-2);
		}
		while(stmp.length() < 2){
			stmp = "0"+stmp;
		}
		return stmp;
	}
	
	public static String byte2Hex(byte[] bytes){
		
		Formatter formatter = new Formatter();
		for (byte b : bytes) {
			formatter.format("%02x", b);
		}
		String hash = formatter.toString();
		formatter.close();
		return hash;
	}
	
}

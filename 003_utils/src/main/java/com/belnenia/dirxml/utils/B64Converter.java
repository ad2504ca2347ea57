/*
 * Converts command-line strings between Base64 and uppercase hexadecimal, and renders the last
 * four decoded bytes of a Base64 value as a dotted address. The first argument picks the mode and
 * each later argument is converted and printed on its own line; the address formatter reuses the
 * Base64-to-hex path.
 */
package com.belnenia.dirxml.utils;

import com.novell.xml.util.Base64Codec;

import java.io.IOException;

public class B64Converter {

	public static void main(String[] args) {
	
		// The mode flag matches case-insensitively; a flag with no strings after it falls through
		// to the usage text.
		if (args.length > 1 && args[0].compareToIgnoreCase("-B64toHEX") == 0) {
			for (int i=1; i < args.length; i++) {
				System.out.println(B64toHEX(args[i]));
			}
		} else if (args.length > 1 && args[0].compareToIgnoreCase("-HEXtoB64") == 0  && args[1].length() > 0) {
			for (int i=1; i < args.length; i++) {
				System.out.println(HEXtoB64(args[i]));
			}
		} else if (args.length > 1 && args[0].compareToIgnoreCase("-DecodeIntruderAddress") == 0  && args[1].length() > 0) {
			for (int i=1; i < args.length; i++) {
				System.out.println(DecodeIntruderAddress(args[i]));
			}
		} else {
			System.out.println("Base64 <-> HEX converter, (c) Alex Sample");
			System.out.println("Usage: B64Converter [-B64toHEX | -HEXtoB64 | -DecodeIntruderAddress] string1 [string2 string3...]");
		}
	}

	static public String B64toHEX(String B64string) {

		byte[] attrBytes = null;
		String HEXstring = "";
		String temp = "";
		
		try {
			attrBytes = Base64Codec.decode(B64string);
		} catch (IOException e) {
			System.out.println("Error: could not decode " + B64string + " as Base 64.");
			e.printStackTrace();
			// A decode failure ends the whole process with status 1, so callers never get a return
			// value for bad input.
			System.exit(1);
		}

		for (int i=0; i < attrBytes.length; i++) {
			
			// pad and keep the last two hex digits so negative bytes map to two digits
			temp = "00" + Integer.toHexString(attrBytes[i]);
			// Example: byte -1 gives "ffffffff", padded "00ffffffff", kept "FF"; byte 10 gives
			// "00a", kept "0A".
			HEXstring += temp.substring(temp.length()-2).toUpperCase();            
			
		}

		return HEXstring;        
    }	

	static public String HEXtoB64(String HEXstring) {
		
		if ( HEXstring.matches("^[0-9a-fA-F]+$")) {
			if (HEXstring.length() % 2 == 1) {
				// A leading zero makes odd input whole bytes, so "ABC" becomes "0ABC", giving
				// bytes 0x0A and 0xBC.
				HEXstring = "0" + HEXstring;
			}
			
			byte[] attrBytes = new byte[HEXstring.length()/2];
			Integer temp = null;
			
			for (int i=0; i < HEXstring.length(); i=i+2) {
				temp = Integer.valueOf(HEXstring.substring(i,i+2),16);
				// Pair values 128 to 255 wrap to negative bytes but keep the same bit pattern for
				// encoding.
				attrBytes[i/2] = temp.byteValue();
			}
			
			String B64string = String.valueOf(Base64Codec.encode(attrBytes));
			return B64string;        		
		} else {
			// The pattern needs at least one character, so an empty string also lands here and
			// gets this message rather than an exception.
			return "(invalid data. HEX string can only contain the following characters: 0-9 a-f A-F)";
		}
    }	
	
	static public String DecodeIntruderAddress(String B64string) {
		
		// the last four bytes of the value are the IPv4 octets
		String HEXstring = "00000000" + B64toHEX(B64string);
		// The zero prefix guarantees eight hex digits, so a two-byte value "C0A8" reads as
		// 0.0.192.168.
		int len = HEXstring.length();
		
		String Octet1 = Integer.valueOf(HEXstring.substring(len-8,len-6),16).toString();
		String Octet2 = Integer.valueOf(HEXstring.substring(len-6,len-4),16).toString();
		String Octet3 = Integer.valueOf(HEXstring.substring(len-4,len-2),16).toString();
		String Octet4 = Integer.valueOf(HEXstring.substring(len-2,len-0),16).toString();
		
		return Octet1 + "." + Octet2 + "." + Octet3 + "." + Octet4;        		
    }	
	
}

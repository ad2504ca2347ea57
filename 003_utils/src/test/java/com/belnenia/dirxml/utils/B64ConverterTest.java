/*
 * Checks B64Converter's conversions in both directions between Base64 and hexadecimal, its message
 * for non-hex input, and its decoding of an address.
 */
package com.belnenia.dirxml.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class B64ConverterTest {

	@Test
	public void convertsBetweenBase64AndHex() {
		assertEquals("00FF", B64Converter.B64toHEX("AP8="));
		// an odd length gets a leading zero
		assertEquals("Crw=", B64Converter.HEXtoB64("ABC"));
		// Bad input returns this message as the result instead of throwing.
		assertEquals("(invalid data. HEX string can only contain the following characters: 0-9 a-f A-F)", B64Converter.HEXtoB64("XYZ"));
		assertEquals("10.0.0.1", B64Converter.DecodeIntruderAddress("AAAKAAAB"));
	}
}

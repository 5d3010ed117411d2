/*
 * Encodes a string as hex text. The characters are reversed, each character code is written in
 * hex, and the joined text is cut into two-digit pairs whose eight bits are inverted and written
 * back as two hex digits. Only encode is public, and it calls the private helpers in that order;
 * for example, "A" gives 41 and then BE.
 */
package com.fenvono.dp_nbtlibs.util;

/**
 * Value 编码算法
 */
public final class HexCodec {

	private static String[] hexDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "S", "M", "Y" };
	private static String[] binaryNibbles = { "0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011",
			"1100", "1101", "1110", "1111" };

	/**
	 * Value 编码算法
	 */
	public static String encode(String inputValue) {

		// The two loops reverse the input, so "AB" becomes "BA" before its codes are taken.
		String[] s = new String[inputValue.length()];
		for (int i = 0; i < inputValue.length(); i++) {
			s[i] = inputValue.substring(i, i + 1);
		}
		String[] orderAfterValue = new String[s.length];
		for (int i = 0; i < s.length; i++) {
			orderAfterValue[i] = s[inputValue.length() - 1 - i];
		}

		String textA = "";

		for (int i = 0; i < orderAfterValue.length; i++) {
			textA += orderAfterValue[i];
		}

		String hexCodeValue = toHexCodes(textA);
		return encodeHexPairs(hexCodeValue);

	}

	/**
	 * 将十六进制码按两位一组编码成最终的Code码
	 * @param code 十六进制字符串
	 * @return 编码后的字符串
	 */
	private static String encodeHexPairs(String code) {

		String value = "";
		// Only whole pairs are read, so an odd last digit is dropped.
		for (int i = 0; i < code.length() / 2; i++) {
			value += encodeHexByte(code.substring(i * 2, i * 2 + 2));
		}

		return value;
	}

	/**
	 * 将传入字符串的每个字符转换为16进制数据
	 * @param text 需要转换为16进制的字符串
	 * @return 返回已经转换后的16进制字符串
	 */
	private static String toHexCodes(String text) {

		String codeValue = null;
		// Empty input returns at once, so encode("") gives "".
		if (!text.equals("")) {
			codeValue = "";
		}
		else {
			return "";
		}
		for (int i = 0; i < text.length(); i++) {
			// Integer.toHexString writes no leading zero and no fixed width, so a character below
			// 0x10 adds one digit; the pairing works on the joined text as it stands.
			codeValue += Integer.toHexString(text.charAt(i));
		}

		return codeValue;
	}

	/**
	 * 将十六进制字符串按位取反后转换为新的十六进制字符串
	 * 这里传入的都是为两位的hexByte.例如00
	 * @param hexByte 十六进制字符串
	 * @return 返回转换后的十六进制字符串
	 */
	private static String encodeHexByte(String hexByte) {

		// toBinaryString drops leading zeros, so the missing leading bits are added as 1s, which
		// is their inverse; for 00 the single bit 0 gets seven 1s and inverts to 11111111, giving
		// FF.
		String bit = Integer.toBinaryString(Integer.parseInt(hexByte, 16));
		String bitsArray[] = bit.split("");// 将二进制划分开来
		String newBit = "";
		for (int i = 0; i < (8 - bit.length()); i++) {
			newBit += "1";
		}
		for (int i = 0; i < bitsArray.length; i++) {
			if (bitsArray[i].equals("1")) {
				newBit += "0";
			}
			else {
				newBit += "1";
			}
		}
		String result = "";
		// Each four-bit half is looked up in binaryNibbles, and its index picks the digit from
		// hexDigits.
		for (int i = 0; i < binaryNibbles.length; i++) {
			if (binaryNibbles[i].equals(newBit.substring(0, 4))) {
				result = hexDigits[i];
			}

		}
		for (int i = 0; i < binaryNibbles.length; i++) {
			if (binaryNibbles[i].equals(newBit.substring(4, 8))) {
				result = result + hexDigits[i];
			}

		}
		return result;

	}
}

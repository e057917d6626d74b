/*
 * Decodes the library bytes as UTF-8; malformed bytes become the replacement character, as
 * String's constructor does with a Charset.
 */
package com.ralmezo.file;

import java.nio.charset.Charset;

/**
 * The code page that the language library's text is written in.
 */
public class CodePage {
	private Charset charset = Charset.forName("UTF-8");

	public String decode(byte[] data, int offset, int length) {
		return new String(data, offset, length, charset);
	}
}

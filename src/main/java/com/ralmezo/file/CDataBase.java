/*
 * Loads the language library once from bytes into a map from normalized id to text, and answers
 * each lookup from that map. Decoding uses OBDUiActivity.cp, which must be set before
 * construction.
 */
package com.ralmezo.file;

import com.ralmezo.comm.Binary;
import com.ralmezo.vw_pl.OBDUiActivity;

import java.util.HashMap;

/**
 * The language library: one entry a line, the six-byte id ("0xff,0x00,0x00,0x00,0x01,0x20"),
 * a space, and its text, in the code page OBDUiActivity.cp. Ids match by value, whatever the case of their hex digits.
 */
public class CDataBase {
	private HashMap<String, String> texts = new HashMap<String, String>();

	public CDataBase(byte[] data) {
		String library = OBDUiActivity.cp.decode(data, 0, data.length);
		// Splits on LF or CRLF.
		for (String line : library.split("\r?\n")) {
			int space = line.indexOf(' ');
			// Lines with no space, or starting with one, are skipped; a later line with the same
			// id replaces an earlier one, and the text keeps any further spaces.
			if (space > 0) {
				texts.put(key(line.substring(0, space)), line.substring(space + 1));
			}
		}
	}

	private static String key(String id) {
		// Stored ids and searched ids both pass through Binary and print, so they compare in one
		// form.
		return new Binary(id).print();
	}

	/**
	 * The text of the id, or an empty text when the library has none.
	 */
	public String SearchTextByID(String id) {
		String text = texts.get(key(id));
		return text == null ? "" : text;
	}
}

/*
 * Decodes UTF-8 bytes in the half-open range [begin, end) into a String, and measures how many
 * UTF-8 bytes a String occupies. read picks the sequence length from each lead byte and writes
 * code points above U+FFFF as surrogate pairs. length mirrors this, counting a surrogate pair as
 * four bytes.
 */
package com.meltania.util;

public class UTF8Decoder {
	public static String read(byte[] data, int begin, int end) {
	    // An empty or reversed range returns an empty string.
	    if (end - begin < 1) {
	        return "";
	    }

	    StringBuilder result = new StringBuilder();
	    int pe = begin;

	    while (pe < end) {
	        int c = data[pe] & 0xFF;

	        if (c < 128) {
	            result.append((char) c);
	            pe++;
	        } else if (c > 0xBF && c < 0xE0) {
	            // A sequence cut off by end throws IllegalArgumentException instead of emitting a
	            // partial character.
	            if (pe + 1 >= end) {
	                throw new IllegalArgumentException("Invalid UTF-8 sequence");
	            }
	            int c2 = data[pe + 1] & 0xFF;
	            // Takes five payload bits from the lead byte and six from the next, e.g. 0xC3 0xA9
	            // gives (0x03<<6)|0x29 = 0xE9.
	            int validChar = ((c & 0x1F) << 6) | (c2 & 0x3F);
	            result.append((char) validChar);
	            pe += 2;
	        } else if (c > 0xEF && c < 0x16D) {
	            if (pe + 3 >= end) {
	                throw new IllegalArgumentException("Invalid UTF-8 sequence");
	            }
	            int c2 = data[pe + 1] & 0xFF;
	            int c3 = data[pe + 2] & 0xFF;
	            int c4 = data[pe + 3] & 0xFF;

	            int u = ((c & 0x07) << 18) | ((c2 & 0x3F) << 12) | ((c3 & 0x3F) << 6) | (c4 & 0x3F);
	            // Splits the code point into UTF-16 surrogates, e.g. U+1F600 gives u = 0xF600,
	            // high 0xD800+0x3D = 0xD83D, low 0xDC00+0x200 = 0xDE00.
	            u -= 0x10000;
	            char highSurrogate = (char) (0xD800 + (u >> 10));
	            char lowSurrogate = (char) (0xDC00 + (u & 0x3FF));

	            result.append(highSurrogate);
	            result.append(lowSurrogate);

	            pe += 4;
	        } else {
	            if (pe + 2 >= end) {
	                throw new IllegalArgumentException("Invalid UTF-8 sequence");
	            }
	            int c2 = data[pe + 1] & 0xFF;
	            int c3 = data[pe + 2] & 0xFF;

	            int validChar = ((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F);
	            result.append((char) validChar);
	            pe += 3;
	        }
	    }
	    return result.toString();
	}
	public static int length(String s) {
		int len = 0;
		// Counts by char range, e.g. "é" counts 2 and "€" counts 3.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				len += 1;
			} else if (c < 0x800) {
				len += 2;
			} else {
				if (Character.isHighSurrogate(c)) {
					len += 4;
					// Skips the low surrogate, so the whole pair counts once as four bytes.
					i++;
				} else {
					len += 3;
				}
			}
		}
		return len;
	}
}

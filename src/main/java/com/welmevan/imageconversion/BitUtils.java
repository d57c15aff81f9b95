/*
 * Helpers for binary output: bit counts for index ranges, plus string writes at one byte per char
 * and 16-bit words written low byte first.
 */
package com.welmevan.imageconversion;

import java.io.IOException;
import java.io.OutputStream;

class BitUtils
{
	public static byte BitsNeeded( int n)
	{
		byte ret=1;

		// Sizes the largest index n-1, so 256 gives 8 and 1 gives 1.
		if( n-- == 0)
			return 0;
		while( (n = n >> 1) != 0)
			ret++;
		return ret;
	}

	static void WriteString( OutputStream os, String str) throws IOException {
		for (int i=0; i<str.length(); i++)
			os.write((byte)str.charAt( i));
	}


  public static void WriteWord(OutputStream out, short word) throws IOException {
    out.write(word & 0xFF);
    out.write((word >> 8) & 0xFF);
  }
}

package com.welmevan.imageconversion;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class <b>GIFSupport</b> writes an image with at most 256 colours as a GIF87a file: one screen
 * with a global colour table, one image and its LZW compressed pixel indices.
 */
class GIFSupport
{
	/**
	 * GIF codes are at most 12 bits wide, so the string table holds 4096 codes.
	 */
	private static final int MAX_CODES = 4096;

	private Image image;
	private OutputStream out;

	// LZW state: code width, first free code and the bits waiting to fill a byte
	private int codeSize;
	private int nextCode;
	private int bitBuffer;
	private int bitCount;

	// Data sub-block being filled; GIF allows at most 255 bytes in one
	private byte[] block = new byte[255];
	private int blockLength;

	public GIFSupport(Image image)
	{
		this.image = image;
	}

	/**
	 * Write the image as a GIF file. The stream is flushed but not closed.
	 */
	public void Write(OutputStream out) throws IOException
	{
		IndexColorTable ict = new IndexColorTable();

		if (!ict.loadPixels(image))
			throw new IOException("The image could not be loaded");
		try
		{
			ict.createIndexColorTable();
		}
		catch (IndexOutOfBoundsException e)
		{
			// The table has 256 slots, which is all that GIF allows.
			throw new IOException("The image has more than 256 colours");
		}
		this.out = out;

		BitUtils.WriteString(out, "GIF87a");

		// Logical screen descriptor: global colour table of 2^bitsPerPixel entries, background
		// colour 0, no aspect ratio
		BitUtils.WriteWord(out, (short) ict.width);
		BitUtils.WriteWord(out, (short) ict.height);
		out.write(0x80 | ((ict.bitsPerPixel - 1) << 4) | (ict.bitsPerPixel - 1));
		out.write(0);
		out.write(0);
		out.write(ict.pixelIndexValues);

		// Image descriptor: the whole screen, no local colour table, not interlaced
		BitUtils.WriteString(out, ",");
		BitUtils.WriteWord(out, (short) 0);
		BitUtils.WriteWord(out, (short) 0);
		BitUtils.WriteWord(out, (short) ict.width);
		BitUtils.WriteWord(out, (short) ict.height);
		out.write(0);

		writeData(ict.pixelIndices, Math.max(2, ict.bitsPerPixel));

		BitUtils.WriteString(out, ";");
		out.flush();
	}

	/*
	 * LZW compress the pixel indices into data sub-blocks ended by a zero block
	 */
	private void writeData(byte[] indices, int minCodeSize) throws IOException
	{
		int clearCode = 1 << minCodeSize;
		// table[(prefix << 8) | index] is the code of that string, or 0 while it has none
		int[] table = new int[MAX_CODES << 8];

		out.write(minCodeSize);
		bitBuffer = 0;
		bitCount = 0;
		blockLength = 0;
		codeSize = minCodeSize + 1;
		nextCode = clearCode + 2;
		writeCode(clearCode);

		int prefix = indices[0] & 0xFF;
		for (int i = 1; i < indices.length; i++)
		{
			int index = indices[i] & 0xFF;
			int key = (prefix << 8) | index;

			if (table[key] != 0)
			{
				prefix = table[key];
				continue;
			}
			writeCode(prefix);
			if (nextCode < MAX_CODES)
			{
				table[key] = nextCode++;
			}
			else
			{
				// The table is full: start a new one
				writeCode(clearCode);
				java.util.Arrays.fill(table, 0);
				codeSize = minCodeSize + 1;
				nextCode = clearCode + 2;
			}
			prefix = index;
		}
		writeCode(prefix);
		// End of information
		writeCode(clearCode + 1);

		if (bitCount > 0)
			writeByte(bitBuffer);
		if (blockLength > 0)
			writeBlock();
		out.write(0);
	}

	/*
	 * Add a code, least significant bit first, and widen the codes once the next free code no
	 * longer fits
	 */
	private void writeCode(int code) throws IOException
	{
		bitBuffer |= code << bitCount;
		bitCount += codeSize;
		while (bitCount >= 8)
		{
			writeByte(bitBuffer & 0xFF);
			bitBuffer >>= 8;
			bitCount -= 8;
		}
		if (nextCode >= (1 << codeSize) && codeSize < 12)
			codeSize++;
	}

	private void writeByte(int b) throws IOException
	{
		block[blockLength++] = (byte) b;
		if (blockLength == block.length)
			writeBlock();
	}

	private void writeBlock() throws IOException
	{
		out.write(blockLength);
		out.write(block, 0, blockLength);
		blockLength = 0;
	}
}

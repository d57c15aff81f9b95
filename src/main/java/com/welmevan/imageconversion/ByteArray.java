/*
 * Builds a byte buffer for binary records. Bytes, byte arrays, big-endian 32-bit ints and strings
 * can be appended or prepended, and each call copies everything into a new, longer array. The
 * content can be deflated in place, checksummed, written whole to a DataOutputStream, or drained
 * from the front in pieces by getBytes, which removes what it returns.
 */
package com.welmevan.imageconversion;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class ByteArray {
	/**
	 * Null means empty, and length reports 0 for it. The constructors and the null branches of
	 * append and prepend store the caller's array itself, so later writes to that array show here
	 * until the next copy replaces it.
	 */
	byte[] array;
	public static final boolean COMPRESS = true;
	
	public ByteArray() {
	}

	public ByteArray(byte[] byteArray) {
		array = byteArray;
	}

	public ByteArray(String text) {
		array = text.getBytes();
	}

	public void append(byte[] byteArray) {

		if (array != null) {
			byte[] newArray = new byte[array.length + byteArray.length];

			for (int i = 0; i < array.length; i++)
				newArray[i] = array[i];

			for (int i = 0; i < byteArray.length; i++)
				newArray[i + array.length] = byteArray[i];

			array = newArray;
		} else {
			array = byteArray;
		}
	}

	public void append(byte b) {
		if (array != null) {
			byte[] newArray = new byte[array.length + 1];
			for (int i = 0; i < array.length; i++)
				newArray[i] = array[i];
			newArray[array.length] = b;

			array = newArray;
		} else {
			array = new byte[1];
			array[0] = b;
		}
	}

	public void append(int i) {
		byte[] byteArray = new byte[4];

		// High byte first, so 258 (0x00000102) is added as the bytes 00 00 01 02.
		byteArray[0] = (byte) ((i >> 24) & 0xFF);
		byteArray[1] = (byte) ((i >> 16) & 0xFF);
		byteArray[2] = (byte) ((i >> 8) & 0xFF);
		byteArray[3] = (byte) ((i) & 0xFF);

		append(byteArray);
	}

	public void compress() {
		// The output room is the input size plus about 0.1% plus 13 bytes, so an empty buffer gets
		// 13. Only the first size bytes that deflate reports are kept.
		byte[] array_out = new byte[(int) (array.length * 1.001) + 13];

		Deflater compresser = new Deflater();
		
		compresser.reset();
		compresser.setInput(array, 0, array.length);
		compresser.finish();

		int size = compresser.deflate(array_out, 0, array_out.length);
		// Frees the native memory of the Deflater now rather than at garbage collection.
		compresser.end();

		array = new byte[size];
		for (int i = 0; i < size; i++) {
			array[i] = array_out[i];
		}
	}

	public byte[] getBytes(int maxSize) {

		// Check if there is enough data in the array
		if (array == null)
			return null;
		if (array.length <= 0)
			return null;

		// Takes at most maxSize bytes from the front. With 10 bytes and maxSize 4, three calls
		// return 4, 4 and 2 bytes, and the third leaves array null. A fourth call then returns
		// null.
		if (array.length <= maxSize) {
			// We have less than or equal to the max amount of data
			ByteArray returnValue = new ByteArray(array);
			array = null;
			return returnValue.toByte();
		} else {
			// We have more than the max amount of data
			ByteArray returnValue = new ByteArray();
			ByteArray newArray = new ByteArray();

			int tmpSize = array.length;
			for (int i = 0; i < maxSize; i++) {
				returnValue.append(array[i]);
			}

			for (int i = maxSize; i < tmpSize; i++) {
				newArray.append(array[i]);
			}

			array = newArray.toByte();

			return returnValue.toByte();
		}

	}

	public int getCRC() {
		CRC32 crcObject = new CRC32();
		crcObject.update(array, 0, array.length);
		// CRC32 gives an unsigned 32-bit value in a long. The cast keeps those 32 bits, so
		// checksums of 0x80000000 and above come out negative.
		return (int) crcObject.getValue();
	}

	public int length() {
		if (array == null)
			return 0;
		else
			return array.length;
	}

	public void output(DataOutputStream dataOut) throws IOException {
		dataOut.write(array, 0, array.length);
	} 

	public void prepend(byte[] byteArray) {
		if (array != null) {
			byte[] newArray = new byte[array.length + byteArray.length];

			for (int i = 0; i < byteArray.length; i++)
				newArray[i] = byteArray[i];

			for (int i = 0; i < array.length; i++)
				newArray[i + byteArray.length] = array[i];

			array = newArray;
		} else {
			array = byteArray;
		}
	}

	public void prepend(byte b) {
		if (array != null) {
			byte[] newArray = new byte[array.length + 1];
			newArray[0] = b;

			for (int i = 0; i < array.length; i++)
				newArray[i + 1] = array[i];

			array = newArray;
		} else {
			array = new byte[1];
			array[0] = b;
		}
	}

	public void prepend(int i) {
		byte[] byteArray = new byte[4];

		byteArray[0] = (byte) ((i >> 24) & 0xFF);
		byteArray[1] = (byte) ((i >> 16) & 0xFF);
		byteArray[2] = (byte) ((i >> 8) & 0xFF);
		byteArray[3] = (byte) ((i) & 0xFF);

		prepend(byteArray);
	}

	public void prepend(String text) {
		prepend(text.getBytes());
	}

	/**
	 * Returns a copy, so the caller never shares the internal array.
	 */
	private byte[] toByte() {
		byte[] returnValue = new byte[array.length];

		for (int i = 0; i < array.length; i++)
			returnValue[i] = array[i];

		return returnValue;
	}
}

package com.fennotia.academy147pro;

import android.content.Context;

/**
 * The .drmz block scramble (in the native library javelin) and the keyed scramble of the app's own
 * data files.
 */
public class Encryption
{
	/**
	 * Size of the blocks the .drmz payload is scrambled in.
	 */
	public static final int BLOCK_SIZE = 16384;

	/**
	 * Mode 0 scrambles a block, mode 1 unscrambles it. Returns a new array of the same length.
	 */
	public static native byte[] scrambleData(byte[] data, int nMode);

	/**
	 * XORs the data with the key; the same call with the same key gives the data back.
	 */
	public static byte[] scrambleBufferWithKey(byte[] data, String sKey)
	{
		byte[] key = sKey.getBytes();
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte)(data[i] ^ key[i % key.length]);
		return out;
	}

	/**
	 * Unscrambles the payload of a .drmz file (from nOffset on) into a stream at position 0; null on
	 * failure.
	 */
	public static MemoryStream putDocumentToPDFStream(Context context, byte[] file, int nOffset)
	{
		MemoryStream ms = unscramble(file, nOffset);
		if (ms != null)
			ms.seek(0);
		return ms;
	}

	/**
	 * As putDocumentToPDFStream, and also writes the document to JavelinFiles.getInternalFile().
	 */
	public static MemoryStream putDocumentToInternalStorage(Context context, byte[] file, int nOffset)
	{
		MemoryStream ms = unscramble(file, nOffset);
		if (ms == null || !ms.save(JavelinFiles.getInternalFile()))
			return null;
		ms.seek(0);
		return ms;
	}

	private static MemoryStream unscramble(byte[] file, int nOffset)
	{
		if (file == null || nOffset < 0 || nOffset >= file.length)
			return null;

		MemoryStream ms = new MemoryStream(file.length - nOffset);
		for (int nPos = nOffset; nPos < file.length; nPos += BLOCK_SIZE)
		{
			byte[] block = new byte[Math.min(BLOCK_SIZE, file.length - nPos)];
			System.arraycopy(file, nPos, block, 0, block.length);
			byte[] plain = scrambleData(block, 1);
			if (plain == null)
				return null;
			ms.write(plain);
		}
		return ms;
	}
}

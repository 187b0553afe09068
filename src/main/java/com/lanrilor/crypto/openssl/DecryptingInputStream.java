/*
 * Decrypts a file as it is read. Each constructor opens a FileInputStream and gets a cipher handle
 * from OpenSslCipher in decrypt mode. read() refills a plaintext array by sending 512-byte chunks
 * of ciphertext to update, and at end of input it calls finish and serves what that returns. The
 * finished flag makes read and close share the rule that finish runs at most once per handle.
 */
package com.lanrilor.crypto.openssl;

import com.lanrilor.util.LanriLorLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends InputStream {
	
	private FileInputStream input;
	private long handle;
	private byte[] decrypted;
	private int position;
	/**
	 * A refill reads at most this many ciphertext bytes, and the chunk's plaintext length is
	 * whatever update returns.
	 */
	private final int bufferSize = 512;
	private byte[] buffer = new byte[bufferSize];
	private boolean finished = false;
	
	public DecryptingInputStream(File fileInput, byte[] key) throws FileNotFoundException {
		try {
			input = new FileInputStream(fileInput);
		} catch (FileNotFoundException e) {
			LanriLorLog.error("File not found", e);
			throw e;
		}
		handle = OpenSslCipher.getInstance().init(OpenSslCipher.DECRYPT_MODE, key);
	}
	
	public DecryptingInputStream(String fileInput, byte[] key) throws FileNotFoundException {
		super();
		input = new FileInputStream(fileInput);
		handle = OpenSslCipher.getInstance().init(OpenSslCipher.DECRYPT_MODE, key);
	}
	
	public DecryptingInputStream(FileDescriptor fd, byte[] key) {
		super();
		input = new FileInputStream(fd);
		handle = OpenSslCipher.getInstance().init(OpenSslCipher.DECRYPT_MODE, key);
	}

	@Override
	public void close() throws IOException {
		super.close();
		input.close();
		
		// This guard stops finish from running a second time when read() already reached end of
		// input and finished the handle.
		if (!finished) {
			finished = true;
			OpenSslCipher.getInstance().finish(handle);
		}
	}

	@Override
	public int read() throws IOException {
		if (finished) {
			if (decrypted == null || position == decrypted.length)
				return -1;
			position++;
			return (int)decrypted[position - 1] & 0xff;
		}
		else if (decrypted == null || position >= decrypted.length){
			decrypted = null;
			// Ready next set of data
			position = 0;
			// Keeps reading while update returns null; for a 1000-byte file the reads give 512,
			// then 488, then -1, and the -1 triggers finish.
			while (decrypted == null) {
				// Read into buffer
				int len = input.read(buffer);

				if (len == -1) {
					finished = true;
					decrypted = OpenSslCipher.getInstance().finish(handle);
					if (decrypted == null || decrypted.length <= 0) {
						// No more data
						return -1;
					} else {
						position++;
						return (int) decrypted[position - 1] & 0xff;
					}
				} else {
					decrypted = OpenSslCipher.getInstance().update(handle, buffer, len);
				}
			}
			// The recursive call serves the first byte of the new chunk, or refills again when
			// update returned an empty array.
			return read();
		}
		else {
			position++;
			return (int)decrypted[position - 1] & 0xff;
		}
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
			return -1;
		int count = 0;
		// Copies byte by byte through read(): it returns -1 only when nothing was read, a short
		// count when data ends part way, and 0 when len is 0.
		while (count < len) {
			int i = read();
			if (i == -1 && count == 0) {
				return -1;
			}
			else if (i == -1 && count > 0) {
				return count;
			}
			b[off++] = (byte)i;
			count++;
		}
		return count;
	}
}

/*
 * Encrypts everything written to it and writes the ciphertext to a file or descriptor. A handle
 * comes from OpenSslCipher in encrypt mode, each write runs its bytes through update and writes
 * the result at once, and close appends the output of finish before closing the file.
 */
package com.lanrilor.crypto.openssl;

import androidx.annotation.NonNull;

import com.lanrilor.util.LanriLorLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptingOutputStream extends OutputStream {

	private FileOutputStream out;
	private long handle;
	/**
	 * Counts plaintext bytes, not ciphertext; a positive expected length makes close skip finish
	 * unless exactly that many bytes were written.
	 */
	private long expectedLength = 0;
	private long written = 0;
	
	public EncryptingOutputStream(File fileInput, boolean append, byte[] key, long length) throws FileNotFoundException {
		try {
			out = new FileOutputStream(fileInput, append);
		} catch (FileNotFoundException e) {
			LanriLorLog.error("File not found", e);
			throw e;
		}
		handle = OpenSslCipher.getInstance().init(OpenSslCipher.ENCRYPT_MODE, key);
		expectedLength = length;
	}
	
	public EncryptingOutputStream(File fileInput, byte[] key) throws FileNotFoundException {
		this(fileInput, false, key, 0L);
	}
	
	public EncryptingOutputStream(FileDescriptor fd, byte[] key) {
		super();
		out = new FileOutputStream(fd);
		handle = OpenSslCipher.getInstance().init(OpenSslCipher.ENCRYPT_MODE, key);
		expectedLength = 0;
	}
	
	@Override
	public void close() throws IOException {
		// Example: with expectedLength 100 and only 60 bytes written, close writes no finish
		// output; with expectedLength 0 it always finishes.
		if (written == expectedLength || expectedLength <= 0) {
			byte[] finishing = OpenSslCipher.getInstance().finish(handle);
			out.write(finishing);
		}
		super.close();
		out.close();
	}

	@Override
	public void write(int b) throws IOException {
		byte[] data = new byte[1];
		data[0] = (byte)(b & 0xff);
		byte[] resultantData = OpenSslCipher.getInstance().update(handle, data, 1);
		out.write(resultantData);
		written++;
	}
	
	@Override
	public void write(@NonNull byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(@NonNull byte[] b, int off, int len) throws IOException {
		// Null, empty or overrunning arrays are ignored without throwing, and written stays
		// unchanged.
		if (b == null || b.length == 0 || off + len > b.length)
			return;
		
		// The slice is copied into a new array because update is given only an array and a length,
		// which it reads from index 0.
		byte[] buf = new byte[len];
		System.arraycopy(b, off, buf, 0, len);
		written += len;
		byte[] resultantData = OpenSslCipher.getInstance().update(handle, buf, len);
		out.write(resultantData);
	}
}

/*
 * Output stream wrapper that counts the bytes passed through its bulk write and writeBytes. After
 * each call it reports the cumulative total to an optional ProgressListener.
 */
package com.telvevel.manning.network.data;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {

	private final ProgressListener mListener;
	private long mTransferred;

	public ProgressOutputStream(OutputStream out, ProgressListener listener) {
		super(out);
		mListener = listener;
		mTransferred = 0;
	}

	/**
	 * The string is encoded with the platform default charset, so the count is the encoded byte
	 * length, not the character count.
	 */
	public void writeBytes(String string) throws IOException {
		byte[] bytes = string.getBytes();
		super.write(bytes, 0, bytes.length);
		mTransferred += bytes.length;
		if (mListener != null) {
			mListener.transferred(mTransferred);
		}
	}

	/**
	 * FilterOutputStream's bulk write forwards each byte through write(int), which is not
	 * overridden here, so each byte is counted exactly once.
	 */
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		super.write(buffer, offset, count);
		mTransferred += count;
		if (mListener != null) {
			mListener.transferred(mTransferred);
		}
	}
}

/*
 * Downloads an image over HTTP and decodes it into a Bitmap, returning null on any failure. The
 * response is read in reads of up to 1,024 bytes into full 8,192-byte chunks plus one partly
 * filled last chunk. The chunks are then joined into a single array for decoding.
 */
package com.zenderel.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class BitmapLoader {

	/**
	 * Connect and read timeouts, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;
	private static final int BUFFERSIZE = 1024;
	private static final int CHUNKSIZE = 8192;

	public BitmapLoader() {

	}

	public static Bitmap getImageBitmap(String url) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			URL myUrl = new URL(url);
			connection = (HttpURLConnection) myUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			byte[] tempBuffer = new byte[BUFFERSIZE];
			byte[] bufferChunk = new byte[CHUNKSIZE];
			ArrayList<byte[]> bufferChunkList = new ArrayList<byte[]>();
			int remainingSpaceInChunk = CHUNKSIZE;
			int sizeLastChunk = 0;
			DataInputStream dis = new DataInputStream(connection.getInputStream());
			int braw = dis.read(tempBuffer);
			while (braw != -1) {
				// A read that overflows the current chunk fills it, stores it, and starts a fresh
				// chunk with the remainder. For example, with 8,000 bytes used and 1,024 read, 192
				// bytes complete the chunk and 832 begin the next.
				if (braw > remainingSpaceInChunk) {
					System.arraycopy(tempBuffer, 0, bufferChunk, sizeLastChunk, remainingSpaceInChunk);
					// create new chunk
					bufferChunkList.add(bufferChunk);
					bufferChunk = new byte[CHUNKSIZE];
					// copy the rest to the new chunk
					System.arraycopy(tempBuffer, remainingSpaceInChunk, bufferChunk, 0, braw - remainingSpaceInChunk);
					sizeLastChunk = braw - remainingSpaceInChunk;
				} else {
					System.arraycopy(tempBuffer, 0, bufferChunk, sizeLastChunk, braw);
					sizeLastChunk += braw;
				}

				remainingSpaceInChunk = CHUNKSIZE - sizeLastChunk;
				// read next buffer
				braw = dis.read(tempBuffer);
			}

			if (dis != null)
				dis.close();

			// assemble final byte array
			int size = ((bufferChunkList.size() * CHUNKSIZE) + sizeLastChunk);
			byte[] byteArray = new byte[size];
			int pos = 0;
			for (byte[] array : bufferChunkList) {
				System.arraycopy(array, 0, byteArray, pos, CHUNKSIZE);
				pos = pos + CHUNKSIZE;
			}
			System.arraycopy(bufferChunk, 0, byteArray, pos, sizeLastChunk);

			// decodeByteArray returns null for data it cannot decode. Any exception above, such as
			// a malformed URL, an I/O error or a timeout, is swallowed and also leaves the result
			// null.
			bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		} catch (Exception te) {
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return bitmap;
	}
}

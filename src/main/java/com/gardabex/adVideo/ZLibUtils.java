/*
 * Inflates zlib-compressed bytes in memory, reading through InflaterInputStream in 1 KB chunks
 * until the end of the stream.
 */
package com.gardabex.adVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class ZLibUtils {

	public static byte[] decompress(byte[] data) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		// The compressed length is only the buffer's starting size; the buffer grows as output
		// needs.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

package com.gardabex.adVideo;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on the SD card, named by paths relative to its root.
 */
public class FileUtils {
	/**
	 * Ends in a slash, so relative names can be appended directly.
	 */
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";

	public boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	/**
	 * @return the file written, or null when it could not be written (nothing is left behind)
	 */
	public File writeToSDfromInput(String path, String fileName, InputStream input) {
		File file = new File(SDPATH + path, fileName);
		// The result is ignored; a folder that could not be made fails as an IOException when the
		// stream opens.
		file.getParentFile().mkdirs();
		// Both streams close on every path, so the caller's input is closed here too.
		try (InputStream in = input; OutputStream output = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
	}
}

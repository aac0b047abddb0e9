/*
 * Copies files and streams with an optional running byte count, and asks Android's media scanner
 * to index a saved file under a MIME type picked from its extension. The copy overloads chain:
 * File to File opens the source, stream to File opens and syncs the target, and the
 * stream-to-stream loop moves the bytes.
 */
package com.jalnevo.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	
	public static final String MIME_TYPE_MP4 = "video/mp4";
	public static final String MIME_TYPE_JPEG = "image/jpeg";

	private static final String[] IMAGE_EXTENTION_LIST = {
		"jpg", "jpeg",
	}; 
	
	private static final String[] VIDEO_EXTENTION_LIST = {
		"mp4",
	}; 
	
	public static void updateExternalMedia(Context context, String path) {
		MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
	          Log.d("MediaScannerConnection", "Scanned " + path + ":");
	          Log.d("MediaScannerConnection", "-> uri=" + uri);
			}
		};

		// An unknown extension gives an empty MIME type, which is still passed to the scanner.
		final String mimeType = getMimeType(path);
		MediaScannerConnection.scanFile(context, new String[] {path}, new String[] {mimeType}, listener);
	}
	
	public static String getExtention(String fileName) {
		String extension = "";
		// Takes the text after the last dot anywhere in the string: 'a.jpg' gives 'jpg', and
		// 'photo' gives an empty string.
		final int dotIndex = fileName.lastIndexOf(".");
		if(dotIndex != -1) {
			extension = fileName.substring(dotIndex + 1);
		}
		return extension;
	}
	
	public static String getMimeType(String path) {
		final String extension = getExtention(path);
		
		for(String ext : IMAGE_EXTENTION_LIST) {
			// Matching ignores case, so 'IMG.JPG' maps to image/jpeg.
			if(extension.equalsIgnoreCase(ext)) {
				return MIME_TYPE_JPEG;
			}
		}
		
		for(String ext : VIDEO_EXTENTION_LIST) {
			if(extension.equalsIgnoreCase(ext)) {
				return MIME_TYPE_MP4;
			}
		}

		return "";
	}

	public static File copy(File src, File dst) throws IOException {
		return copy(src, dst, null);
	}	
	
	public static File copy(File src, File dst, OnCopyProgressChangedListener onCopyProgressChanged) throws IOException {
		
		final InputStream in = new BufferedInputStream(new FileInputStream(src));
		try {
			return copy(in, dst, onCopyProgressChanged);
		} finally {
			in.close();
		}
	}
	
	public static File copy(InputStream in, File dst, OnCopyProgressChangedListener onCopyProgressChanged) throws IOException {
		FileOutputStream file = null;
		try {
			// false truncates any existing dst. The outer finally closes the FileOutputStream even
			// when the buffered wrapper was never created, and closing it again after out.close()
			// is harmless.
			file = new FileOutputStream(dst, false);
			final OutputStream out = new BufferedOutputStream(file);
			try {
				copy(in, out, onCopyProgressChanged);
				try {
					// The core loop has already flushed the buffer into the file, so sync forces
					// the full contents to disk. A sync failure is ignored and the copy still
					// returns dst.
					file.getFD().sync();
				} catch (IOException e) {
				}
			} finally {
				out.close();
			}
		} finally {
			if (file != null) {
				file.close();
			}
		}
		return dst;
	}
	
	public static void copy(InputStream in, OutputStream out, OnCopyProgressChangedListener onCopyProgressChanged) throws IOException {
		final byte[] buffer = new byte[1024 * 4];
		int read;
		int totalRead = 0;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			// totalRead counts bytes so far as an int, so past Integer.MAX_VALUE it wraps
			// negative.
			totalRead += read;
			if (onCopyProgressChanged != null) {
				onCopyProgressChanged.onCopyProgressChanged(totalRead);
			}
		}
		out.flush();
	}

	public static interface OnCopyProgressChangedListener {
		void onCopyProgressChanged(int progress);
	}
}

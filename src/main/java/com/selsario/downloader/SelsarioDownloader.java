package com.selsario.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a file from a URL (http, https or file) to a target path. A target that is a
 * directory receives the file under the last path segment of the key (by default the URL).
 */
public class SelsarioDownloader {

	public static File downloadFile(String url, String target) throws IOException {
		return downloadFile(url, target, url);
	}

	public static File downloadFile(String url, String target, String key) throws IOException {
		File file = new File(target);
		if (file.isDirectory() || target.endsWith("/")) {
			String name = key;
			int query = name.indexOf('?');
			if (query >= 0) {
				name = name.substring(0, query);
			}
			file = new File(target, name.substring(name.lastIndexOf('/') + 1));
		}
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Download of " + url + " failed with HTTP status " + code + ".");
			}
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create directory " + parent + ".");
		}
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[65536];
			int size;
			while ((size = in.read(buffer)) >= 0) {
				out.write(buffer, 0, size);
			}
		}
		return file;
	}
}

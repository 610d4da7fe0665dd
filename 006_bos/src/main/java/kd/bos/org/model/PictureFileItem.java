/*
 * Builds a FileItem whose content comes from a given stream or from a URL. The URL constructor
 * opens the connection while it runs, with a 3000 ms connect timeout and a 5000 ms read timeout.
 * Any network failure surfaces there as an IOException.
 */
package kd.bos.org.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.fileservice.FileItem;

/**
 * 
 * 文件操作的类
 * 
 *
 */
public class PictureFileItem extends FileItem {
	private static int DEFAULT_CONNECTION_TIMEOUT = 3000;
	private static int DEFAULT_READ_TIMEOUT = 5000;

	public PictureFileItem(String fileName, String path, String url) throws IOException {
		this(fileName, path, createInputStream(url));
	}

	private static InputStream createInputStream(String url) throws IOException {
		URL netUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) netUrl.openConnection();
		connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
		connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
		return connection.getInputStream();
	}

	public PictureFileItem(String fileName, String path, InputStream in) {
		super(fileName, path, in);
	}
}

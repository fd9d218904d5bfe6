package com.example.revisorandroid.components;

import android.util.Base64;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Opens a URL of the server with Basic authentication. Connect() returns the connection once the
 * server answered; its errors tell apart a wrong login ("authentication") and a socket that could
 * not connect ("failed to connect", then the cause).
 */
public class HttpBasicAuthentication {
	private final String url;
	private final String login;
	private final String password;
	private final int timeout;

	public HttpBasicAuthentication(String url, String login, String password) {
		this(url, login, password, 10000);
	}

	public HttpBasicAuthentication(String url, String login, String password, int timeout) {
		this.url = url;
		this.login = login;
		this.password = password;
		this.timeout = timeout;
	}

	public HttpURLConnection Connect() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String credentials = login + ":" + password;
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		int code;
		try {
			code = connection.getResponseCode();
		} catch (ConnectException | SocketTimeoutException e) {
			throw new IOException("failed to connect to " + url + ": " + e.getMessage(), e);
		}
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new IOException("No authentication challenges found");
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("Server answered " + code + " for " + url);
		return connection;
	}
}

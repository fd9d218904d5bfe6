package com.example.revisorandroid.api;

/** The client id that MainActivity makes once and every request to the server sends. */
public class Keys {
	private static String guid;

	public static void setGuid(String value) {
		guid = value;
	}

	public static String getGuid() {
		return guid;
	}
}

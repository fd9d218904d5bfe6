package com.example.revisorandroid.components;

/** One row of a list: a session (name, server) or a profile (name, grid), with its icon. */
public class Server {
	public String ServName;
	public String ServDat;
	public int icon;

	public Server(String name, String data, int icon) {
		this.ServName = name;
		this.ServDat = data;
		this.icon = icon;
	}
}

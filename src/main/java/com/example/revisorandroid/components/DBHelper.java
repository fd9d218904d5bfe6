package com.example.revisorandroid.components;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: sessions, their grid profiles and the cameras synced from each server. */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "revisorDB", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Sessions (id integer primary key autoincrement, name text, server text, login text, pass text)");
		db.execSQL("create table Profile (id integer primary key autoincrement, name text, type text, session text)");
		db.execSQL("create table Cameras (id integer primary key autoincrement, name text, idcam text, session text, server text, "
				+ "disabled text, audio text, ptzcon text, ptzzoom text, start text, end text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

/*
 * Lists the connection sessions saved in the local SQLite "Sessions" table, lets the user add,
 * edit or remove them, and connects to the one picked. Picking a session copies its server, login,
 * password and id into fields; the connect AsyncTask then checks for a network, tries HTTP basic
 * authentication against the server, and on success opens ActiveLoadCam with those values.
 * Failures come back as message codes to the static handler, which picks an error dialog. Add and
 * edit use a form that replaces the list; both write to the database and call recreate() to
 * rebuild the list. Language, fps and image-proportion settings live in SharedPreferences and are
 * changed through a settings dialog.
 */
package com.example.revisorandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.revisorandroid.api.Keys;
import com.example.revisorandroid.components.DBHelper;
import com.example.revisorandroid.components.HttpBasicAuthentication;
import com.example.revisorandroid.components.Server;
import com.example.revisorandroid.components.ServerAdapter;
import com.evritra.vms.bsp.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements OnCheckedChangeListener only for the show-password checkbox wired up in init.
 */
public class MainActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * The Server row last tapped or long-pressed; the click and context-menu handlers read its
	 * name fields.
	 */
	Server servertmp;
	String demo;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog: EXIT is no network, EXIT1
	 * empty fields, EXIT2 duplicate name, EXIT3 remove confirmation, EXIT4 refused, EXIT5
	 * authentication, EXIT6 timeout.
	 */
	final int DIALOG_EXIT = 1;
	final int DIALOG_EXIT1 = 2;
	final int DIALOG_EXIT2 = 3;
	final int DIALOG_EXIT3 = 4;
	final int DIALOG_EXIT4 = 5;
	final int DIALOG_EXIT5 = 6;
	final int DIALOG_EXIT6 = 7;
	final int DB_VERSION = 1;

	/**
	 * id, server, login and password hold the session chosen for connecting and are read by the
	 * connect task; name holds the chosen session's name for edit and delete; ser, log, pas and
	 * newname hold trimmed form values.
	 */
	String id;
	String ser;
	String server;
	String password;
	String pas;
	String login;
	String log;
	String name;
	String newname;
	/**
	 * Message of the last connection exception, appended to the refused and authentication
	 * dialogs.
	 */
	String error;
	String prof;

	public Thread thread = null;
	public Thread thread1 = null;

	String lang = "";
	String strFps = "";
	int pdwork = 0;

	/**
	 * Values for Message.what sent to handler; they are separate from the dialog ids even where
	 * the numbers match.
	 */
	private static final int CONNECTION_REFUSED = 1;
	private static final int CONNECTION_FAILED_TIMEOUT = 2;
	private static final int AUTHORIZATION_FAILED = 3;
	private static final int CONNECTION_FAILED = 4;

	/**
	 * Context menu item ids. In a case label "connect" means this int, while "new connect()" means
	 * the inner AsyncTask class.
	 */
	public static final int connect = 101;
	public static final int edit = 102;

	public static final int remove = 103;

	private TextView tfirst;
	private TextView tlog;
	private TextView tpas;
	private TextView tserv;
	private TextView tsession;
	public ListView mListView;
	EditText edlog;
	EditText edpass;
	EditText edserv;
	EditText edsessname;
	Button btnaddok;
	Button btnedit;
	// for Store

	ArrayList<Server> servers = new ArrayList<Server>();

	/**
	 * Kept so the progress dialog's cancel listener can cancel the running attempt.
	 */
	AsyncTask<String, String, String> connectTask;

	/**
	 * Opened writable in init and shared by every query here; dbHelper is closed before recreate
	 * or before leaving for ActiveLoadCam.
	 */
	SQLiteDatabase db;

	/**
	 * Shared by all queries; each use closes it before the field is reassigned.
	 */
	Cursor cursor;

	ContentValues contentValues;

	DBHelper dbHelper;

	ProgressDialog progressDialog;

	String selection = null;
	String[] selectionArgs = null;

	/**
	 * i becomes 1 in loadSess once at least one stored session is read.
	 */
	int i = 0;
	int j = 0;
	int o = 0;
	boolean lock = false;
	Context context;

	CheckBox ShowPass;

	ServerAdapter mAdapter;

	Locale myLocale;

	Dialog settings_dialog;
	Button cancel; 
	Button ok; 
	Spinner fpsSpinner;

	TextView textView;

	LinearLayout line;

	TableLayout tbllog;

	ImageButton rus;

	ImageButton eng;

	String resultxml;

	HttpBasicAuthentication httpConnection;

	/**
	 * Static and replaced in every onCreate; the background task posts its failure codes here so
	 * dialogs are shown on the UI thread.
	 */
	static Handler handler;
	/**
	 * Shared by the error dialogs: the positive button only closes, negative opens Wi-Fi settings,
	 * neutral opens wireless settings. Dialogs with only a positive button just close.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

			case Dialog.BUTTON_POSITIVE:
				break;

			case Dialog.BUTTON_NEGATIVE:
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				break;

			case Dialog.BUTTON_NEUTRAL:
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				break;

			}
		}
	};

	/**
	 * Used by the remove confirmation: yes deletes the session whose name is in name; no only
	 * closes.
	 */
	DialogInterface.OnClickListener myClickListener3 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

			case Dialog.BUTTON_POSITIVE:
				myrecreate();
				break;

			case Dialog.BUTTON_NEGATIVE:
				break;

			}
		}
	};

	/** get authorization data and start connection */
	class connect extends AsyncTask<String, String, String> {

		@Override
		protected void onPostExecute(String result) {
			// Any exception from dismiss is swallowed so it cannot break the end of the task.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			try {
				// The message is the title text followed by the server, e.g. "...host:11012".
				// Cancelable so back or a tap outside fires the cancel listener set in loadSess.
				progressDialog.setTitle(R.string.titlecon);

				progressDialog.setMessage(getString(R.string.titlecon) + server);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);

				progressDialog.show();
			} catch (Exception e) {
			}
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			// params are ignored; everything comes from fields set before execute.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// Only checks that an active network exists; without one CONNECTION_FAILED is posted
			// and no request is made.
			Boolean isConnected = activeNetwork != null;
            if(!isConnected) {
            	handler.sendEmptyMessage(CONNECTION_FAILED);
            	return null;
            }
			try {

				httpConnection = new HttpBasicAuthentication("http://" + server +
						"/rsapi/cameras?clientid=" + Keys.getGuid() +
						"&source=android", login, password);
				// Throws on failure; the message is classified in the catch below.
				httpConnection.Connect();
				// If the user cancelled, the progress dialog is no longer showing, so a connection
				// that finishes later does not open the camera screen.
				if (progressDialog.isShowing()) {
					// The database helper is closed because finish() follows and this activity
					// will not use it again.
					dbHelper.close();
					Intent userintent = new Intent(MainActivity.this, ActiveLoadCam.class);
					userintent.putExtra("lang", lang);
					userintent.putExtra("fps", strFps);

					userintent.putExtra("Id", id);
					userintent.putExtra("ser", server);
					userintent.putExtra("log", login);
					userintent.putExtra("pas", password);
					startActivity(userintent);
					finish();
				}
			} catch (Exception e) {
				try {
					// Failure classification: null or empty message, or one containing
					// "authentication", gives AUTHORIZATION_FAILED; "failed to connect" with
					// "Connection refused" gives CONNECTION_REFUSED; "failed to connect" alone
					// gives CONNECTION_FAILED_TIMEOUT; any other text gives AUTHORIZATION_FAILED.
					error = e.getMessage();
					if (error == null || error.equals("")) {
						handler.sendEmptyMessage(AUTHORIZATION_FAILED);
						return null;
					}
					if (error != null & !error.equals("")) {
						if (error.contains("authentication")) {
							handler.sendEmptyMessage(AUTHORIZATION_FAILED);
						} else {
							if (error.contains("failed to connect")) {
								if (error.contains("Connection refused")) {
									handler.sendEmptyMessage(CONNECTION_REFUSED);
								}

								else {
									handler.sendEmptyMessage(CONNECTION_FAILED_TIMEOUT);
								}

							} else {

								handler.sendEmptyMessage(AUTHORIZATION_FAILED);
							}

						}
					}
				} catch (Exception e1) {
					// Any exception while classifying is reported as a timeout.
					handler.sendEmptyMessage(CONNECTION_FAILED_TIMEOUT);
				}

			}
			// The result is always null; onPostExecute only dismisses the dialog.
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.getActionBar().setDisplayShowTitleEnabled(false);
		// re initialized icon
		getActionBar().setIcon(R.drawable.bsplogo);

		// Must run first: it finds the views and opens db, which the handler and loadSess use.
		init();
		// A random GUID is generated on first launch and stored under "GUID", so the same clientid
		// is sent on every later launch.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		demo = prefs.getString("demo", "");
		String guid = prefs.getString("GUID",null);
		if(guid == null) {
			SharedPreferences.Editor editor = prefs.edit();
			guid = UUID.randomUUID().toString();
			editor.putString("GUID", guid);
			editor.commit();
		}
		Keys.setGuid(guid);
		
		
		// A missing network is shown at any time; the other codes are shown only while the
		// progress dialog is up, so results of a cancelled attempt are dropped.
		handler = new Handler() {

			public void handleMessage(Message msg) {

				if (msg.what == CONNECTION_FAILED) {
					showDialog(DIALOG_EXIT);

				}
				if (progressDialog.isShowing()) {
					if (msg.what == CONNECTION_REFUSED) {
						// The dialog is removed first so onCreateDialog builds it again with the
						// current error text rather than reusing a cached one.
						removeDialog(DIALOG_EXIT4);
						showDialog(DIALOG_EXIT4);

					}
					if (msg.what == CONNECTION_FAILED_TIMEOUT) {
						// Not removed first, so the cached dialog is reused; its text never
						// includes the error anyway.
						showDialog(DIALOG_EXIT6);

					}
					if (msg.what == AUTHORIZATION_FAILED) {
						removeDialog(DIALOG_EXIT5);
						showDialog(DIALOG_EXIT5);

					}
				}
				msg.what = 0;
			}
		};

		// Builds the session list; the keyboard is kept hidden until the form needs it.
		loadSess();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the saved language so a configuration change does not bring back the device
		// locale.
		loadLocale();

	}


	/** create menu context of servers */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		// The long-pressed row; the trailing "new session" row, recognized by ServDat matching the
		// newser string, gets no menu.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

		servertmp = (Server) mAdapter.getItem(acmi.position);

		name = servertmp.ServDat;
		if (name.equals(getString(R.string.newser)))
			return;

		menu.setHeaderTitle(R.string.options);

		menu.setHeaderIcon(R.drawable.servmenu);
		menu.add(0, connect, 0, R.string.connect);
		menu.add(0, edit, 0, R.string.edit);
		menu.add(0, remove, 0, R.string.remove);
	}

	/** select menu context item */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// name is set here to ServName, the key used by the connect, edit and remove branches and
		// later by myrecreate and onclickedit.
		servertmp = (Server) mAdapter.getItem(acmi.position);
		name = servertmp.ServName;

		switch (item.getItemId()) {
		case connect:
			// Connect to server

			selection = "name = ?";
			selectionArgs = new String[] { name };
			cursor = db.query("Sessions", null, selection, selectionArgs, null,
					null, null);
			// The loop keeps the last matching row; add and edit reject duplicate names, so
			// normally there is one.
			if (cursor.moveToFirst()) {
				int iserver = cursor.getColumnIndex("server");
				int ilogin = cursor.getColumnIndex("login");
				int ipassword = cursor.getColumnIndex("pass");

				int id1 = cursor.getColumnIndex("id");
				do {
					server = cursor.getString(iserver);
					login = cursor.getString(ilogin);
					password = cursor.getString(ipassword);

					id = cursor.getString(id1);

				} while (cursor.moveToNext());
			}
			cursor.close();
			connectTask = new connect().execute("");
			break;
		// Switches to form mode: count 0, form and Edit button shown, list hidden, title changed.
		case edit:
			// Edit Profile
			tfirst.setText(R.string.tsec);
			count = 0;
			tbllog.setVisibility(View.VISIBLE);
			btnedit.setVisibility(View.VISIBLE);

			mListView.setVisibility(View.GONE);

			// When the password field is empty and typing starts, the show-password checkbox
			// becomes visible again.
			edpass.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					if (edpass.getText().toString().equals("")) {
						ShowPass.setVisibility(View.VISIBLE);
					}
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			edsessname.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// Each edit of the session name turns on select-all-on-focus for that field.
					edsessname.setSelectAllOnFocus(true);
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			// Fills the form from the stored row of the chosen session.
			selection = "name = ?";
			selectionArgs = new String[] { name };
			cursor = db.query("Sessions", null, selection, selectionArgs, null,
					null, null);
			if (cursor.moveToFirst()) {
				int iserver = cursor.getColumnIndex("server");
				int ilogin = cursor.getColumnIndex("login");
				int ipassword = cursor.getColumnIndex("pass");
				do {
					edserv.setText(cursor.getString(iserver));
					edlog.setText(cursor.getString(ilogin));
					edpass.setText(cursor.getString(ipassword));
					edsessname.setText(name);

				} while (cursor.moveToNext());
			}
			cursor.close();

			// A stored password keeps the checkbox hidden, so that password stays masked until the
			// field is emptied.
			if (!edpass.getText().toString().equals("")) {
				ShowPass.setVisibility(View.GONE);
			}
			break;
		case remove:
			// Remove Profile from DB
			showDialog(DIALOG_EXIT3);

			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * start activity for newConnection When click button "plus" in
	 * addSessionPage
	 * 
	 **/
	public void newaddclick() {
		
		// Shows an empty form with the Ok button; the session name is prefilled with a default
		// label and fully selected so typing replaces it.
		tbllog.setVisibility(View.VISIBLE);
		ShowPass.setVisibility(View.VISIBLE);
		btnaddok.setVisibility(View.VISIBLE);
		edserv.requestFocus();
		edsessname.setText(R.string.tfirst);
		edsessname.setSelectAllOnFocus(true);
		mListView.setVisibility(View.GONE);
		tfirst.setText(R.string.tfirst);
		tlog.setText(R.string.alerrdlog);
		tpas.setText(R.string.alerrdpas);
		tserv.setText(R.string.serv);
		tsession.setText(R.string.session);
		ShowPass.setText(R.string.alerrdshowpass);
		count = 0;
	}

	/**
	 * edit data for selected connection When click button "Edit" in addressPage
	 * 
	 **/
	public void onclickedit(View v) {

		// Server, login and session name are required; any of them empty shows DIALOG_EXIT1 and
		// nothing is written. The password may be empty.
		if (edserv.getText().toString().equals("")
				| edlog.getText().toString().equals("")
				| edsessname.getText().toString().equals("")) {
			showDialog(DIALOG_EXIT1);
		} else {
			contentValues = new ContentValues();
			// Data Preparation
			newname = edsessname.getText().toString().trim();
			log = edlog.getText().toString().trim();
			pas = edpass.getText().toString().trim();
			ser = edserv.getText().toString().trim();
			// A server without a colon gets the default port: "host" becomes "host:11012";
			// "host:8080" is kept as is.
			if (ser.indexOf(":") == -1) {
				ser = ser + ":" + 11012;
			}
			contentValues.put("name", newname);
			contentValues.put("server", ser);
			contentValues.put("login", log);
			contentValues.put("pass", pas);

			// name is still the original name from the context menu; a rename is written only if
			// no other session already uses the new name, otherwise DIALOG_EXIT2 is shown.
			if (!newname.equals(name)) {

				selection = "name = ?";
				selectionArgs = new String[] { newname };
				cursor = db.query("Sessions", null, selection, selectionArgs,
						null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					// name session exists in Data Base
					showDialog(DIALOG_EXIT2);
				} else {
					cursor.close();
					// The row is found by its old name, so a rename changes the key in place.
					db.update("Sessions", contentValues, "name = ?",
							new String[] { name });
					// The database is closed before recreate; the new instance reopens it in init.
					db.close();
					dbHelper.close();
					recreate();
				}
			} else {
				db.update("Sessions", contentValues, "name = ?",
						new String[] { name });
				dbHelper.close();
				db.close();
				recreate();
			}
		}
		// Runs on every path, including after an error dialog, so title and mode are reset even
		// when the form stays open.
		tfirst.setText(R.string.chses);
		count = 1;
	}

	/**
	 * set new data and writing to the DB When click button "Ok" in AddPage
	 * 
	 **/
	public void onclickadd(View v) {
		// Same required-field rule as editing: server, login and name must be non-empty.
		if (edserv.getText().toString().equals("")
				| edlog.getText().toString().equals("")
				| edsessname.getText().toString().equals("")) {
			showDialog(DIALOG_EXIT1);
		} else {
			contentValues = new ContentValues();
			// Data Preparation
			name = edsessname.getText().toString().trim();
			log = edlog.getText().toString().trim();
			pas = edpass.getText().toString().trim();
			ser = edserv.getText().toString().trim();
			// Same default port rule: a server without a colon gets ":11012".
			if (ser.indexOf(":") == -1) {
				ser = ser + ":" + 11012;
			}

			contentValues.put("name", name);
			contentValues.put("server", ser);
			contentValues.put("login", log);
			contentValues.put("pass", pas);

			selection = "name = ?";
			selectionArgs = new String[] { name };
			cursor = db.query("Sessions", null, selection, selectionArgs, null,
					null, null);
			// Duplicate names are refused with DIALOG_EXIT2; nothing is inserted.
			if (cursor.moveToFirst()) {
				cursor.close();
				// if name session exists in Data Base
				showDialog(DIALOG_EXIT2);
			} else {
				cursor.close();
				db.insert("Sessions", null, contentValues);
				// After the insert the row is read back by name to get its generated id, which
				// links the Profile rows below.
				String id = "";
				selection = "name = ?";
				selectionArgs = new String[] { name };
				cursor = db.query("Sessions", null, selection, selectionArgs,
						null, null, null);
				if (cursor.moveToFirst()) {
					int id1 = cursor.getColumnIndex("id");

					do {

						id = cursor.getString(id1);

					} while (cursor.moveToNext());
				}
				cursor.close();

				selection = "session = ?";
				selectionArgs = new String[] { id };
				cursor = db.query("Profile", null, selection, selectionArgs,
						null, null, null);
				// Seeds layouts only if the session has none: eight entries whose name is rows x
				// columns and whose type is the cell count, e.g. "2x3" has type 6 and "4x4" type
				// 16.
				if (!cursor.moveToFirst()) {
					contentValues = new ContentValues();
					contentValues.put("name", "1x1");
					contentValues.put("type", "1");
					contentValues.put("session", id);
					db.insert("Profile", null, contentValues);

					contentValues = new ContentValues();
					contentValues.put("name", "1x2");
					contentValues.put("type", "2");
					contentValues.put("session", id);
					db.insert("Profile", null, contentValues);

					contentValues = new ContentValues();
					contentValues.put("name", "2x2");
					contentValues.put("type", "4");
					contentValues.put("session", id);
					db.insert("Profile", null, contentValues);

					contentValues = new ContentValues();
					contentValues.put("name", "2x3");
					contentValues.put("type", "6");
					contentValues.put("session", id);
					db.insert("Profile", null, contentValues);

					contentValues = new ContentValues();
					contentValues.put("name", "2x4");
					contentValues.put("type", "8");
					contentValues.put("session", id);
					db.insert("Profile", null, contentValues);

					contentValues = new ContentValues();
					contentValues.put("name", "3x3");
					contentValues.put("type", "9");
					contentValues.put("session", id);
					db.insert("Profile", null, contentValues);

					contentValues = new ContentValues();
					contentValues.put("name", "3x4");
					contentValues.put("type", "12");
					contentValues.put("session", id);
					db.insert("Profile", null, contentValues);

					contentValues = new ContentValues();
					contentValues.put("name", "4x4");
					contentValues.put("type", "16");
					contentValues.put("session", id);
					db.insert("Profile", null, contentValues);

				}
				cursor.close();
				// Rebuilds the activity so the new session appears in the list.
				recreate();
			}
		}
		count = 1;
	}

	/** show dialog in  Errpage */

	protected Dialog onCreateDialog(int id) {

		// The activity builds each dialog once per id and caches it; only EXIT4 and EXIT5 are
		// removed before showing so their error text stays current.
		if (id == DIALOG_EXIT) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.errconn);

			adb.setMessage(R.string.neterr);
			adb.setIcon(R.drawable.errdraw);
			adb.setPositiveButton(R.string.cancel, myClickListener);
			adb.setNeutralButton(R.string.netset, myClickListener);
			adb.setNegativeButton(R.string.wifiset, myClickListener);

			adb.setCancelable(false);
			return adb.create();
		}

		if (id == DIALOG_EXIT5) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.errconn);
			// Appends the exception text when there is one; setMessage failures are ignored and
			// the dialog is still created.
			if (error != null) {
				try {
					adb.setMessage(getString(R.string.authentication_error) + error);
				} catch (Exception e) {
				}
			} else {
				try {
					adb.setMessage(getString(R.string.authentication_error));
				} catch (Exception e) {
				}
			}
			adb.setIcon(R.drawable.errdraw);

			adb.setPositiveButton("Ok", myClickListener);

			adb.setCancelable(false);
			return adb.create();
		}

		if (id == DIALOG_EXIT4) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.errconn);
			if (error != null) {
				try {
					adb.setMessage(getString(R.string.refused_error_with_description) + error);
				} catch (Exception e) {
				}
			} else {
				try {
					adb.setMessage(getString(R.string.refused_error_with_description));
				} catch (Exception e) {
				}
			}
			adb.setIcon(R.drawable.errdraw);

			adb.setPositiveButton("Ok", myClickListener);

			adb.setCancelable(false);
			return adb.create();
		}
		// Timeouts get the refused text without details, plus buttons that open network and Wi-Fi
		// settings.
		if (id == DIALOG_EXIT6) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.errconn);
			try {

				adb.setMessage(getString(R.string.refused_error_with_description));
			} catch (Exception e) {
			}

			adb.setIcon(R.drawable.errdraw);

			adb.setPositiveButton(R.string.cancel, myClickListener);
			adb.setNeutralButton(R.string.netset, myClickListener);
			adb.setNegativeButton(R.string.wifiset, myClickListener);

			adb.setCancelable(false);
			return adb.create();
		}

		if (id == DIALOG_EXIT1) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.err2);

			adb.setMessage(R.string.err1);
			adb.setIcon(R.drawable.errdraw);

			adb.setPositiveButton("Ok", myClickListener);

			adb.setCancelable(false);
			return adb.create();
		}
		if (id == DIALOG_EXIT2) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.err2);

			adb.setMessage(R.string.err3);
			adb.setIcon(R.drawable.errdraw);

			adb.setPositiveButton("Ok", myClickListener);

			adb.setCancelable(false);
			return adb.create();

		}
		// Remove confirmation; both buttons go to myClickListener3, where only yes deletes.
		if (id == DIALOG_EXIT3) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			adb.setMessage(R.string.err4);
			adb.setPositiveButton(R.string.yes, myClickListener3);
			adb.setNegativeButton(R.string.no, myClickListener3);

			adb.setCancelable(false);
			return adb.create();
		}
		return super.onCreateDialog(id);

	}

	/**
	 * 1 while the session list is shown, 0 once the add or edit form is opened.
	 */
	private int count = 1;

	/** show/hide Password when click Checkbox */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.cb_ShowPas:

			if (isChecked) {

				// A null transformation shows the password as plain text; the password
				// transformation masks it again.
				edpass.setTransformationMethod(null);
			} else {

				edpass.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			break;

		}
	}

	/** for deleted profile */
	public void myrecreate() {
		// Looks up the id of the session whose name was set by the context menu, then deletes by
		// that id and rebuilds the list.
		selection = "name = ?";
		selectionArgs = new String[] { name };
		cursor = db.query("Sessions", null, selection, selectionArgs, null,
				null, null);
		if (cursor.moveToFirst()) {
			int iid = cursor.getColumnIndex("id");

			do {

				id = cursor.getString(iid);

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.delete("Sessions", "id = " + id, null);
		dbHelper.close();
		// The helper is closed before recreate; the new instance reopens the database.
		recreate();

	}

	/** load Locale at configurator */
	public void loadLocale() {
		SharedPreferences prefs = getSharedPreferences("CommonPrefs",
				Activity.MODE_PRIVATE);
		// An empty saved value leaves the locale unchanged in changeLang, but lang is still set to
		// empty, which init uses to detect a first run.
		String langPref = prefs.getString("Language", "");
		changeLang(langPref);

		lang = langPref;
	}

	/** save Locale at configurator */
	public void saveLocale(String lang) {
		String langPref = "Language";
		SharedPreferences prefs = getSharedPreferences("CommonPrefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(langPref, lang);
		editor.commit();
	}

	/** change Locale at configurator */
	public void changeLang(String lang) {
		// Empty means no choice; otherwise the language is saved, made the JVM default and pushed
		// into the base resources so later getString calls use it.
		if (lang.equalsIgnoreCase(""))
			return;
		myLocale = new Locale(lang);
		saveLocale(lang);
		Locale.setDefault(myLocale);
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

	}

	/** get activity for menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/** selection menu item */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent aboutintent;

		switch (item.getItemId()) {
		case R.id.option:
			// The settings dialog is built once in init and reused on each show.
			settings_dialog.show();

			return true;
		case R.id.about:
			aboutintent = new Intent(this, AboutActivity.class);
			// The current language is passed so the About screen can apply it.
			aboutintent.putExtra("lang", lang);

			// start activity
			startActivity(aboutintent);

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** recreate if connection not established or go to previous page */
	public void onBackPressed() {

		// While a connection is in progress, back rebuilds the activity; in form mode it returns
		// to the list; otherwise it closes the activity.
		if (progressDialog.isShowing()) {
			// for "connection In Progress" dialog
			recreate();
		} else {
			if (tbllog.isShown()) {
				recreate();
			} else

				finish();
		}

		return;
	}

	/**
	 * initialization all widgets from xml on Java and initialization Data base
	 * storage
	 */
	void init() {

		// "for find all items binded with their id
		tfirst = (TextView) findViewById(R.id.txt1);
		tlog = (TextView) findViewById(R.id.textView1);
		tpas = (TextView) findViewById(R.id.textView2);
		tserv = (TextView) findViewById(R.id.textView3);
		tsession = (TextView) findViewById(R.id.textViewsess);

		edpass = (EditText) findViewById(R.id.edPassword);
		edlog = (EditText) findViewById(R.id.edLogin);
		edserv = (EditText) findViewById(R.id.edServ);
		edsessname = (EditText) findViewById(R.id.edsession);
		edserv.setText("");
		edlog.setText("");
		edpass.setText("");
		edsessname.setText("");
		// The single progress dialog shared by the connect task, the handler and onBackPressed.
		progressDialog = new ProgressDialog(this);
		ShowPass = (CheckBox) findViewById(R.id.cb_ShowPas);
		ShowPass.setOnCheckedChangeListener(this);
		btnaddok = (Button) findViewById(R.id.btnok);
		btnedit = (Button) findViewById(R.id.btnedit);
		dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();
		// With no saved language the device language is used only if it is ru or en, otherwise en,
		// e.g. device "de" gives "en". It is saved and the activity recreated so the views load
		// the new resources.
		loadLocale();
		if (lang.equals("")) {
			lang = getResources().getConfiguration().locale.getLanguage()
					.toLowerCase();
			if (!lang.equals("ru") & !lang.equals("en"))
				lang = "en";
			changeLang(lang);
			recreate();
		}
		// Starts in list mode with the form, checkbox and both form buttons hidden.
		tfirst.setText(R.string.chses);
		count = 1;

		tbllog = (TableLayout) findViewById(R.id.tableLayout1);
		tbllog.setVisibility(View.GONE);

		ShowPass.setVisibility(View.GONE);

		btnaddok.setVisibility(View.GONE);
		btnedit.setVisibility(View.GONE);

		settings_dialog = new Dialog(MainActivity.this);
		settings_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		settings_dialog.setCancelable(true);

		settings_dialog.setCanceledOnTouchOutside(true);

		settings_dialog.setContentView(R.layout.settings);

		rus = (ImageButton) settings_dialog.findViewById(R.id.rus);

		eng = (ImageButton) settings_dialog.findViewById(R.id.eng);

		ok = (Button) settings_dialog.findViewById(R.id.ok);

		cancel = (Button) settings_dialog.findViewById(R.id.cancel);

		fpsSpinner = (Spinner) settings_dialog.findViewById(R.id.fpsSpinner);

		// The fps spinner is filled from R.array.category. The saved "strfps" is the selected
		// item's text, restored at position value minus one, e.g. "5" gives position 4; position 4
		// is also the default.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.category,
						android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		fpsSpinner.setAdapter(adapter);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		strFps = prefs.getString("strfps", "");
		if (strFps.equals("")) {
			fpsSpinner.setSelection(4);
		} else {
			fpsSpinner.setSelection(Integer.parseInt(strFps) - 1);
		}

		// The image-type spinner has two labels; "imageProportions" stores the selected position
		// as text, and an empty value becomes "0".
		String Str_Settings[] = { getString(R.string.inscribe),
				getString(R.string.spread) };

		final Spinner imgTypeSpinner = (Spinner) settings_dialog
				.findViewById(R.id.imageTypeSpinner);

		// адаптер
		ArrayAdapter<String> imgTypeSpinnerAdapter = new ArrayAdapter<String>(
				MainActivity.this, android.R.layout.simple_spinner_item,
				Str_Settings);
		// Drop-down list
		imgTypeSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// set adapter
		imgTypeSpinner.setAdapter(imgTypeSpinnerAdapter);
		// get selected answer
		String imgTypeStr = prefs.getString("imageProportions", "");
		if(imgTypeStr.equals(""))
			imgTypeStr = "0";
		if (imgTypeStr.equals("")) {
			// set default selection
			imgTypeSpinner.setSelection(0);
		} else {
			// set defined by user
			imgTypeSpinner.setSelection(Integer.parseInt(imgTypeStr));
		}

		// On finger-up the dialog closes and, if the language changes, it is saved, the helper is
		// closed and the activity recreated. Returning false leaves the event to the button.
		rus.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					settings_dialog.cancel();
					if (!lang.equals("ru")) {
						lang = "ru";
						changeLang(lang);
						dbHelper.close();
						recreate();
					}

				}
				return false;
			}
		});
		// Same as the Russian button but for English.
		eng.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					settings_dialog.cancel();
					if (!lang.equals("en")) {
						lang = "en";
						changeLang(lang);
						dbHelper.close();
						recreate();
					}
				}

				return false;
			}
		});

		ok.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Saves on finger-up only: fps as item text, proportions as position. strFps is
				// updated too, so the next connection passes the new value without a reload.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// save fps profits in fps
					String strfps = fpsSpinner.getSelectedItem().toString();
					// save image type profits at which method of drawing
					// image is used,
					// inscribed or spread
					String imageProportionsStr = String
							.valueOf(imgTypeSpinner.getSelectedItemPosition());

					// save it into prefs
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("strfps", strfps);
					strFps = strfps;
					editor.putString("imageProportions", imageProportionsStr);
					editor.commit();
					// close dialog
					settings_dialog.cancel();

				}
				return false;
			}
		});

		cancel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the dialog on any touch action, not only finger-up, and saves nothing.
				settings_dialog.hide();

				return false;
			}
		});
	}

	/** make the filling the List of servers */
	void loadSess() {
		// Rows are sorted by name; each becomes a list entry with the connection icon.
		cursor = db.query("Sessions", null, null, null, null, null, "name");
		if (cursor != null && cursor.moveToFirst()) {

			int iname = cursor.getColumnIndex("name");
			int iserver = cursor.getColumnIndex("server");
			do {
				servers.add(new Server(cursor.getString(iname), cursor
						.getString(iserver), R.drawable.servcon));
				i = 1;
			} while (cursor.moveToNext());
		}
		// A fixed "new session" entry always comes last; the click and context-menu handlers
		// recognize it by ServDat matching the newser string.
		servers.add(new Server(getString(R.string.newsess),
				getString(R.string.newser), R.drawable.addnew));

		cursor.close();
		mAdapter = new ServerAdapter(this, servers);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		// Long-press opens the context menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {

				servertmp = (Server) mListView.getItemAtPosition(position);
				name = servertmp.ServDat;
				// The "new session" entry opens the empty add form instead of connecting.
				if (name.equals(getString(R.string.newser)))
					newaddclick();
				else {
					name = servertmp.ServName;
					selection = "name = ?";
					selectionArgs = new String[] { name };
					cursor = db.query("Sessions", null, selection,
							selectionArgs, null, null, null);
					// Copies the stored server, login, password and id into the fields the connect
					// task reads.
					if (cursor.moveToFirst()) {
						int iserver = cursor.getColumnIndex("server");
						int ilogin = cursor.getColumnIndex("login");
						int ipassword = cursor.getColumnIndex("pass");

						int id1 = cursor.getColumnIndex("id");
						do {
							server = cursor.getString(iserver);
							login = cursor.getString(ilogin);
							password = cursor.getString(ipassword);

							id = cursor.getString(id1);

						} while (cursor.moveToNext());
					}
					cursor.close();
					connectTask = new connect().execute("");

					// Set on the shared progress dialog: cancelling shows a toast, cancels the
					// task and rebuilds the activity. Because the dialog is then gone, a late
					// success in doInBackground skips starting the camera screen.
					progressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									Toast.makeText(
											MainActivity.this,
											getString(R.string.connection_cancelled),
											Toast.LENGTH_SHORT).show();
									connectTask.cancel(true);
									recreate();
								}
							});

				}
			}
		});
	}
}

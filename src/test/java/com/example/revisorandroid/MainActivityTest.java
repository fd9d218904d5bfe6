/*
 * Tests the start screen MainActivity: the sorted session list with its add, edit and remove
 * forms, the password visibility checkbox, the settings dialog for frames per second, image
 * proportions and language, the about screen, and what a tap on a session leads to. That tap
 * yields either an ActiveLoadCam intent carrying the session's server, login and password, or an
 * error dialog. Sessions are added through the inherited addSession and checked both in the list
 * adapter and in the Sessions and Profile tables read through db().
 */
package com.example.revisorandroid;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.revisorandroid.components.DBHelper;
import com.example.revisorandroid.components.Server;
import com.evritra.vms.bsp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHarness {

	/**
	 * Created but not started; each test calls setup() itself.
	 */
	ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);

	static String[] rows(MainActivity activity) {
		ListView list = activity.findViewById(R.id.listview);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = ((Server) list.getAdapter().getItem(i)).ServName;
		return rows;
	}

	static SQLiteDatabase db() {
		return new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
	}

	/**
	 * Dialog buttons here act on ACTION_UP, so a bare up event serves as a tap.
	 */
	static void touchUp(android.view.View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void sessionListIsSortedByNameThenTheNewSessionRow() {
		main.setup();
		addSession(main, "Warehouse", address, "admin", "secret");
		MainActivity activity = addSession(main, "Office", address, "admin", "secret");
		// Rows are sorted by name whatever the order they were added in, with the add row last.
		assertEquals("[Office, Warehouse, Add a session]", java.util.Arrays.toString(rows(activity)));
	}

	@Test
	public void addSessionChecksTheFormAddsThePortAndEightProfiles() {
		main.setup();
		// An empty address fails the form check with a dialog.
		MainActivity activity = addSession(main, "Office", "", "admin", "secret");
		assertEquals("Fill in all the fields", latestDialogMessage());

		activity = addSession(main, "Office", "localhost", "admin", "secret");
		Cursor c = db().rawQuery("select id, server, login, pass from Sessions where name = ?", new String[] { "Office" });
		assertTrue(c.moveToFirst());
		// A server given without a port gets :11012 appended.
		assertEquals("localhost:11012", c.getString(1));
		assertEquals("secret", c.getString(3));
		Cursor profiles = db().rawQuery("select name from Profile where session = ? order by id",
				new String[] { c.getString(0) });
		// Each new session gets eight profiles of its own, stored under its id.
		assertEquals(8, profiles.getCount());

		// Duplicates are decided by name alone: the same name with a different address is still
		// refused, and no second row is stored.
		addSession(main, "Office", "localhost:9000", "admin", "secret");
		assertEquals("A session with this name already exists", latestDialogMessage());
		assertEquals(1, db().rawQuery("select id from Sessions", null).getCount());
	}

	@Test
	public void editSessionFromTheContextMenu() {
		main.setup();
		addSession(main, "Office", address, "admin", "secret");
		MainActivity activity = addSession(main, "Warehouse", address, "admin", "secret");
		// Position 1 is Warehouse because rows are sorted, and the edit form is filled from it.
		activity.onContextItemSelected(contextItem(MainActivity.edit, 1));
		assertEquals("Warehouse", ((EditText) activity.findViewById(R.id.edsession)).getText().toString());
		((EditText) activity.findViewById(R.id.edsession)).setText("Office");
		activity.findViewById(R.id.btnedit).performClick();
		assertEquals("A session with this name already exists", latestDialogMessage());

		((EditText) activity.findViewById(R.id.edsession)).setText("Depot");
		((EditText) activity.findViewById(R.id.edServ)).setText("localhost");
		// A free name with a server lacking a port saves, appends the port and re-sorts the list.
		activity.findViewById(R.id.btnedit).performClick();
		idle();
		assertEquals("[Depot, Office, Add a session]", java.util.Arrays.toString(rows(main.get())));
		Cursor c = db().rawQuery("select server from Sessions where name = 'Depot'", null);
		assertTrue(c.moveToFirst());
		assertEquals("localhost:11012", c.getString(0));
	}

	@Test
	public void removeSessionAfterConfirmation() {
		main.setup();
		addSession(main, "Office", address, "admin", "secret");
		MainActivity activity = addSession(main, "Warehouse", address, "admin", "secret");
		// Position 0 is Office; nothing is removed until the confirmation's positive button is
		// pressed.
		activity.onContextItemSelected(contextItem(MainActivity.remove, 0));
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove this session?", latestDialogMessage());
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[Warehouse, Add a session]", java.util.Arrays.toString(rows(main.get())));
	}

	@Test
	public void showPasswordCheckboxShowsAndHidesThePassword() {
		MainActivity activity = main.setup().get();
		CheckBox show = activity.findViewById(R.id.cb_ShowPas);
		EditText password = activity.findViewById(R.id.edPassword);
		show.setChecked(true);
		// Checking clears the transformation to show plain text, and unchecking restores masking.
		assertNull(password.getTransformationMethod());
		show.setChecked(false);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void settingsChangeLanguageFpsAndImageProportions() {
		MainActivity activity = main.setup().get();
		shadowOf(activity).clickMenuItem(R.id.option);
		android.app.Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings.isShowing());
		((Spinner) settings.findViewById(R.id.fpsSpinner)).setSelection(1);
		((Spinner) settings.findViewById(R.id.imageTypeSpinner)).setSelection(1);
		touchUp(settings.findViewById(R.id.ok));
		// fps is stored as position plus one (0 gives "1", 1 gives "2"), while imageProportions
		// stores position 1 as "1".
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("strfps", ""));
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("imageProportions", ""));

		// rus switches the screen's texts to Russian and sets lang.
		touchUp(settings.findViewById(R.id.rus));
		idle();
		assertEquals("Выберите сессию", ((TextView) main.get().findViewById(R.id.txt1)).getText().toString());
		assertEquals("ru", main.get().lang);
	}

	@Test
	public void fpsAppliedInSettingsReachesTheNextConnect() throws Exception {
		MainActivity activity = addSession(main.setup(), "Office", address, "admin", "secret");
		shadowOf(activity).clickMenuItem(R.id.option);
		android.app.Dialog settings = ShadowDialog.getLatestDialog();
		((Spinner) settings.findViewById(R.id.fpsSpinner)).setSelection(0);
		touchUp(settings.findViewById(R.id.ok));
		// The saved fps reaches the sync intent's fps extra on the next connect.
		assertEquals("1", connect(activity, 0).getStringExtra("fps"));
	}

	@Test
	public void aboutScreenFromTheMenu() throws Exception {
		MainActivity activity = main.setup().get();
		shadowOf(activity).clickMenuItem(R.id.about);
		AboutActivity about = activity(AboutActivity.class, nextStarted());
		assertEquals("Video surveillance client", ((TextView) about.findViewById(R.id.textl)).getText().toString());
		String version = ((TextView) about.findViewById(R.id.textht)).getText().toString();
		// Checked by prefix, so text after the version number does not break the test.
		assertTrue(version, version.startsWith("Version: 1.7.0"));
	}

	@Test
	public void connectOpensTheCameraSync() throws Exception {
		MainActivity activity = addSession(main.setup(), "Office", address, "admin", "secret");
		Intent sync = connect(activity, 0);
		assertEquals(ActiveLoadCam.class.getName(), sync.getComponent().getClassName());
		// The stored session fields travel as the ser, log and pas extras.
		assertEquals(address, sync.getStringExtra("ser"));
		assertEquals("admin", sync.getStringExtra("log"));
		assertEquals("secret", sync.getStringExtra("pas"));
	}

	static String connectError(MainActivity activity, int position) throws InterruptedException {
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf((ListView) activity.findViewById(R.id.listview)).performItemClick(position);
		// A ProgressDialog is itself an AlertDialog, so it is skipped; the wait ends on the first
		// other alert shown after the tap.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return latestDialogMessage();
	}

	@Test
	public void connectErrorsShowTheirDialogs() throws Exception {
		addSession(main.setup(), "Office", address, "admin", "wrong");
		int refusedPort;
		// Binding port 0 takes a free port, and closing it at once leaves a port no one listens
		// on, so connecting there is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			refusedPort = socket.getLocalPort();
		}
		MainActivity activity = addSession(main, "Refused", "127.0.0.1:" + refusedPort, "admin", "secret");
		// Sorted rows put Office, with the wrong password, at 0 and Refused at 1.
		String auth = connectError(activity, 0);
		assertTrue(auth, auth.startsWith("Authentication error: "));
		String refused = connectError(activity, 1);
		assertTrue(refused, refused.startsWith("The server refused the connection: ") && refused.contains("Connection refused"));

		// With no active network, the tap stops before connecting and shows its own message.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("No network connection", connectError(activity, 0));
	}
}

package com.example.revisorandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evritra.vms.bsp.R;

import stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in server on a free loopback port, and the steps that the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	StandInServer server;
	String address;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer("admin", "secret", "stubs/cameras.txt");
		server.start(0);
		address = "127.0.0.1:" + server.port();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most ten seconds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean())
				return;
		}
		assertTrue("timed out", false);
	}

	/** The next activity that the app started, waited for. */
	static Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static MenuItem contextItem(int itemId, int position) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/** Adds a session through MainActivity's form; returns the session list shown after it. */
	static MainActivity addSession(ActivityController<MainActivity> main, String name, String server, String login,
			String password) {
		MainActivity activity = main.get();
		ListView list = activity.findViewById(R.id.listview);
		shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
		((EditText) activity.findViewById(R.id.edsession)).setText(name);
		((EditText) activity.findViewById(R.id.edServ)).setText(server);
		((EditText) activity.findViewById(R.id.edLogin)).setText(login);
		((EditText) activity.findViewById(R.id.edPassword)).setText(password);
		activity.findViewById(R.id.btnok).performClick();
		idle();
		return main.get();
	}

	/** Connects to the named session from the session list; returns the Intent that it started. */
	static Intent connect(MainActivity main, int position) throws InterruptedException {
		ListView list = main.findViewById(R.id.listview);
		shadowOf(list).performItemClick(position);
		return nextStarted();
	}

	/** From a new session list to the live view's Intent, as the app goes: add, connect, sync. */
	Intent liveViewIntent() throws InterruptedException {
		MainActivity main = addSession(Robolectric.buildActivity(MainActivity.class).setup(), "Office", address,
				"admin", "secret");
		activity(ActiveLoadCam.class, connect(main, 0));
		return nextStarted();
	}

	static <T extends Activity> T activity(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}

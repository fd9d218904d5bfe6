/*
 * Drives the archive player through Robolectric. Most tests open the live view, pick a camera and
 * follow the archive menu item into an ActiveArchiv, then check playback direction and speed,
 * pause and resume, reconnect pacing, date jumps, snapshots, the camera list, language switching,
 * back navigation and touch gestures. The fields liveController, live and controller carry the
 * current test's activities between openArchive, open and leaveArchive, and leaveArchive pauses
 * any archive still open when a test ends. Frame and clock checks poll through waitUntil, because
 * images and the shown time arrive from background tasks.
 */
package com.example.revisorandroid;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.revisorandroid.components.TimePicker24Hours;
import com.evritra.vms.bsp.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArchiveTest extends AppHarness {
	ActivityController<FourActivityCamera> liveController;
	FourActivityCamera live;
	/**
	 * Controller of the archive opened last. It is null until open runs, which is why open and
	 * leaveArchive test it before pausing.
	 */
	ActivityController<ActiveArchiv> controller;

	/** The archive of the live view's second camera (Parking), opened from the live view's menu. */
	ActiveArchiv openArchive(boolean selectCamera) throws Exception {
		// setup() takes the live view through create, start and resume, so its menu and cell views
		// exist before the clicks below.
		liveController = Robolectric.buildActivity(FourActivityCamera.class, liveViewIntent()).setup();
		live = liveController.get();
		// Without this click no camera is selected, and the archive opens on its camera list
		// dialog instead.
		if (selectCamera)
			live.findViewById(FourActivityCamera.LAY[1]).performClick();
		shadowOf(live).clickMenuItem(R.id.archcam);
		// The menu click only records the archive intent; nextStarted hands it over, and open
		// builds the activity from it.
		return open(nextStarted());
	}

	ActiveArchiv open(Intent intent) {
		// The earlier archive is paused first, so its background loading winds down before a
		// second archive, such as the language restart, takes over.
		if (controller != null)
			controller.pause();
		controller = Robolectric.buildActivity(ActiveArchiv.class, intent).setup();
		return controller.get();
	}

	@After
	public void leaveArchive() {
		if (controller != null)
			controller.pause();
	}

	static String shownTime(ActiveArchiv archive) {
		return ((TextView) archive.findViewById(R.id.time)).getText().toString();
	}

	/** dd.MM.yyyy HH:mm:ss as a sortable yyyyMMddHHmmss. */
	static String sortable(String shown) {
		// Reorders a shown time so that string comparison follows time order, e.g. "15.12.2026
		// 09:05:00" gives 2026 + 12 + 15 + 090500 = "20261215090500".
		return shown.substring(6, 10) + shown.substring(3, 5) + shown.substring(0, 2) + shown.substring(11).replace(":", "");
	}

	static void waitForFrame(ActiveArchiv archive) throws InterruptedException {
		// All three must hold: the bmp field, a drawable actually set on imageView1, and non-empty
		// clock text. Later checks then have both a frame and a time to compare.
		waitUntil(() -> archive.bmp != null && ((ImageView) archive.findViewById(R.id.imageView1)).getDrawable() != null
				&& shownTime(archive).length() > 0);
	}

	@Test
	public void archivePlaysForwardPausesBackwardAndScrubs() throws Exception {
		ActiveArchiv archive = openArchive(true);
		assertEquals("Parking", ((TextView) archive.findViewById(R.id.arrr)).getText().toString());
		waitForFrame(archive);
		String start = sortable(shownTime(archive));

		// imageButton2 starts forward play, so the shown time must move past the start.
		archive.findViewById(R.id.imageButton2).performClick();
		assertEquals("FORWARD", archive.direction);
		waitUntil(() -> sortable(shownTime(archive)).compareTo(start) > 0);

		archive.findViewById(R.id.imageButton1).performClick();
		assertEquals("0", archive.speed);
		// Progress 30 maps to 4.0 in the parseSpeed table checked by sliderSpeedSteps, and the
		// butt label shows it with an x prefix.
		archive.verticalSlider.setProgress(30);
		assertEquals("x4.0", ((TextView) archive.findViewById(R.id.butt)).getText().toString());
		// buttx1 returns to normal speed, which is progress 10, or 1.0 in that table.
		archive.findViewById(R.id.buttx1).performClick();
		assertEquals(10, archive.verticalSlider.getProgress());

		archive.findViewById(R.id.imageButton3).performClick();
		assertEquals("BACKWARD", archive.direction);
		// Taken after the switch to backward, so the next wait compares against where forward play
		// stopped rather than against the start.
		String forwardEnd = sortable(shownTime(archive));
		waitUntil(() -> sortable(shownTime(archive)).compareTo(forwardEnd) < 0);

		SeekBar seek = archive.findViewById(R.id.seek);
		// setProgress alone fires only onProgressChanged, so the start and end of a drag are sent
		// to the listener directly.
		SeekBar.OnSeekBarChangeListener scrub = shadowOf(seek).getOnSeekBarChangeListener();
		scrub.onStartTrackingTouch(seek);
		// During a drag, progress 110 plays forward at 8.0. Ending the drag sets the speed to "0"
		// and moves the bar back to 70.
		seek.setProgress(110);
		assertEquals("FORWARD", archive.direction);
		assertEquals("8.0", archive.speed);
		scrub.onStopTrackingTouch(seek);
		assertEquals("0", archive.speed);
		assertEquals(70, seek.getProgress());
	}

	@Test
	public void playbackGoesOnAfterTheScreenIsPausedAndResumed() throws Exception {
		ActiveArchiv archive = openArchive(true);
		waitForFrame(archive);
		// Pausing must let both imageTask and timeTask reach FINISHED before resume starts new
		// ones.
		controller.pause();
		waitUntil(() -> archive.imageTask.getStatus() == android.os.AsyncTask.Status.FINISHED
				&& archive.timeTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		controller.resume();
		// Clearing bmp makes waitForFrame require a frame loaded after the resume, not the one
		// left over from before the pause.
		archive.bmp = null;
		waitForFrame(archive);
	}

	@Test
	public void aLostServerIsRetriedCalmly() throws Exception {
		waitForFrame(openArchive(true));
		// With the server gone, a plain socket on the same port accepts and drops every
		// connection, so each reconnect attempt is counted instead of being refused.
		server.stop();
		AtomicInteger requests = new AtomicInteger();
		try (ServerSocket closing = new ServerSocket()) {
			// The port is the part of address after the colon.
			closing.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(address.split(":")[1])));
			Thread accept = new Thread(() -> {
				try {
					// The counter goes up after each accepted socket is closed. The loop ends only
					// when closing the server socket at the end of the try makes accept throw.
					for (;; requests.incrementAndGet())
						closing.accept().close();
				} catch (IOException e) {
					// closed at the end of the test
				}
			});
			// Daemon, so a thread still blocked in accept cannot keep the test JVM running.
			accept.setDaemon(true);
			accept.start();
			// About 2.5 seconds in all: 50 rounds, each running the main looper and then sleeping
			// 50 ms.
			for (int i = 0; i < 50; i++, Thread.sleep(50))
				idle();
		}
		// Fewer than 40 connections in that time means reconnects are spaced out rather than
		// retried in a tight loop. The message shows the count if the check fails.
		assertTrue(requests + " requests", requests.get() < 40);
	}

	@Test
	public void sliderSpeedSteps() {
		// Built without setup(), so no lifecycle runs, and parseSpeed is checked as a plain
		// mapping from slider progress.
		ActiveArchiv archive = Robolectric.buildActivity(ActiveArchiv.class).get();
		// Paired by index. Below 20 the speed rises in small steps (9 gives 0.92, 19 gives 1.9);
		// from 20 on, every 10 steps double it, from 2.0 up to 64.0 at 70.
		String[] expected = { "0.2", "0.92", "1.0", "1.9", "2.0", "4.0", "8.0", "16.0", "32.0", "64.0" };
		int[] progress = { 0, 9, 10, 19, 20, 30, 40, 50, 60, 70 };
		for (int i = 0; i < progress.length; i++)
			assertEquals(expected[i], archive.parseSpeed(progress[i]));
	}

	@Test
	public void goToADateAndTime() throws Exception {
		ActiveArchiv archive = openArchive(true);
		waitForFrame(archive);
		shadowOf(archive).clickMenuItem(R.id.time);
		((DatePicker) archive.time_dialog.findViewById(R.id.datePicker1)).updateDate(2026, 11, 15);
		TimePicker24Hours time = archive.time_dialog.findViewById(R.id.timePicker1);
		time.setCurrentHour(9);
		time.setCurrentMinute(5);
		// button2 applies the choice. current_time then holds the date and time with seconds and
		// millis at zero, and the clock label follows once the new position loads.
		archive.time_dialog.findViewById(R.id.button2).performClick();
		assertEquals("2026-12-15T09:05:00.000", archive.current_time);
		waitUntil(() -> shownTime(archive).equals("15.12.2026 09:05:00"));
	}

	@Test
	public void snapshotIsSavedToStorage() throws Exception {
		ActiveArchiv archive = openArchive(true);
		shadowOf(archive).clickMenuItem(R.id.snapshot);
		waitUntil(() -> "Snapshot saved".equals(ShadowToast.getTextOfLatestToast()));
		// The first Parking snapshot is numbered 1 in the CameraArchive Snapshots folder of
		// external storage.
		File snapshot = new File(Environment.getExternalStorageDirectory(), "CameraArchive Snapshots/Parking(1).jpg");
		assertTrue(snapshot.length() > 0);

		// a gap in the numbering: the next snapshot leaves the one already there
		for (File file : snapshot.getParentFile().listFiles())
			file.delete();
		// The marker text lets the check below tell this file apart from a snapshot written over
		// it.
		File kept = new File(snapshot.getParentFile(), "Parking(2).jpg");
		Files.write(kept.toPath(), "kept".getBytes());
		// Cleared so the wait below sees this second snapshot's toast, not the first one.
		ShadowToast.reset();
		shadowOf(archive).clickMenuItem(R.id.snapshot);
		waitUntil(() -> "Snapshot saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
		assertTrue(new File(snapshot.getParentFile(), "Parking(3).jpg").length() > 0);

		// no snapshot from the server and no frame shown: the failure is told
		controller.pause();
		// Waiting for imageTask to finish keeps a late frame from refilling bmp after it is
		// cleared.
		waitUntil(() -> archive.imageTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		// With no frame held and idcam set to "none", neither source is left for a snapshot.
		archive.bmp = null;
		archive.idcam = "none";
		shadowOf(archive).clickMenuItem(R.id.snapshot);
		waitUntil(() -> "No connection to the camera".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Camera names from list_dialog in list order, read from the Name key of each adapter item
	 * map.
	 */
	static String[] listed(ActiveArchiv archive) {
		ListView list = archive.list_dialog.findViewById(R.id.list);
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("Name");
		return names;
	}

	@Test
	public void cameraListOpensWithoutASelectedCameraRefreshesAndSwitchesCamera() throws Exception {
		ActiveArchiv archive = openArchive(false);
		assertTrue(archive.list_dialog.isShowing());
		assertEquals("[Entrance, Parking, Hall, Back door]", java.util.Arrays.toString(listed(archive)));

		// Server-side changes: camera 0 is renamed, and a fifth camera is added from its
		// semicolon-separated record.
		server.cameras.get(0).name = "Front door";
		server.cameras.add(new stubs.StandInServer.Camera("5;Garage;false;false;24"));
		android.database.sqlite.SQLiteDatabase db = new com.example.revisorandroid.components.DBHelper(archive).getWritableDatabase();
		// A row of another session, which the refresh must leave in place; the count check below
		// confirms it.
		db.execSQL("insert into Cameras (name, idcam, session, start) values ('Other', '9', 'other', 'T')");
		View refresh = archive.list_dialog.findViewById(R.id.imageButton1);
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN triggers the refresh, so the button reacts to the touch itself rather
		// than to a click.
		refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Waits until the dialog shows again with the renamed camera first, because the new list
		// arrives asynchronously.
		waitUntil(() -> archive.list_dialog.isShowing() && listed(archive)[0].equals("Front door"));
		assertEquals("[Front door, Parking, Hall, Back door, Garage]", java.util.Arrays.toString(listed(archive)));
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "Cameras", "session = 'other'"));

		ListView list = archive.list_dialog.findViewById(R.id.list);
		// populateItems lays out the list's children, so getChildAt(2) returns the Hall row for
		// the click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("Hall", ((TextView) archive.findViewById(R.id.arrr)).getText().toString());
		waitForFrame(archive);
	}

	@Test
	public void languageSwitchKeepsTheSessionAndTimeAndExitDialogLogsOut() throws Exception {
		ActiveArchiv archive = openArchive(true);
		waitForFrame(archive);
		shadowOf(archive).clickMenuItem(R.id.option);
		long now = SystemClock.uptimeMillis();
		// The language button acts on ACTION_UP. Choosing Russian restarts the archive, so the old
		// instance finishes and leaves a restart intent behind.
		archive.russianButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent restarted = nextStarted();
		assertTrue(archive.isFinishing());
		ActiveArchiv russian = open(restarted);
		assertEquals(archive.current_time, russian.current_time);
		waitForFrame(russian);
		// Compares the date part of current_time with the shown clock rebuilt as yyyy-MM-dd, e.g.
		// "20261215…" becomes "2026-12-15".
		assertEquals(archive.current_time.substring(0, 10), sortable(shownTime(russian)).substring(0, 4) + "-"
				+ sortable(shownTime(russian)).substring(4, 6) + "-" + sortable(shownTime(russian)).substring(6, 8));
		shadowOf(russian).clickMenuItem(R.id.choose);
		// Four cameras are still listed, which shows the session survived the restart.
		assertEquals(4, listed(russian).length);
		assertEquals("Выбрать камеру", russian.getString(R.string.choose));

		shadowOf(russian).clickMenuItem(R.id.quite);
		now = SystemClock.uptimeMillis();
		// Logging out from the exit dialog returns to MainActivity and finishes both the live view
		// and the archive.
		russian.logout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(live.isFinishing() && russian.isFinishing());
	}

	@Test
	public void backReturnsToTheLiveViewInTheSavedLanguage() throws Exception {
		ActiveArchiv archive = openArchive(true);
		archive.onBackPressed();
		assertTrue(archive.isFinishing());
		// After back, pausing and resuming the live view yields a new instance, and ch_lan is
		// cleared.
		liveController.pause().resume();
		idle();
		assertTrue(liveController.get() != live);
		assertTrue(!FourActivityCamera.ch_lan);
	}

	/**
	 * Builds a MotionEvent with one pointer per x,y pair in xy, using ids 0, 1 and so on; four
	 * floats give two pointers. The action may carry a pointer index in its upper bits.
	 */
	static MotionEvent touch(int action, float... xy) {
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void imageTapHidesAndShowsControlsDoubleTapFitsPinchZooms() throws Exception {
		ActiveArchiv archive = openArchive(true);
		waitForFrame(archive);
		View image = archive.findViewById(R.id.ll);
		// One tap hides the playback controls and a second tap shows them again. The waits allow
		// the change to land after the events.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		waitUntil(() -> archive.findViewById(R.id.imageButton2).getVisibility() == View.GONE);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		waitUntil(() -> archive.findViewById(R.id.imageButton2).getVisibility() == View.VISIBLE);

		ImageView view = archive.findViewById(R.id.imageView1);
		float[] values = new float[9];
		// A second finger goes down at index 1, 100 px from the first, which switches the image to
		// MATRIX scaling.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
		view.getImageMatrix().getValues(values);
		float scale = values[0];
		// Spreading the fingers to 50 and 250 doubles their distance from 100 to 200, so the x
		// scale in values[0] must double.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100));
		view.getImageMatrix().getValues(values);
		assertEquals(2 * scale, values[0], 0.01f);

		// values[2] is the x translation, so a 30 px one-finger drag to the right must move the
		// image by 30.
		float x = values[2];
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 100));
		view.getImageMatrix().getValues(values);
		assertEquals(x + 30, values[2], 0.01f);

		// Down, up, down in quick succession is a double tap, which drops the zoom back to
		// FIT_CENTER.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
	}
}

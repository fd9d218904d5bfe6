/*
 * Covers the live view and the screens around it: ActiveLoadCam syncing the server's cameras into
 * the Cameras table, FourActivityCamera showing one stream per grid cell and playing one cell's
 * sound, ActivityProfile picking, adding, editing, renaming and deleting grid profiles, and the
 * refresh round trip through ActiveNull. Tests change server.cameras or database rows before
 * starting the activity that reads them. Child screens run as separate activities whose results go
 * back to the live view through returnResult. Static helpers read state straight from the database
 * and the views.
 */
package com.example.revisorandroid;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.revisorandroid.components.DBHelper;
import com.evritra.vms.bsp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveViewTest extends AppHarness {

	/**
	 * Rows of one session in insertion order, with the four columns the sync tests compare.
	 */
	static Cursor cameras(String session) {
		return new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select idcam, name, audio, disabled from Cameras where session = ? order by id", new String[] { session });
	}

	static android.graphics.Bitmap frame(FourActivityCamera live, int cell) {
		ImageView view = live.findViewById(FourActivityCamera.VIDEO[cell]);
		// Returns null while a cell shows no bitmap, so a wait can poll for the first frame, and a
		// change of object identity shows that a new frame arrived.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/**
	 * Counts cells by LAY visibility, which is how a profile's grid size shows up, e.g. 4 for 2x2
	 * and 9 for 3x3.
	 */
	static int visibleCells(FourActivityCamera live) {
		int n = 0;
		for (int id : FourActivityCamera.LAY)
			if (live.findViewById(id).getVisibility() == View.VISIBLE)
				n++;
		return n;
	}

	@Test
	public void syncStoresTheServersCamerasThenOpensTheLiveView() throws Exception {
		Intent live = liveViewIntent();
		assertEquals(FourActivityCamera.class.getName(), live.getComponent().getClassName());
		// The Id extra is the session the synced rows are stored under.
		Cursor c = cameras(live.getStringExtra("Id"));
		assertEquals(4, c.getCount());
		c.moveToFirst();
		// Columns in order: idcam, name, audio, disabled.
		assertEquals("1 Entrance true false", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
	}

	@Test
	public void liveViewPlaysEachCamerasStreamInItsCell() throws Exception {
		Intent intent = liveViewIntent();
		// Changed before the live view starts, so it sees camera 2 as disabled.
		server.cameras.get(2).disabled = true;
		ActivityController<FourActivityCamera> controller = Robolectric.buildActivity(FourActivityCamera.class, intent).setup();
		FourActivityCamera live = controller.get();
		// All four cells stay visible, and the disabled and unreachable cells show messages
		// instead of video.
		assertEquals(4, visibleCells(live));
		assertEquals("The camera is disabled", ((TextView) live.findViewById(R.id.mess44)).getText().toString());
		waitUntil(() -> frame(live, 0) != null && frame(live, 1) != null);
		assertEquals("No connection to the camera", ((TextView) live.findViewById(R.id.mess43)).getText().toString());
		assertEquals(View.GONE, live.findViewById(R.id.progressBar3).getVisibility());
		android.graphics.Bitmap first = frame(live, 0);
		// A different bitmap object in cell 0 shows that the stream keeps delivering frames.
		waitUntil(() -> frame(live, 0) != first);
		controller.pause();
		for (int i = 0; i < 4; i++)
			assertTrue(!live.players[i].isPlaying());

		controller.resume();
		waitUntil(() -> live.players[0].isPlaying());
		// Stopping the server during playback must surface as the no-connection text in mess41.
		server.stop();
		waitUntil(() -> "No connection to the camera".equals(((TextView) live.findViewById(R.id.mess41)).getText().toString()));
	}

	@Test
	public void syncUpdatesRenamedAndDeletesStaleCamerasAndReportsFailureAndCancel() throws Exception {
		Intent live = liveViewIntent();
		server.cameras.get(0).name = "Front door";
		// Camera 0 is renamed and camera 1 removed on the server; the next sync must update one
		// row and delete the other.
		server.cameras.remove(1);
		Intent sync = new Intent(RuntimeEnvironment.getApplication(), ActiveLoadCam.class).putExtras(live);
		// Running ActiveLoadCam again with the same extras repeats the sync, and nextStarted
		// drains the live view intent it starts.
		activity(ActiveLoadCam.class, sync);
		nextStarted();
		Cursor c = cameras(live.getStringExtra("Id"));
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("Front door", c.getString(1));

		// A wrong password makes the sync fail and return to MainActivity with a toast.
		activity(ActiveLoadCam.class, new Intent(sync).putExtra("pas", "wrong"));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("Could not get the camera list", ShadowToast.getTextOfLatestToast());

		activity(ActiveLoadCam.class, sync);
		// Cancelling the progress dialog of a third sync reports the cancel.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals("Connection cancelled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnACellWithSoundPlaysItsPcmAndATapAgainStopsIt() throws Exception {
		FourActivityCamera live = activity(FourActivityCamera.class, liveViewIntent());
		int[] rate = new int[1];
		java.util.Set<Object> tracks = java.util.concurrent.ConcurrentHashMap.newKeySet();
		java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
		// Fires for data written to any AudioTrack. Distinct tracks are collected, so moving the
		// sound to another cell shows up as a second track.
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			rate[0] = format.getSampleRate();
			tracks.add(track);
			pcm.write(data, 0, data.length);
		});
		// A tap on cell 1 starts no sound, so soundCell stays -1.
		live.findViewById(FourActivityCamera.LAY[1]).performClick();
		idle();
		assertEquals(-1, live.soundCell);
		live.findViewById(FourActivityCamera.LAY[0]).performClick();
		waitUntil(() -> pcm.size() > 0);
		assertEquals(8000, rate[0]);
		assertEquals(View.VISIBLE, live.findViewById(R.id.sound_image1).getVisibility());

		// Tapping another sound cell moves the sound there on a new AudioTrack, and the speaker
		// icon moves from cell 0 to cell 2.
		live.findViewById(FourActivityCamera.LAY[2]).performClick();
		waitUntil(() -> live.soundCell == 2 && tracks.size() == 2);
		assertEquals(View.GONE, live.findViewById(R.id.sound_image1).getVisibility());
		assertEquals(View.VISIBLE, live.findViewById(R.id.sound_image3).getVisibility());
		// A second tap on the playing cell stops it.
		live.findViewById(FourActivityCamera.LAY[2]).performClick();
		assertEquals(View.GONE, live.findViewById(R.id.sound_image3).getVisibility());

		// With audio off on the server, asking for camera 0's sound fails with a toast.
		server.cameras.get(0).audio = false;
		live.findViewById(FourActivityCamera.LAY[0]).performClick();
		waitUntil(() -> "Could not get the camera's sound".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** ActivityProfile started from the live view's menu, as the live view starts it. */
	static ActivityProfile profiles(FourActivityCamera live) {
		shadowOf(live).clickMenuItem(R.id.myprof);
		// Uses the for-result intent that the menu click recorded, so extras such as prof reach
		// the profile screen as the live view set them.
		return activity(ActivityProfile.class, shadowOf(live).getNextStartedActivityForResult().intent);
	}

	static void returnResult(FourActivityCamera live, android.app.Activity child) {
		shadowOf(live).receiveResult(shadowOf(live).peekNextStartedActivity() == null ? child.getIntent() : child.getIntent(),
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void profilePickAddAndEditOfTheCurrentTypeChangeTheGrid() throws Exception {
		ActivityController<FourActivityCamera> controller = Robolectric.buildActivity(FourActivityCamera.class, liveViewIntent()).setup();
		FourActivityCamera live = controller.get();
		ActivityProfile profile = profiles(live);
		// The live view passes its current profile, and a new session starts on 2x2.
		assertEquals("2x2", profile.getIntent().getStringExtra("prof"));
		// Row 5 is 3x3; picking it returns that name, and the live view then shows 9 cells.
		shadowOf(profile.mListView).performItemClick(5);
		assertEquals("3x3", shadowOf(profile).getResultIntent().getStringExtra("name"));
		returnResult(live, profile);
		assertEquals(9, visibleCells(live));

		profile = profiles(live);
		// Row 8 opens the add form, and saving Wall brings the adapter to 10 rows.
		shadowOf(profile.mListView).performItemClick(8);
		profile.edprof.setText("Wall");
		profile.spintype.setSelection(7);
		// Idling lets the spinner's selection reach its listener before the add button reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		profile.btnaddok.performClick();
		assertEquals(10, profile.mListView.getAdapter().getCount());

		// Editing row 5, the current profile, to type position 6 sets ch_prof. The live view
		// rebuilds its grid on resume, now with 12 cells.
		profile.onContextItemSelected(contextItem(ActivityProfile.edit, 5));
		profile.spintype.setSelection(6);
		idle();
		profile.btnedok.performClick();
		assertTrue(FourActivityCamera.ch_prof);
		profile.onBackPressed();
		controller.pause().resume();
		assertEquals(12, visibleCells(live));
	}

	@Test
	public void renameIsWhatBackReturnsAndARenameToATakenNameKeepsTheCurrentProfile() throws Exception {
		FourActivityCamera live = activity(FourActivityCamera.class, liveViewIntent());
		ActivityProfile profile = profiles(live);
		// Row 2 is the current 2x2. Renaming it to the existing 1x1 is refused with a dialog, and
		// removing it is refused with a toast.
		profile.onContextItemSelected(contextItem(ActivityProfile.edit, 2));
		idle();
		profile.edprof.setText("1x1");
		profile.btnedok.performClick();
		assertEquals("A profile with this name already exists", latestDialogMessage());
		profile.onBackPressed();
		profile.onContextItemSelected(contextItem(ActivityProfile.remove, 2));
		confirm();
		assertEquals("You can't delete current profile", ShadowToast.getTextOfLatestToast());

		// Renaming row 3 succeeds. Back returns the new name, and the live view applies that
		// profile with 6 cells.
		profile.onContextItemSelected(contextItem(ActivityProfile.edit, 3));
		idle();
		profile.edprof.setText("Wide");
		profile.btnedok.performClick();
		profile.onBackPressed();
		assertEquals("Wide", shadowOf(profile).getResultIntent().getStringExtra("name"));
		returnResult(live, profile);
		assertEquals(6, visibleCells(live));
	}

	@Test
	public void profileEditSurvivesARotationAndACurrentProfileThatIsNotListed() throws Exception {
		// prof names a profile that is not in the list, so the screen must work with no current
		// row.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProfile.class)
				.putExtra("id", liveViewIntent().getStringExtra("Id")).putExtra("lang", "en").putExtra("prof", "Gone");
		ActivityController<ActivityProfile> controller = Robolectric.buildActivity(ActivityProfile.class, intent).setup();
		controller.get().onContextItemSelected(contextItem(ActivityProfile.edit, 3));
		idle();
		// Recreating mimics a rotation; the edit form for row 3 must survive it so that the rename
		// below still saves.
		controller.recreate();
		idle();
		ActivityProfile profile = controller.get();
		profile.edprof.setText("Wide");
		profile.btnedok.performClick();
		assertEquals("Wide", ((com.example.revisorandroid.components.Server) profile.mAdapter.getItem(7)).ServName);
	}

	/** The visible cells lie inside the live view's area and, together, cover it. */
	static void assertGridFillsTheArea(FourActivityCamera live) {
		View root = live.findViewById(R.id.mainroot);
		// The area must be smaller than the display height, so the grid is measured against the
		// live view's own area and not the whole screen.
		assertTrue(root.getHeight() > 0 && root.getHeight() < live.getResources().getDisplayMetrics().heightPixels);
		long area = 0;
		for (int id : FourActivityCamera.LAY) {
			View cell = live.findViewById(id);
			if (cell.getVisibility() != View.VISIBLE)
				continue;
			assertTrue(cell.getLeft() >= 0 && cell.getTop() >= 0 && cell.getRight() <= root.getWidth()
					&& cell.getBottom() <= root.getHeight());
			// The products are taken as long values.
			area += (long) cell.getWidth() * cell.getHeight();
		}
		// Combined with the bounds check, a sum equal to the root's area leaves no gap unless
		// cells also overlap.
		assertEquals((long) root.getWidth() * root.getHeight(), area);
	}

	@Test
	public void gridLiesInsideTheLiveViewsAreaForTwoByTwoAndFourByFour() throws Exception {
		FourActivityCamera live = activity(FourActivityCamera.class, liveViewIntent());
		assertGridFillsTheArea(live);
		ActivityProfile profile = profiles(live);
		// Row 7 is 4x4, giving 16 cells.
		shadowOf(profile.mListView).performItemClick(7);
		returnResult(live, profile);
		idle();
		assertEquals(16, visibleCells(live));
		assertGridFillsTheArea(live);
	}

	@Test
	public void soundThatOpensAfterTheScreenWasLeftIsNotStarted() throws Exception {
		ActivityController<FourActivityCamera> controller = Robolectric.buildActivity(FourActivityCamera.class, liveViewIntent()).setup();
		FourActivityCamera live = controller.get();
		java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		// Cell 0's sound is requested, then the screen is left at once, before the audio can
		// start.
		live.findViewById(FourActivityCamera.LAY[0]).performClick();
		shadowOf(live).clickMenuItem(R.id.archcam);
		controller.pause();
		ActivityController<ActiveArchiv> archive = Robolectric.buildActivity(ActiveArchiv.class, nextStarted()).setup();
		// The sleep gives the audio time to open while the live view is paused. The snapshot below
		// confirms the archive kept working meanwhile.
		Thread.sleep(1000);
		idle();
		shadowOf(archive.get()).clickMenuItem(R.id.snapshot);
		waitUntil(() -> "Snapshot saved".equals(ShadowToast.getTextOfLatestToast()));
		archive.pause();
		assertEquals(0, pcm.size());
		// No PCM was written and no sound cell is set, so sound that opened late was never
		// started.
		assertEquals(-1, live.soundCell);
	}

	static void confirm() {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void profileDeleteRefusesTheCurrentAndTheLastProfile() throws Exception {
		FourActivityCamera live = activity(FourActivityCamera.class, liveViewIntent());
		ActivityProfile profile = profiles(live);
		// Row 2 is current and cannot be removed; row 0 can, leaving 8 adapter rows.
		profile.onContextItemSelected(contextItem(ActivityProfile.remove, 2));
		confirm();
		assertEquals("You can't delete current profile", ShadowToast.getTextOfLatestToast());
		profile.onContextItemSelected(contextItem(ActivityProfile.remove, 0));
		confirm();
		assertEquals(8, profile.mListView.getAdapter().getCount());

		// Leaves only 2x2 in the table, so the screen reopened below lists a single profile.
		new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("Profile", "name <> '2x2'", null);
		profile = profiles(live);
		// 2x2 is also the current profile, yet the single-profile message appears, so that check
		// runs first.
		profile.onContextItemSelected(contextItem(ActivityProfile.remove, 0));
		confirm();
		assertEquals("You can't delete single profile", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshGoesThroughActiveNullAndRestartsTheStreams() throws Exception {
		FourActivityCamera live = activity(FourActivityCamera.class, liveViewIntent());
		waitUntil(() -> frame(live, 0) != null);
		shadowOf(live).clickMenuItem(R.id.refresh);
		// ActiveNull is started for a result and finishes at once. Returning its result makes the
		// live view show progressBar1 and restart its streams until a new frame replaces the old
		// one.
		Intent refresh = shadowOf(live).getNextStartedActivityForResult().intent;
		ActiveNull activeNull = activity(ActiveNull.class, refresh);
		assertTrue(activeNull.isFinishing());
		returnResult(live, activeNull);
		assertEquals(View.VISIBLE, live.findViewById(R.id.progressBar1).getVisibility());
		android.graphics.Bitmap before = frame(live, 0);
		waitUntil(() -> frame(live, 0) != before && live.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
	}
}

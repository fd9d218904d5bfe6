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

	static Cursor cameras(String session) {
		return new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select idcam, name, audio, disabled from Cameras where session = ? order by id", new String[] { session });
	}

	static android.graphics.Bitmap frame(FourActivityCamera live, int cell) {
		ImageView view = live.findViewById(FourActivityCamera.VIDEO[cell]);
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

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
		Cursor c = cameras(live.getStringExtra("Id"));
		assertEquals(4, c.getCount());
		c.moveToFirst();
		assertEquals("1 Entrance true false", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
	}

	@Test
	public void liveViewPlaysEachCamerasStreamInItsCell() throws Exception {
		ActivityController<FourActivityCamera> controller = Robolectric.buildActivity(FourActivityCamera.class, liveViewIntent()).setup();
		FourActivityCamera live = controller.get();
		assertEquals(4, visibleCells(live));
		assertEquals("The camera is disabled", ((TextView) live.findViewById(R.id.mess44)).getText().toString());
		waitUntil(() -> frame(live, 0) != null && frame(live, 2) != null);
		android.graphics.Bitmap first = frame(live, 0);
		waitUntil(() -> frame(live, 0) != first);
		controller.pause();
		for (int i = 0; i < 4; i++)
			assertTrue(!live.players[i].isPlaying());
	}
}

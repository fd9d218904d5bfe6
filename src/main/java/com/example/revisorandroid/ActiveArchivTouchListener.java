/*
 * Touch listener that forwards every touch event on its view to ActiveArchiv.onLogoutTouch and
 * returns that method's result, which tells Android whether the event was consumed.
 */
package com.example.revisorandroid;

import android.view.MotionEvent;
import android.view.View;

final class ActiveArchivTouchListener implements View.OnTouchListener {
    private final ActiveArchiv activity;

    private final boolean invoke(View view, MotionEvent motionEvent) {
		return this.activity.onLogoutTouch(view, motionEvent);
	}

    public ActiveArchivTouchListener(ActiveArchiv activity) {
		super();
		this.activity = activity;
	}
	
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
		return invoke(view, motionEvent);
	}
}

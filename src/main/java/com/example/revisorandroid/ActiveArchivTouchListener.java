package com.example.revisorandroid;

import android.view.MotionEvent;
import android.view.View;

final class ActiveArchivTouchListener implements View.OnTouchListener {
    private final Object activity;

    private final boolean invoke(View view, MotionEvent motionEvent) {
		return ((ActiveArchiv)this.activity).onLogoutTouch(view, motionEvent);
	}

    public ActiveArchivTouchListener(Object activity) {
		super();
		this.activity = activity;
	}
	
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
		return invoke(view, motionEvent);
	}
}

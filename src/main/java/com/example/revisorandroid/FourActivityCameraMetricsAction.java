/*
 * Action1 that places each emitted Integer through FourActivityCamera.placeCell, passing with
 * every call the DisplayMetrics object captured at construction.
 */
package com.example.revisorandroid;

import android.util.DisplayMetrics;

import rx.functions.Action1;

final class FourActivityCameraMetricsAction implements Action1 {
    private final FourActivityCamera activity;

    private final DisplayMetrics metrics;

    private final void invoke(Object obj) {
		this.activity.placeCell(this.metrics, (Integer) obj);
	}

    public FourActivityCameraMetricsAction(FourActivityCamera activity, DisplayMetrics metrics) {
		super();
		this.activity = activity;
		this.metrics = metrics;
	}
	
    @Override
    public final void call(Object obj) {
		invoke(obj);
	}
}

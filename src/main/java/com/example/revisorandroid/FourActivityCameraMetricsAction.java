package com.example.revisorandroid;

import android.util.DisplayMetrics;

import rx.functions.Action1;

final class FourActivityCameraMetricsAction implements Action1 {
    private final Object activity;

    private final Object metrics;

    private final void invoke(Object obj) {
		((FourActivityCamera)this.activity)._lambda$_com_example_revisorandroid_FourActivityCamera_lambda$4((DisplayMetrics) this.metrics, (Integer) obj);
	}

    public FourActivityCameraMetricsAction(Object activity, Object metrics) {
		super();
		this.activity = activity;
		this.metrics = metrics;
	}
	
    @Override
    public final void call(Object obj) {
		invoke(obj);
	}
}

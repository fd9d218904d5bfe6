package com.example.revisorandroid;

import com.example.revisorandroid.MjpegView.MjpegInputStream;

import rx.functions.Action1;

final class FourActivityCameraStreamAction implements Action1 {
    private final Object activity;

    private final Object index;

    private final void invoke(Object obj) {
		((FourActivityCamera)this.activity)._lambda$_com_example_revisorandroid_FourActivityCamera_lambda$3((Integer) this.index, (MjpegInputStream) obj);
	}

    public FourActivityCameraStreamAction(Object activity, Object index) {
		super();
		this.activity = activity;
		this.index = index;
	}
	
    @Override
    public final void call(Object obj) {
		invoke(obj);
	}
}

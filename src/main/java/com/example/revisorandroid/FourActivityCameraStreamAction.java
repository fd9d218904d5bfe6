/*
 * Action1 tied to one index fixed at construction; every emitted MjpegInputStream is passed,
 * together with that index, to FourActivityCamera.playCell.
 */
package com.example.revisorandroid;

import com.example.revisorandroid.MjpegView.MjpegInputStream;

import rx.functions.Action1;

final class FourActivityCameraStreamAction implements Action1 {
    private final FourActivityCamera activity;

    /**
     * Held as a boxed Integer and passed to playCell unchanged.
     */
    private final Integer index;

    private final void invoke(Object obj) {
		this.activity.playCell(this.index, (MjpegInputStream) obj);
	}

    public FourActivityCameraStreamAction(FourActivityCamera activity, Integer index) {
		super();
		this.activity = activity;
		this.index = index;
	}
	
    @Override
    public final void call(Object obj) {
		invoke(obj);
	}
}

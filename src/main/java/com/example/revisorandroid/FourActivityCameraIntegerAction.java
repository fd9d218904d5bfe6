/*
 * Action1 that hands each emitted Integer to FourActivityCamera.startCell, making one call for
 * each item the observable emits.
 */
package com.example.revisorandroid;

import rx.functions.Action1;

final class FourActivityCameraIntegerAction implements Action1 {
    private final FourActivityCamera activity;
    
    private final void invoke(Object obj) {
		this.activity.startCell((Integer) obj);
	}

    public FourActivityCameraIntegerAction(FourActivityCamera activity) {
		super();
		this.activity = activity;
	}
	
    @Override
    public final void call(Object obj) {
		invoke(obj);
	}
}

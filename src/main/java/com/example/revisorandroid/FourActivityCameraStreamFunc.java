/*
 * Stateless Func1 that casts each emitted item to MjpegInputStream, maps it through the static
 * FourActivityCamera.isOpened and returns that result.
 */
package com.example.revisorandroid;

import com.example.revisorandroid.MjpegView.MjpegInputStream;

import rx.functions.Func1;

final class FourActivityCameraStreamFunc implements Func1 {
    private final Object invoke(Object result) {
		return FourActivityCamera.isOpened((MjpegInputStream) result);
	}

    public FourActivityCameraStreamFunc() {
		super();
	}
	
    @Override
    public final Object call(Object obj) {
		return invoke(obj);
	}
}

/*
 * Action1 bound to two indices captured at construction; it casts each emitted item to
 * MyAudioStream and hands it, with those indices, to FourActivityCamera.startSound.
 */
package com.example.revisorandroid;

import com.example.revisorandroid.MjpegView.MyAudioStream;

import rx.functions.Action1;

final class FourActivityCameraAudioAction implements Action1 {
    /**
     * Both indices are fixed per instance, so every item this action receives is started with the
     * same pair.
     */
    private final int firstIndex;

    private final int secondIndex;
    
    private final FourActivityCamera activity;

    private final void invoke(Object obj) {
		this.activity.startSound(this.firstIndex, this.secondIndex, (MyAudioStream) obj);
	}

    public FourActivityCameraAudioAction(int firstIndex, int secondIndex, FourActivityCamera activity) {
		super();
		this.firstIndex = firstIndex;
		this.secondIndex = secondIndex;
		this.activity = activity;
	}
	
    @Override
    public final void call(Object obj) {
		invoke(obj);
	}
}

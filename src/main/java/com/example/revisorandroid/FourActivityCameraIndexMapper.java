/*
 * Func1 holding two fixed indices; it casts each emitted value to Integer, calls
 * FourActivityCamera.openSound with the indices and that value, and emits the returned object.
 */
package com.example.revisorandroid;

import rx.functions.Func1;

final class FourActivityCameraIndexMapper implements Func1 {
    private final int firstIndex;

    private final int secondIndex;
    
    private final FourActivityCamera activity;
    
    /**
     * A non-Integer item fails with ClassCastException before openSound runs.
     */
    private final Object invoke(Object obj) {
        return this.activity.openSound(this.firstIndex, this.secondIndex, (Integer) obj);
    }
    
    public FourActivityCameraIndexMapper(int firstIndex, int secondIndex, FourActivityCamera activity) {
        super();
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.activity = activity;
    }
    
    @Override
    public final Object call(Object obj) {
        return invoke(obj);
    }
}

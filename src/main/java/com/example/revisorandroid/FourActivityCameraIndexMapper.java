package com.example.revisorandroid;

import rx.functions.Func1;

final class FourActivityCameraIndexMapper implements Func1 {
    private final int firstIndex;

    private final int secondIndex;
    
    private final Object activity;
    
    private final Object invoke(Object obj) {
        return ((FourActivityCamera)this.activity)._lambda$_com_example_revisorandroid_FourActivityCamera_lambda$6(this.firstIndex, this.secondIndex, (Integer) obj);
    }
    
    public FourActivityCameraIndexMapper(int firstIndex, int secondIndex, Object activity) {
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

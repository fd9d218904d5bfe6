package com.example.revisorandroid;

import rx.functions.Action1;

final class FourActivityCameraIntegerAction implements Action1 {
    private final Object activity;
    
    private final void invoke(Object obj) {
		((FourActivityCamera)this.activity)._lambda$_com_example_revisorandroid_FourActivityCamera_lambda$1((Integer) obj);
	}

    public FourActivityCameraIntegerAction(Object activity) {
		super();
		this.activity = activity;
	}
	
    @Override
    public final void call(Object obj) {
		invoke(obj);
	}
}

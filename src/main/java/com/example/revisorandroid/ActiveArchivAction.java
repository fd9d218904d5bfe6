/*
 * Adapts RxJava's Action1 to ActiveArchiv: each emitted item is passed unchanged to the activity's
 * startTasks method.
 */
package com.example.revisorandroid;

import rx.functions.Action1;

final class ActiveArchivAction implements Action1 {
    private final ActiveArchiv activity;
    
    private final void invoke(Object data) {
		this.activity.startTasks(data);
	}

    public ActiveArchivAction(ActiveArchiv activity) {
		super();
		this.activity = activity;
	}
	
    @Override
    public final void call(Object data) {
		invoke(data);
	}
}

/*
 * RxJava Func1 that casts each emitted value to String, runs it through ActiveArchiv.fetchSession
 * and returns the result downstream; any non-String item fails with ClassCastException.
 */
package com.example.revisorandroid;

import rx.functions.Func1;

final class ActiveArchivNameFunc implements Func1 {
    private final ActiveArchiv activity;

    private final Object invoke(Object obj) {
		return this.activity.fetchSession((String) obj);
	}

    public ActiveArchivNameFunc(ActiveArchiv activity) {
		super();
		this.activity = activity;
	}
	
    @Override
    public final Object call(Object obj) {
		return invoke(obj);
	}
}

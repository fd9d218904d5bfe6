/*
 * Adapts an RxJava action so each received value is cast to a Throwable and passed to the held
 * player's showError.
 */
package com.example.revisorandroid.MjpegView;

import rx.functions.Action1;

@SuppressWarnings("all")
final class MjpegPlayerErrorAction implements Action1 {
  private final MjpegPlayer target;
  
  @Override
  public final void call(final Object it) {
    target.showError((Throwable) it);
  }
  
  public MjpegPlayerErrorAction(final MjpegPlayer target) {
    this.target = target;
  }
}

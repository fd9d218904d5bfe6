/*
 * Adapts an RxJava action so each emitted value is cast to a Bitmap and passed to the held
 * player's showFrame.
 */
package com.example.revisorandroid.MjpegView;

import android.graphics.Bitmap;

import rx.functions.Action1;

@SuppressWarnings("all")
final class MjpegPlayerBitmapAction implements Action1 {
  private final MjpegPlayer target;
  
  @Override
  public final void call(final Object it) {
    target.showFrame((Bitmap) it);
  }
  
  public MjpegPlayerBitmapAction(final MjpegPlayer target) {
    this.target = target;
  }
}

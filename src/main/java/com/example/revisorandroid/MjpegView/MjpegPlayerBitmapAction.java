package com.example.revisorandroid.MjpegView;

import android.graphics.Bitmap;

import rx.functions.Action1;

@SuppressWarnings("all")
final class MjpegPlayerBitmapAction implements Action1 {
  /**
   * Must be a MjpegPlayer, or call throws ClassCastException.
   */
  private final Object target;
  
  @Override
  public final void call(final Object it) {
    ((MjpegPlayer) target)._lambda$_com_example_revisorandroid_MjpegView_MjpegPlayer_lambda$2(((Bitmap)it));
  }
  
  public MjpegPlayerBitmapAction(final Object target) {
    this.target = target;
  }
}

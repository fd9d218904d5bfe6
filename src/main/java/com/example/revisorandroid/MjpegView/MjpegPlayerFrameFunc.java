package com.example.revisorandroid.MjpegView;

import rx.functions.Func1;

@SuppressWarnings("all")
final class MjpegPlayerFrameFunc implements Func1 {
  /**
   * Must be a MjpegPlayer, or call throws ClassCastException.
   */
  private final Object target;
  
  @Override
  public final Object call(final Object it) {
    return ((MjpegPlayer) target)._lambda$_com_example_revisorandroid_MjpegView_MjpegPlayer_lambda$1(((MjpegInputStream)it));
  }
  
  public MjpegPlayerFrameFunc(final Object target) {
    this.target = target;
  }
}

/*
 * RxJava mapping function that casts each input to an MjpegInputStream and returns what the held
 * player's readFrame makes of it.
 */
package com.example.revisorandroid.MjpegView;

import rx.functions.Func1;

@SuppressWarnings("all")
final class MjpegPlayerFrameFunc implements Func1 {
  private final MjpegPlayer target;
  
  @Override
  public final Object call(final Object it) {
    return target.readFrame((MjpegInputStream) it);
  }
  
  public MjpegPlayerFrameFunc(final MjpegPlayer target) {
    this.target = target;
  }
}

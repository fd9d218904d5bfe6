package com.example.revisorandroid.MjpegView;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritra.vms.bsp.R;

import java.io.IOException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

/** Plays one MjpegInputStream into one cell of the live view until it is stopped. */
public class MjpegPlayer {
    private final ImageView imageView;
    private final TextView message;
    private MjpegInputStream stream;
    private Subscription subscription;

    public MjpegPlayer(ImageView imageView, TextView message) {
        this.imageView = imageView;
        this.message = message;
    }

    @SuppressWarnings("unchecked")
    public void play(MjpegInputStream in) {
        stop();
        stream = in;
        subscription = Observable.just(in).repeat().map(new MjpegPlayerFrameFunc(this))
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MjpegPlayerBitmapAction(this), new MjpegPlayerErrorAction(this));
    }

    public boolean isPlaying() {
        return stream != null;
    }

    public void stop() {
        if (subscription != null) subscription.unsubscribe();
        subscription = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        stream = null;
    }

    Bitmap readFrame(MjpegInputStream in) {
        try {
            return in.readMjpegFrame();
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    void showFrame(Bitmap bitmap) {
        if (stream != null) imageView.setImageBitmap(bitmap);
    }

    void showError(Throwable error) {
        stop();
        message.setText(R.string.camera_connection_error);
        message.setVisibility(View.VISIBLE);
    }
}

/*
 * Reads a multipart HTTP audio stream, opened with basic authentication by read, and plays each
 * part's body as 16-bit mono PCM through an AudioTrack. startFrames builds the track once a sample
 * rate is known, then runs a background task that finds each boundary line, parses the
 * Content-Type and Content-Length headers, reads exactly that many bytes and writes them to the
 * track. The first run has no sample rate, so it only learns it from the first header, leaves its
 * loop and calls startFrames again to build the track. Setting finished stops the loop, after
 * which the track is released and the stream closed.
 */
package com.example.revisorandroid.MjpegView;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.example.revisorandroid.components.HttpBasicAuthentication;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class MyAudioStream extends DataInputStream {
    private final static String CONTENT_LENGTH     = "Content-Length";
    private final static String CONTENT_TYPE       = "Content-Type";
    private final static String H_264 = "image/h_264";
    private final static String MJPEG  = "image/jpeg";
    private final static String MPEG  = "image/mpeg4";
    /**
     * Serves both as the read buffer size and as the largest body length accepted.
     */
    private final static int    FRAME_MAX_LENGTH      = 400000;
    private int                 mContentLength        = -1;
    /**
     * Static, so every instance shares the last values passed to read.
     */
    private static String url, pas, log;
    private String mContentType = "";
    private String mSampleRate = "";

    private static boolean isDecoding = false;
    /**
     * Volatile because another thread sets it to stop the background loop.
     */
    public volatile boolean finished = false;
    public boolean decodingFrame = false;
    private String currStr;
    int reconnectTime = 0;
    AudioTrack audioTrack;

    private byte[] frameData, frameData1;

    HttpURLConnection connection;
    int bytesRead;

    public MyAudioStream(InputStream in) {
        super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
    }

    public void reconnect() {
    }

    /**
     * Returns null on any exception, so callers must check the result before calling startFrames.
     */
    public static MyAudioStream read(Context context, String url, String log, String pas) {
        try {
            MyAudioStream.url = url;
            MyAudioStream.pas = pas;
            MyAudioStream.log = log;
            HttpURLConnection connection = new HttpBasicAuthentication(MyAudioStream.url, MyAudioStream.log, MyAudioStream.pas, 5000).Connect();
            return new MyAudioStream(connection.getInputStream());
        } catch (IOException exception) {
            return null; } catch (Exception e) { return null; }
    }

    public void startFrames() {
        finished = false;
        if (!mSampleRate.equals("")) {
            // Raises the priority of whichever thread calls this; on the second run that is the
            // task's background thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // The buffer is sampleRate*2 bytes, one second of 16-bit mono samples: 8000 gives
            // 16000 bytes.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Integer.parseInt(mSampleRate), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Integer.parseInt(mSampleRate)*2, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(1.0F, 1.0F);
        }
        new startFrames().execute(0);
    }

    class startFrames extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... param) {
            try{
                // On the first run the track is still null, and the resulting exception is
                // swallowed.
                audioTrack.play();
            } catch (Exception exception){}
            while(!finished) {
                try {
                    currStr = readLine();
                    // skip lines until the part boundary, then take the header line after it
                    while (!finished) {
                        // the server closed the connection: the play ends
                        if (currStr == null) {
                            finished = true;
                            break;
                        }
                        // Only a line of exactly 12 characters, the length of "--myboundary", can
                        // match, so others are skipped cheaply.
                        if (currStr.length() != 12) {
                            currStr = readLine();
                            continue;
                        }
                        if (!currStr.equals("--myboundary")) {
                            currStr = readLine();
                            continue;
                        }
                        currStr = readLine();
                        break;
                    }
                    if (finished) break;
                    // A header line shorter than 12 characters throws here; the outer catch prints
                    // it and the scan starts over.
                    if (currStr.substring(0,12).equals(CONTENT_TYPE)) {
                        mSampleRate = currStr.substring(35,39);
                        // A four-character rate other than 8000 means a five-digit rate such as
                        // 16000, so one more character is taken.
                        if (Integer.parseInt(mSampleRate)!=8000)
                            mSampleRate = currStr.substring(35,40);
                        // This break leaves the outer loop, ending the first run once the rate is
                        // known.
                        if (audioTrack == null) {   break;  }}
                    currStr = readLine();
                    if (currStr.substring(0,14).equals(CONTENT_LENGTH)) {
                        // Skips the 16 characters of "Content-Length: ", so "Content-Length: 320"
                        // gives 320.
                        mContentLength = Integer.parseInt(currStr.substring(16,currStr.length()));
                    }
                    // Consumes the blank line between headers and body.
                    currStr = readLine();
                    frameData = null;
                    if (mContentLength < 0 || mContentLength > FRAME_MAX_LENGTH) {
                        // Caught by the outer catch, so the part is dropped and the next boundary
                        // is sought.
                        throw new IOException("Content-Length out of range: " + mContentLength);
                    }
                    frameData = new byte[mContentLength];
                    bytesRead = 0;
                    // The whole body is read, however many reads it arrives in, and played.
                    try { readFully(frameData);
                        bytesRead = frameData.length;
                        if (bytesRead !=-1)
                            audioTrack.write(frameData, 0, bytesRead);
                    } catch (IOException exception) {
                        // A failed body read ends the play.
                        break;
                    }
                } catch (Exception e) { e.printStackTrace();
                }
            }
            // sample rate is known now but no track exists yet: restart with a track, unless stopped
            try {
                // Calls the outer startFrames method, which now builds the track and starts a new
                // task; if that fails the stream is closed.
                if (audioTrack == null && !finished) { try { startFrames(); } catch (Exception exception) { exception.printStackTrace(); close();}
                } else {
                    if (audioTrack != null) audioTrack.release();
                    close(); } }
            catch (IOException e) { e.printStackTrace(); }
            return "";
        }

    }

    /**
     * Repeats skipping until byteCount bytes are consumed; when the underlying skip returns 0, one
     * byte is read to tell end of stream from a stall, and at end the partial count is returned.
     * With skip(10), underlying skips of 4, then 0, a successful read, then 5 total 10.
     */
    @Override
    public long skip(long byteCount) throws IOException {
        long ret = 0;
        while (ret < byteCount) {
            long _skip = in.skip(byteCount-ret);
            if (_skip == 0) {
                if (read() < 0) {
                    return ret;
                }
                _skip = 1;
            }
            ret += _skip;
        }
        return ret;
    }
}

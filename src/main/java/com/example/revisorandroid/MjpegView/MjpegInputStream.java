package com.example.revisorandroid.MjpegView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.revisorandroid.components.HttpBasicAuthentication;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads a multipart MJPEG stream one part at a time: the "--myboundary" line, the headers with
 * Content-Length, a blank line, then that many bytes of JPEG, decoded to a Bitmap.
 */
public class MjpegInputStream extends DataInputStream {
    private final static String CONTENT_LENGTH     = "Content-Length";
    private final static String BOUNDARY           = "--myboundary";
    private final static int    FRAME_MAX_LENGTH      = 400000;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
    }

    /** Any failure returns null instead of throwing. */
    public static MjpegInputStream read(Context context, String url, String log, String pas) {
        try {
            HttpURLConnection connection = new HttpBasicAuthentication(url, log, pas, 5000).Connect();
            return new MjpegInputStream(connection.getInputStream());
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap readMjpegFrame() throws IOException {
        String currStr;
        do {
            currStr = readLine();
            if (currStr == null) throw new EOFException("end of stream");
        } while (!currStr.equals(BOUNDARY));
        int contentLength = -1;
        while ((currStr = readLine()) != null && currStr.length() > 0) {
            if (currStr.startsWith(CONTENT_LENGTH)) {
                // The value starts after "Content-Length: ", which is 16 characters.
                contentLength = Integer.parseInt(currStr.substring(16).trim());
            }
        }
        if (contentLength < 0 || contentLength > FRAME_MAX_LENGTH) {
            throw new IOException("Content-Length out of range: " + contentLength);
        }
        byte[] frameData = new byte[contentLength];
        readFully(frameData);
        Bitmap bitmap = BitmapFactory.decodeByteArray(frameData, 0, contentLength);
        if (bitmap == null) throw new IOException("not a JPEG frame");
        return bitmap;
    }
}

/*
 * Checks how MyAudioStream and MjpegPlayer consume multipart streams built in memory by parts(),
 * under Robolectric. Audio output is observed through ShadowAudioTrack listeners, which record the
 * sample rate and the number of bytes written. Each test starts a stream, waits with waitUntil for
 * a visible effect, and then asserts on what was recorded.
 */
package com.example.revisorandroid;

import android.widget.ImageView;
import android.widget.TextView;

import com.example.revisorandroid.MjpegView.MjpegInputStream;
import com.example.revisorandroid.MjpegView.MjpegPlayer;
import com.example.revisorandroid.MjpegView.MyAudioStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class StreamTest extends AppHarness {

	/**
	 * Builds count parts, each made of the "--myboundary" line, Content-Type and Content-Length
	 * headers, a blank line, length body bytes and a closing CRLF. The body bytes cycle through
	 * 'a' to 't', so a length of 3 gives "abc".
	 */
	static ByteArrayInputStream parts(String type, int length, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n = 0; n < count; n++) {
			out.writeBytes(("--myboundary\r\nContent-Type: " + type + "\r\nContent-Length: " + length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			for (int i = 0; i < length; i++)
				out.write('a' + i % 20);
			out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	public void audioStreamReadsTheRateColumnsFor8000And16000() throws Exception {
		for (int rate : new int[] { 8000, 16000 }) {
			// seen[0] holds the last sample rate reported and seen[1] the total number of bytes
			// written.
			int[] seen = new int[2];
			ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
				seen[0] = format.getSampleRate();
				seen[1] += data.length;
			};
			ShadowAudioTrack.addAudioDataListener(listener);
			MyAudioStream stream = new MyAudioStream(parts("audio/pcm;samplerate=" + rate, 64, 3));
			stream.startFrames();
			// Waits until at least one whole 64-byte part has been written, so seen[0] has been
			// set.
			waitUntil(() -> seen[1] >= 64);
			stream.finished = true;
			// Removing the listener keeps this iteration's counters from picking up writes made
			// while the next rate runs.
			ShadowAudioTrack.removeAudioDataListener(listener);
			assertEquals(rate, seen[0]);
		}
	}

	@Test
	public void audioStreamPlaysWholePartsThatArriveInPiecesAndEndsWithTheStream() throws Exception {
		boolean[] closed = new boolean[1];
		// Reads are capped at 100 bytes and available() reports 0, so each 1000-byte part arrives
		// in ten or more reads. close() only sets a flag, which lets the test detect the end of
		// the stream.
		FilterInputStream pieces = new FilterInputStream(parts("audio/pcm;samplerate=8000", 1000, 3)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}

			@Override
			public int available() {
				return 0;
			}

			@Override
			public void close() {
				closed[0] = true;
			}
		};
		int[] written = new int[1];
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written[0] += data.length;
		ShadowAudioTrack.addAudioDataListener(listener);
		new MyAudioStream(pieces).startFrames();
		waitUntil(() -> closed[0]);
		ShadowAudioTrack.removeAudioDataListener(listener);
		// the first part's header gives the rate; the two parts after it are played whole
		assertEquals(2000, written[0]);
	}

	@Test
	public void aPartWithABadContentLengthEndsThePlayWithTheCellsError() throws Exception {
		ImageView image = new ImageView(RuntimeEnvironment.getApplication());
		TextView message = new TextView(RuntimeEnvironment.getApplication());
		MjpegPlayer player = new MjpegPlayer(image, message);
		// A single part declares a Content-Length of 500000. The test expects the player to show
		// this message and stop playing.
		player.play(new MjpegInputStream(parts("image/jpeg", 500000, 1)));
		waitUntil(() -> "No connection to the camera".equals(message.getText().toString()));
		assertEquals(false, player.isPlaying());
	}
}

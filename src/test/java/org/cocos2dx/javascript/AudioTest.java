/*
 * Tests recording and playback through NativeAPI's static voice methods and checks the scripts
 * each step sends. Time is driven by idling the main looper for set durations, so the recorder's
 * timed tasks fire without real waiting. ShadowMediaPlayer is told that each clip lasts 2000 ms,
 * so playback ends on schedule. URL playback and upload use the base class's local server.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioTest extends AppTestBase {
    private static final String PLAYING = "zz.event.emit(\"onEventAudioPlaying\")";
    private static final String STOPPED = "zz.event.emit(\"onEventAudioStop\")";

    private static void record(long millis) {
        NativeAPI.startRecordVoice();
        // Advancing the main looper's clock fires the recorder's volume and max-length tasks as if
        // that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        NativeAPI.confirmRecordVoice();
    }

    private static void media(String path) {
        // Registers a 2000 ms clip with no preparation delay for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void recordingIsConfirmedWithItsSeconds() {
        record(3000);
        assertEquals(List.of("zz.event.emit(\"onEventConfirmRecordVoice\", \"3\")"), scripts());
        File file = new File(NativeAPI.mRecordFilePath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "record"), file.getParentFile());
    }

    @Test
    public void shortRecordingIsRefused() {
        record(500);
        // 500 ms must fall below the configured minimum, so only the short-time event is expected.
        assertEquals(List.of("zz.event.emit(\"onEventAudioShortTime\")"), scripts());
    }

    @Test
    public void recordingStopsItselfAtMaxLength() {
        // 61000 ms goes past the 60-second limit, so the recorder stops itself first; the later
        // confirm call finds it FREE and adds no third script.
        record(61000);
        assertEquals(List.of("zz.event.emit(\"onEventAudioCountDown\", \"60\")",
                "zz.event.emit(\"onEventConfirmRecordVoice\", \"60\")"), scripts());
    }

    @Test
    public void localAudioPlaysToTheEnd() {
        NativeAPI.mRecordFilePath = new File(activity.getCacheDir(), "mine.amr").getPath();
        media(NativeAPI.mRecordFilePath);
        NativeAPI.playLocalAudio();
        assertEquals(List.of(PLAYING), scripts());
        // Once the 2000 ms clip ends, the completion listener calls stop, which reports the stop
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of(PLAYING, STOPPED), scripts());
    }

    @Test
    public void missingAudioDoesNotPlay() {
        // Nothing is registered for this path, so the test expects playback to fail without a
        // playing event.
        NativeAPI.mRecordFilePath = "/nowhere/none.amr";
        NativeAPI.playLocalAudio();
        assertFalse(scripts().contains(PLAYING));
    }

    @Test
    public void urlAudioPlaysFromTheCacheUntilStopped() throws Exception {
        String url = serve(false, exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("voice".getBytes());
            exchange.close();
        });
        // The cache path follows the player's rule: the audio folder plus the URL's last segment.
        File cached = new File(activity.getCacheDir(), "audio/voice.amr");
        media(cached.getPath());
        NativeAPI.playUrlAudio(url + "/voice.amr");
        waitForScript(PLAYING);
        assertEquals("voice", new String(Files.readAllBytes(cached.toPath())));
        NativeAPI.stopAudio();
        assertEquals(List.of(PLAYING, STOPPED), scripts());
        NativeAPI.clearAudioCache();
        assertEquals(0, cached.getParentFile().list().length);
    }

    @Test
    public void uploadAudioPassesOnEachLineOfTheReply() throws Exception {
        File voice = new File(activity.getCacheDir(), "v.amr");
        Files.write(voice.toPath(), "voice-bytes".getBytes());
        NativeAPI.mRecordFilePath = voice.getPath();
        StringBuilder received = new StringBuilder();
        String url = serve(true, exchange -> {
            received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            boolean refuse = exchange.getRequestURI().getPath().equals("/refuse");
            exchange.sendResponseHeaders(refuse ? 500 : 200, 0);
            // Two lines, the second containing an apostrophe, check that each line becomes its own
            // event with the quote escaped.
            exchange.getResponseBody().write("first\nit's".getBytes());
            exchange.close();
        });
        NativeAPI.uploadAudioToServer(url + "/voice");
        // The file bytes must appear between the blank line that ends the part headers and the
        // CRLF after the part.
        assertTrue(received.toString().contains("\r\n\r\nvoice-bytes\r\n"));
        assertEquals(List.of("zz.event.emit('onEventUploadAudioToServer', 'first')",
                "zz.event.emit('onEventUploadAudioToServer', 'it\\'s')"), scripts());
        NativeAPI.uploadAudioToServer(url + "/refuse");
        // A 500 reply should produce one event with an empty result instead of the reply lines.
        assertEquals("zz.event.emit(\"onEventUploadAudioToServer\", \"\")", scripts().get(2));
        voice.delete();
        // With the file deleted, the upload should also end in the empty-result event.
        NativeAPI.uploadAudioToServer(url + "/voice");
        assertEquals("zz.event.emit(\"onEventUploadAudioToServer\", \"\")", scripts().get(3));
    }
}

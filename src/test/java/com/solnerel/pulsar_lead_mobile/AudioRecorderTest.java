package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private final DartSide dart = new DartSide();

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The microphone is the device's: the run writes the recording's bytes in its place. */
    private static File record(DartSide.Reply started, int bytes) throws Exception {
        File file = new File((String) started.value);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void requestPermissionRepliesAtOnceOrFromAndroidsAnswer() {
        DartSide.Reply asked = dart.call(DartSide.AUDIO, "requestPermission");
        assertEquals(4102, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        assertEquals(0, asked.answers);
        dart.activity.onRequestPermissionsResult(4102, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        dart.activity.onRequestPermissionsResult(4102, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(1, asked.answers);
        assertEquals(true, asked.value);

        DartSide.Reply denied = dart.call(DartSide.AUDIO, "requestPermission");
        dart.activity.onRequestPermissionsResult(4102, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals(false, denied.value);
        DartSide.Reply interrupted = dart.call(DartSide.AUDIO, "requestPermission");
        dart.activity.onRequestPermissionsResult(4102, new String[0], new int[0]);
        assertEquals(false, interrupted.value);

        grant();
        assertEquals(true, dart.call(DartSide.AUDIO, "requestPermission").value);
    }

    @Test
    public void recordingStartsStopsAndReportsItsFile() throws Exception {
        assertEquals("PERMISSION_DENIED", dart.call(DartSide.AUDIO, "startRecording").errorCode);
        grant();
        assertEquals("NOT_RECORDING", dart.call(DartSide.AUDIO, "stopRecording").errorCode);

        File first = record(dart.call(DartSide.AUDIO, "startRecording"), 300);
        assertEquals(dart.activity.getCacheDir().getAbsoluteFile(), first.getParentFile());
        assertTrue(first.getName().matches("voice_\\d+\\.m4a"));
        Thread.sleep(2);
        File second = record(dart.call(DartSide.AUDIO, "startRecording"), 300);
        assertFalse(first.exists());

        Map<String, Object> stopped = dart.call(DartSide.AUDIO, "stopRecording").map();
        assertEquals(second.getAbsolutePath(), stopped.get("path"));
        assertTrue((Integer) stopped.get("durationSec") >= 1);
        assertTrue(second.exists());

        File tooShort = record(dart.call(DartSide.AUDIO, "startRecording"), 255);
        assertEquals("EMPTY_AUDIO", dart.call(DartSide.AUDIO, "stopRecording").errorCode);
        assertFalse(tooShort.exists());
    }

    /** A busy microphone: prepare() opens the output file, as the device does, and then fails. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        static BusyMicrophone last;

        @Implementation
        @Override
        protected void prepare() {
            last = this;
            try {
                new File(getOutputPath()).createNewFile();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            throw new IllegalStateException("microphone busy");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void failedStartReleasesTheRecorderAndDeletesItsFile() {
        grant();
        DartSide.Reply failed = dart.call(DartSide.AUDIO, "startRecording");
        assertEquals("RECORD_START_ERROR", failed.errorCode);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMicrophone.last.getState());
        assertFalse(new File(BusyMicrophone.last.getOutputPath()).exists());
    }

    @Test
    public void cancelAndDestroyDiscardTheRecording() throws Exception {
        assertEquals(true, dart.call(DartSide.AUDIO, "cancelRecording").value);
        grant();
        File cancelled = record(dart.call(DartSide.AUDIO, "startRecording"), 300);
        assertEquals(true, dart.call(DartSide.AUDIO, "cancelRecording").value);
        assertFalse(cancelled.exists());
        assertEquals("NOT_RECORDING", dart.call(DartSide.AUDIO, "stopRecording").errorCode);

        File running = record(dart.call(DartSide.AUDIO, "startRecording"), 300);
        dart.controller.pause().stop().destroy();
        assertFalse(running.exists());
    }
}

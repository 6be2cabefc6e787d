package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USBCameraBridgeTest {

    final USBCameraExample host = new USBCameraExample();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void eachRecordingCompletesOnce() throws InterruptedException {
        host.bridge.startRecording(1, host.callback("startRecording"));
        assertEquals(Arrays.asList("startRecording [camera not open]"), host.said);

        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");
        host.said.clear();
        host.bridge.startRecording(60, host.callback("first"));
        host.bridge.stopRecording();
        assertRecorded("first");
        long started = System.currentTimeMillis();
        host.bridge.startRecording(1, host.callback("second"));
        assertRecorded("second");
        // not cut short by the first recording's timer
        assertTrue(System.currentTimeMillis() - started >= 1000);
    }

    // the recording's callback was invoked once, then one event told where its file is
    void assertRecorded(String recording) throws InterruptedException {
        String completed = host.await("USBCameraBridge.onRecordingCompleted");
        assertEquals(recording + " []", host.said.get(0));
        assertEquals(completed, host.said.get(1));
        assertEquals(2, host.said.size());
        assertTrue(new File(completed.substring(completed.indexOf("file://") + 7, completed.length() - 1)).exists());
        host.said.clear();
    }
}

/*
 * Checks the native module's calls as JavaScript sees them. Each test runs on a fresh host whose
 * start has built the module, the view manager and a view. Results are read from host.said after
 * awaiting the line that ends each step, and frame sizes and focus counts come from UVCCamera's
 * static fields.
 */
package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.serenegiant.usb_libuvccamera.Size;
import com.serenegiant.usb_libuvccamera.UVCCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USBCameraBridgeTest {

    final USBCameraExample host = new USBCameraExample();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void availableResolutionsAreTheCamerasFrameSizes() throws InterruptedException {
        host.bridge.getAvailableResolutions(host.callback("getAvailableResolutions"));
        // With no camera plugged, the callback gets one argument, the error text, in place of a
        // result.
        assertEquals("getAvailableResolutions [camera not open]", host.await("getAvailableResolutions"));
        host.said.clear();

        List<Size> plugged = UVCCamera.sizes;
        // Set before plugging so the opened camera reports these sizes; Size(800, 600, 25, 50) is
        // expected as {x=800.0, fps=[25.0, 50.0], y=600.0}, all numbers as doubles.
        UVCCamera.sizes = Arrays.asList(new Size(1280, 1024, 10), new Size(800, 600, 25, 50));
        try {
            host.plug("Front Camera", true);
            host.await("USBCameraBridge.onDeviceReady");
            host.bridge.getAvailableResolutions(host.callback("getAvailableResolutions"));

            assertEquals("getAvailableResolutions [null, [{x=1280.0, fps=[10.0], y=1024.0}, {x=800.0, fps=[25.0, 50.0], y=600.0}]]",
                    host.await("getAvailableResolutions"));
        } finally {
            // UVCCamera.sizes is static and outlives the test, so it is put back even when an
            // assertion fails.
            UVCCamera.sizes = plugged;
        }
    }

    @Test
    public void releasedViewIsMadeAgainAtTheInitialResolution() throws InterruptedException {
        // Set before the release, so the value must outlast it and apply to the next view.
        host.bridge.setInitialResolution(640, 480);
        host.bridge.releaseUSBCameraView();
        USBCameraView view = host.manager.createViewInstance(host.themedContext);
        // After a release, the manager makes a new view rather than returning the one built in
        // start.
        assertNotSame(host.view, view);
        host.activity.setContentView(view);
        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");

        assertEquals(640, view.mCameraHandler.getWidth());
        assertEquals(480, view.mCameraHandler.getHeight());
    }

    @Test
    public void focusReachesOnlyAReadyCamera() throws InterruptedException {
        UVCCamera.focusRequests = 0;
        host.bridge.focusCamera();
        assertEquals(0, UVCCamera.focusRequests);

        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");
        host.bridge.focusCamera();
        assertEquals(1, UVCCamera.focusRequests);
    }

    @Test
    public void eachRecordingCompletesOnce() throws InterruptedException {
        host.bridge.startRecording(1, host.callback("startRecording"));
        // Checked without await, so the refusal is given before startRecording returns.
        assertEquals(Arrays.asList("startRecording [camera not open]"), host.said);

        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");
        host.said.clear();
        host.bridge.startRecording(60, host.callback("first"));
        // refused while the first records, which goes on and completes once
        host.bridge.startRecording(60, host.callback("again"));
        // Index 0 is the first recording's callback, given when it started; removing the refusal
        // leaves said as assertRecorded expects it.
        assertEquals("again [already recording]", host.said.remove(1));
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

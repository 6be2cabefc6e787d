/*
 * Checks that the view manager's props reach the camera handler of host.view: brightness and
 * contrast set before or after the camera is ready, and orientation with resolution set before the
 * camera opens or while it previews.
 */
package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USBCameraManagerTest {

    // UVC control ids
    static final int BRIGHTNESS = 0x80000001;
    static final int CONTRAST = 0x80000002;

    final USBCameraExample host = new USBCameraExample();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void brightnessAndContrastReachTheCamera() throws InterruptedException {
        host.manager.setBrightness(host.view, 70);
        // Set before plugging; the handler must still hold both once the camera is ready.
        host.manager.setContrast(host.view, 30);
        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");

        assertEquals(70, host.view.mCameraHandler.getValue(BRIGHTNESS));
        assertEquals(30, host.view.mCameraHandler.getValue(CONTRAST));

        host.manager.setBrightness(host.view, 90);
        // Once the camera is ready, a new value reaches the handler at once, with no await.
        assertEquals(90, host.view.mCameraHandler.getValue(BRIGHTNESS));
    }

    @Test
    public void optionsWhileReadyReopenAndRotate() throws InterruptedException {
        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");
        host.said.clear();
        host.manager.setOptions(host.view, JavaOnlyMap.of(
                "orientation", "LANDSCAPE-LEFT", "resolution", JavaOnlyMap.of("x", 640, "y", 480)));
        host.await("USBCameraBridge.onDeviceReady");

        // New options while ready close and reopen the camera: one onDeviceNotReady, then
        // onDeviceReady, with said cleared beforehand.
        assertEquals(Arrays.asList(
                "USBCameraBridge.onDeviceNotReady {name=Front Camera}",
                "USBCameraBridge.onDeviceReady {name=Front Camera}"), host.said);
        // LANDSCAPE-LEFT rotates the preview child by 90 degrees.
        assertPreview(640, 480, 90);
    }

    @Test
    public void optionsBeforeReadyAreTheInitialOnes() throws InterruptedException {
        host.manager.setOptions(host.view, JavaOnlyMap.of(
                "orientation", "LANDSCAPE-RIGHT", "resolution", JavaOnlyMap.of("x", 640, "y", 480)));
        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");

        // LANDSCAPE-RIGHT rotates the preview child by 270 degrees.
        assertPreview(640, 480, 270);
    }

    void assertPreview(int width, int height, float rotation) {
        assertEquals(width, host.view.mCameraHandler.getWidth());
        assertEquals(height, host.view.mCameraHandler.getHeight());
        // Child 0 of the view is the preview, and its rotation must match exactly.
        assertEquals(rotation, host.view.getChildAt(0).getRotation(), 0);
    }
}

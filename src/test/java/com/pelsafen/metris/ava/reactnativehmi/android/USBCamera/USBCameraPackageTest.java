/*
 * Drives the whole package end to end through host: a camera plugged with or without permission, a
 * camera unplugged, and a view whose preview surface or parent changes. Each test compares the
 * lines JavaScript received, in order, or the state of host.view's camera handler, after awaiting
 * the event that ends the step. Closing runs on a worker thread, so tests that check isCameraReady
 * poll it for up to about a second.
 */
package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.serenegiant.usb_libuvccamera.LibUVCCameraUSBMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USBCameraPackageTest {

    final USBCameraExample host = new USBCameraExample();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void pluggedCameraConnectsAndGetsReady() throws InterruptedException {
        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");
        host.bridge.getConnectedUSBCamera(host.callback("getConnectedUSBCamera"));

        // Connected comes before ready, and the callback passes the camera's map and true.
        assertEquals(Arrays.asList(
                "USBCameraBridge.onDeviceConnected {name=Front Camera}",
                "USBCameraBridge.onDeviceReady {name=Front Camera}",
                "getConnectedUSBCamera [{name=Front Camera}, true]"), host.said);
    }

    @Test
    public void viewTakenBackFromItsOldParentShowsTheCameraAgain() throws InterruptedException {
        UsbDevice device = host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");
        host.manager.setBrightness(host.view, 70);
        host.said.clear();
        FrameLayout screen = new FrameLayout(host.activity);
        host.activity.addContentView(screen, new ViewGroup.LayoutParams(100, 100));
        screen.addView(host.manager.createViewInstance(host.themedContext));
        // said was cleared, so this waits for a fresh onDeviceReady after the view made here is
        // added under a second parent.
        host.await("USBCameraBridge.onDeviceReady");

        // Brightness set before the move is still on host.view's handler.
        assertEquals(70, host.view.mCameraHandler.getValue(USBCameraManagerTest.BRIGHTNESS));
        host.unplug(device);
        // Closing runs off the test thread, so readiness is polled for up to 100 rounds of 10 ms.
        for (int i = 0; i < 100 && USBCameraManager.isCameraReady(); i++) Thread.sleep(10);
        assertFalse(USBCameraManager.isCameraReady());
    }

    @Test
    public void refusedCameraNeverConnects() {
        UsbDevice device = host.plug("Front Camera", false);
        // A refused permission reaches the USB monitor as a broadcast with
        // EXTRA_PERMISSION_GRANTED false, so the camera is cancelled and never opened.
        host.broadcast(new Intent(LibUVCCameraUSBMonitor.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        host.bridge.getConnectedUSBCamera(host.callback("getConnectedUSBCamera"));

        // No event arrives at all, not even onDeviceConnected, and the callback gets no arguments.
        assertEquals(Arrays.asList("getConnectedUSBCamera []"), host.said);
    }

    @Test
    public void unpluggedCameraIsClosed() throws InterruptedException {
        UsbDevice device = host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");
        host.unplug(device);
        host.await("USBCameraBridge.onDeviceDisconnected {name=Front Camera}");
        // the view closes the camera on its worker thread
        for (int i = 0; i < 100 && USBCameraManager.isCameraReady(); i++) Thread.sleep(10);
        host.bridge.getAvailableResolutions(host.callback("getAvailableResolutions"));

        // Once the camera is closed, the module answers as if no camera had been plugged.
        assertEquals("getAvailableResolutions [camera not open]", host.await("getAvailableResolutions"));
    }

    @Test
    public void previewFollowsTheSurface() throws InterruptedException {
        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");
        host.said.clear();
        View surfaceView = host.view.getChildAt(0);
        host.view.removeView(surfaceView);

        // Detaching the preview child destroys its surface; this is checked without await, so
        // onDeviceNotReady is said and the preview stops before removeView returns.
        assertEquals(Arrays.asList("USBCameraBridge.onDeviceNotReady {name=Front Camera}"), host.said);
        assertFalse(host.view.mCameraHandler.isPreviewing());

        host.view.addView(surfaceView);
        // Re-attaching gives the preview child a new surface, and the preview starts again.
        host.await("USBCameraBridge.onDeviceReady");
        assertTrue(host.view.mCameraHandler.isPreviewing());
    }
}

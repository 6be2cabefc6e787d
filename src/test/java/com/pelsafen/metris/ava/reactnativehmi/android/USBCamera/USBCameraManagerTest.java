package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        host.manager.setContrast(host.view, 30);
        host.plug("Front Camera", true);
        host.await("USBCameraBridge.onDeviceReady");

        assertEquals(70, host.view.mCameraHandler.getValue(BRIGHTNESS));
        assertEquals(30, host.view.mCameraHandler.getValue(CONTRAST));

        host.manager.setBrightness(host.view, 90);
        assertEquals(90, host.view.mCameraHandler.getValue(BRIGHTNESS));
    }
}

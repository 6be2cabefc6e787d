/*
 * Hosts the module and view manager in a Robolectric activity, playing both JavaScript and the
 * user. start turns every emitted event and every callback into one line in said, then makes and
 * attaches a new view. plug and unplug fake a USB device in the shadowed UsbManager and broadcast
 * its attach or detach. await idles the main looper until a matching line arrives, so calls are
 * followed by an await before their results are read.
 */
package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays React Native and a user: hosts the module as React Native does, plugs a camera and drives it.
 * Run it with: mvn -B test -Dtest=USBCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class USBCameraExample {

    // what JavaScript received: each event and each callback, as one line
    final List<String> said = new CopyOnWriteArrayList<>();
    Activity activity;
    USBCameraBridge bridge;
    USBCameraManager manager;
    ThemedReactContext themedContext;
    USBCameraView view;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BridgeReactContext reactContext = new BridgeReactContext(activity) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // The cast succeeds only for RCTNativeAppEventEmitter or a supertype; each emit
                // becomes event and data, e.g. USBCameraBridge.onDeviceReady {name=Front Camera}.
                return jsInterface.cast((RCTNativeAppEventEmitter) (event, data) -> say(event + " " + data));
            }
        };
        reactContext.onHostResume(activity);

        USBCameraPackage usbCameraPackage = new USBCameraPackage();
        // get(0) relies on each list of the package holding one item.
        bridge = (USBCameraBridge) usbCameraPackage.createNativeModules(reactContext).get(0);
        manager = (USBCameraManager) usbCameraPackage.createViewManagers(reactContext).get(0);
        // The view is released first and the resolution set next, so the view made below is new
        // and opens at 1280x1024, one of the sizes UVCCamera offers by default.
        bridge.releaseUSBCameraView();
        bridge.setInitialResolution(1280, 1024);
        themedContext = new ThemedReactContext(reactContext, activity, null, -1);
        view = manager.createViewInstance(themedContext);
        activity.setContentView(view);
        // Runs whatever start's calls posted to the main looper before any test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws InterruptedException {
        plug("USB Camera", true);
        await("USBCameraBridge.onDeviceReady");

        bridge.getConnectedUSBCamera(callback("getConnectedUSBCamera"));
        bridge.getAvailableResolutions(callback("getAvailableResolutions"));
        await("getAvailableResolutions");

        said.clear();
        manager.setOptions(view, JavaOnlyMap.of("orientation", "LANDSCAPE-LEFT", "resolution", JavaOnlyMap.of("x", 640, "y", 480)));
        manager.setBrightness(view, 70);
        await("USBCameraBridge.onDeviceReady");

        bridge.startRecording(1, callback("startRecording"));
        await("USBCameraBridge.onRecordingCompleted");
    }

    /**
     * Lines may be added while await iterates said; the copy-on-write list allows that without a
     * ConcurrentModificationException.
     */
    void say(String line) {
        System.out.println(line);
        said.add(line);
    }

    Callback callback(String method) {
        return args -> say(method + " " + Arrays.toString(args));
    }

    UsbDevice plug(String name, boolean permission) {
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class);
        // mName is the device path, /dev/bus/usb/001/ followed by name, and mProductName is the
        // name the events report, e.g. {name=Front Camera}; permission is whether the shadow
        // UsbManager grants access.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/" + name);
        ReflectionHelpers.setField(device, "mProductName", name);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    void unplug(UsbDevice device) {
        shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it delivers the intent before broadcast
        // returns.
        ShadowLooper.idleMainLooper();
    }

    // the first line that JavaScript received starting with prefix, within five seconds
    String await(String prefix) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds. The earliest matching line in said wins, so
        // callers clear said first when an older line would match, as before the second
        // onDeviceReady in run.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (String line : said) {
                if (line.startsWith(prefix)) return line;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("never came: " + prefix + " in " + said);
    }
}

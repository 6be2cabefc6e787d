/*
 * Exposes camera controls to React Native JavaScript as the native module named USBCameraBridge.
 * It works through the single shared view held in USBCameraManager.usbCameraView and that view's
 * camera handler. Several methods first check USBCameraManager.isCameraReady, which is true only
 * while the handler is previewing, and reply through a callback whose first argument is an error
 * message or null. Resolution lookup polls the handler on a background thread. Recording is handed
 * to USBCameraManager, which reports completion as an event sent with emitEvent.
 */
package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.serenegiant.usb_libuvccamera.Size;

import java.util.List;

public class USBCameraBridge extends ReactContextBaseJavaModule {

    private static final String TAG = "USB_CAMERA_BRIDGE";
    /**
     * Key of the single entry in the map that emitError sends.
     */
    static String KEY_ERROR = "error";

    USBCameraBridge(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "USBCameraBridge";
    }

    /**
     * Sends the event to JavaScript through RCTNativeAppEventEmitter; any failure is logged rather
     * than rethrown, so callers never see an exception from here.
     */
    static void emitEvent(ReactContext reactContext, String event, WritableMap params) {
        try {
            reactContext.getJSModule(RCTNativeAppEventEmitter.class)
                    .emit(event, params);
        } catch (Exception e) {
            Log.e(TAG, "Error emitting Event:", e);
        }
    }

    static void emitError(ReactContext reactContext, String event, String errorMessage) {
        try {
            WritableMap params = Arguments.createMap();
            params.putString(KEY_ERROR, errorMessage);

            emitEvent(reactContext, event, params);
        } catch (Exception e) {
            Log.e(TAG, "Error emitting Event:", e);
        }
    }

    @ReactMethod
    public void setInitialResolution(Integer x, Integer y) {
        // Replaces the whole static array; setOptions later writes into this array in place while
        // the camera is not previewing.
        USBCameraView.initResolution = new int[] {x, y};
    }

    @ReactMethod
    public void releaseUSBCameraView() {
        if (USBCameraManager.usbCameraView == null) return;
        // Dropping the shared reference makes the next USBCameraManager.createViewInstance build a
        // fresh view instead of reusing this one.
        USBCameraManager.usbCameraView = null;
    }

    @ReactMethod
    public void getConnectedUSBCamera(Callback callback) {
        UsbDevice usbDevice = USBCameraManager.usbCameraView != null
                ? USBCameraManager.usbCameraView.connectedUsbDevice
                : null;

        if (usbDevice != null) {
            // The callback gets the device description and whether preview is running; with no
            // connected device it is invoked with no arguments.
            callback.invoke(
                    USBCameraView.getDeviceForReactNativeEvent(usbDevice),
                    USBCameraManager.isCameraReady()
            );
        } else {
            callback.invoke();
        }
    }

    @ReactMethod
    public void getAvailableResolutions(Callback callback) {
        if (!USBCameraManager.isCameraReady()) {
            callback.invoke("camera not open");
            return;
        }
        WritableArray resolutions = Arguments.createArray();
        // Polling runs off the calling thread because it can sleep for about a second in total.
        new Thread(() -> {
            int retries = 100;
            List<Size> sizes = null;

            // The pre-decrement makes 100 give at most 99 attempts, each followed by a 10 ms
            // sleep, so the loop gives up after roughly one second.
            while (sizes == null && --retries > 0) {
                try {
                    sizes = USBCameraManager.usbCameraView.mCameraHandler.getSupportedPreviewSizes();
                    //This is a hack to lisent to changes of supported preview sizes.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (sizes == null) {
                callback.invoke("couldn't get resolutions");
                return;
            }
            for (Size size : sizes) {
                WritableMap resolution = Arguments.createMap();
                WritableArray fps = Arguments.createArray();
                // Frame rates are sent as strings, so 30.0 becomes "30.0"; a size without fps gets
                // an empty list.
                if (size.fps != null) {
                    for (float f : size.fps) {
                        fps.pushString(Float.toString(f));
                    }
                }

                resolution.putInt("x", size.width);
                resolution.putInt("y", size.height);
                resolution.putArray("fps", fps);

                resolutions.pushMap(resolution);
            }

            // A null first argument signals success, matching the error-first calls in the failure
            // branches.
            callback.invoke(null, resolutions);
        }).start();
    }

    @ReactMethod
    public void capturePicture(Callback callback) {
        callback.invoke("Not implemented");
    }

    @ReactMethod
    public void startRecording(Integer duration, Callback callback) {
        // Duration is in seconds; USBCameraManager.startRecording multiplies it by 1000 for its
        // timer.
        USBCameraManager.startRecording(duration, callback);
    }

    @ReactMethod
    public void stopRecording() {
        USBCameraManager.stopRecording();
    }

    @ReactMethod
    public void focusCamera() {
        // Does nothing, and reports nothing, when the camera is not previewing.
        if (!USBCameraManager.isCameraReady()) return;
        USBCameraManager.usbCameraView.mCameraHandler.startCameraFocus();
    }
}

/*
 * Registers the USBCameraView component for React Native and keeps one static instance of it,
 * shared with USBCameraBridge. Each createViewInstance call returns that same view, first
 * detaching it from any earlier parent. Props are applied at once when the camera is previewing
 * and otherwise stored as initial values on the view or in USBCameraView.initResolution. Recording
 * registers a camera listener before it starts and answers the JavaScript callback when recording
 * begins. It also runs a timer thread that stops the recording after the given seconds, and on
 * stop emits EVENT_RECORDING_COMPLETED with a file URI.
 */
package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;

import java.io.File;

public class USBCameraManager extends SimpleViewManager<View>  {

    private static final String TAG = "USB_CAMERA_VIEW_MANAGER";
    static final String REACT_CLASS = "USBCameraView";
    /**
     * Event name used when a recording finishes, with the file URI sent under KEY_PATH.
     */
    static String EVENT_RECORDING_COMPLETED = "USBCameraBridge.onRecordingCompleted";
    static String KEY_PATH = "path";
    /**
     * The one view reused for every mount; the bridge reads it and can clear it, so it may be null
     * between a release and the next mount.
     */
    public static USBCameraView usbCameraView;
    /**
     * Set on each createViewInstance; getCacheDir and the recording event both use it, so a view
     * must have been created first.
     */
    static ThemedReactContext reactContext;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    static String getCacheDir() {
        // Ends with a separator so a file name can be appended directly.
        return reactContext.getCacheDir().getAbsolutePath() + File.separator;
    }

    @Override
    public USBCameraView createViewInstance(ThemedReactContext context) {
        reactContext = context;

        if (usbCameraView == null) {
            usbCameraView = new USBCameraView(context);
        } else {
            // A view can have only one parent, and Android throws when adding a child that still
            // has one, so the reused view is detached first.
            ViewGroup parent = (ViewGroup) usbCameraView.getParent();
            if(parent != null) {
                parent.removeView(usbCameraView);
            }
        }
        return usbCameraView;
    }

    @ReactProp(name = "options")
    public void setOptions(USBCameraView usbCameraView, ReadableMap options) {
        String orientation = options.getString("orientation");
        ReadableMap resolution = options.getMap("resolution");
        // Both stay null when no resolution map is given, and the resolution is then left
        // unchanged.
        Integer x = resolution != null ? resolution.getInt("x") : null;
        Integer y = resolution != null ? resolution.getInt("y") : null;

        if (isCameraReady()) {
            if (x != null) {
                usbCameraView.changeResolution(x, y);
            }
            if (orientation != null) {
                usbCameraView.changeOrientation(orientation);
            }
        } else {
            if (x != null) {
                // Writes into the existing array in place, so it must already hold two elements.
                USBCameraView.initResolution[0] = x;
                USBCameraView.initResolution[1] = y;
            }
            if (orientation != null) {
                usbCameraView.initOrientation = orientation;
            }
        }
    }

    @ReactProp(name = "brightness")
    public void setBrightness(USBCameraView usbCameraView, Integer value) {
        // Always kept on the view, but sent to the camera at once only while it is previewing.
        usbCameraView.initBrightness = value;
        if (isCameraReady()) {
            // UVC brightness control id
            usbCameraView.setValue(0x80000001, value);
        }
    }

    @ReactProp(name = "contrast")
    public void setContrast(USBCameraView usbCameraView, Integer value) {
        usbCameraView.initContrast = value;
        if (isCameraReady()) {
            // UVC contrast control id
            usbCameraView.setValue(0x80000002, value);
        }
    }

    /**
     * Ready means previewing, not merely opened; a handler that exists but is not previewing
     * counts as not ready.
     */
    static boolean isCameraReady() {
        return usbCameraView != null
                && usbCameraView.mCameraHandler != null
                && usbCameraView.mCameraHandler.isPreviewing();
    }

    static void startRecording(int duration, Callback callback) {
        // Without a view it returns without calling the callback; without a running preview the
        // callback gets an error message.
        if (usbCameraView == null) return;
        if (!isCameraReady()) {
            callback.invoke("camera not open");
            return;
        }
        // The one-element array lets the anonymous listener and the timer lambda share a thread
        // reference that is assigned later, which a plain captured local could not allow.
        final Thread[] recordingDurationThread = new Thread[1];

        final AbstractUVCCameraHandler cameraHandler = usbCameraView.mCameraHandler;
        // The listener is registered before the start call so that onStartRecording or onError
        // from this start reaches it.
        cameraHandler.addCallback(new AbstractUVCCameraHandler.CameraCallback() {
            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onStartPreview() {

            }

            @Override
            public void onStopPreview() {

            }

            @Override
            public void onStartRecording() {
                callback.invoke();//Starting recording was successful, so we give access to
                //the callback.
                recordingDurationThread[0] = new Thread(() -> {
                    try {
                        // Duration is in seconds, so 30 becomes a 30000 ms sleep; an interrupt
                        // ends the wait and returns without stopping.
                        Thread.sleep(duration * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    // This check keeps the timer from stopping a recording that was already
                    // stopped by hand.
                    if (usbCameraView.mCameraHandler.isRecording()) {
                        stopRecording();
                    }
                });
                recordingDurationThread[0].start();
            }

            @Override
            public void onStopRecording(String path) {
                Log.d(TAG, "Recording ended. File path: " + path);
                // Removed so that a later recording does not fire this listener again.
                cameraHandler.removeCallback(this);
                // Wakes the timer thread so it exits without calling stopRecording.
                recordingDurationThread[0].interrupt();
                WritableMap params = Arguments.createMap();

                params.putString(KEY_PATH, "file://" + path);

                USBCameraBridge.emitEvent(reactContext, EVENT_RECORDING_COMPLETED, params);
            }

            @Override
            public void onError(Exception e) {
                // once started, the callback has been invoked and onStopRecording still follows
                if (recordingDurationThread[0] != null) return;
                // For an error before recording starts, the listener is removed and the message
                // becomes the callback's only argument.
                cameraHandler.removeCallback(this);
                callback.invoke(e.getMessage());
            }
        });

        //This is the record start.
        usbCameraView.getCameraHandler().startRecording(false);
    }

    /**
     * Completion is reported through the onStopRecording listener registered in startRecording,
     * not by this method.
     */
    static void stopRecording() {
        if (usbCameraView == null) return;
        usbCameraView.getCameraHandler().stopRecording();
    }
}

/*
 * Hands React Native the USB camera's two parts: one native module, USBCameraBridge, built on the
 * given React context, and one view manager, USBCameraManager, each as the only item of an
 * unmodifiable list.
 */
package com.pelsafen.metris.ava.reactnativehmi.android.USBCamera;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class USBCameraPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new USBCameraBridge(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new USBCameraManager());
    }
}

package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native maps (stubs/): WritableNativeMap and WritableNativeArray load
 * libreactnativejni, which no JVM here can load, so Arguments hands out react-android's Java-only ones.
 */
@Implements(Arguments.class)
public class ShadowArguments {
	@Implementation
	public static WritableMap createMap() {
		return new JavaOnlyMap();
	}

	@Implementation
	public static WritableArray createArray() {
		return new JavaOnlyArray();
	}
}

package com.serenegiant.usb_libuvccamera;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the plugged UVC camera device (stubs/): no camera is driven here.
 * The example or a test may set its frame sizes before plugging it.
 */
public class UVCCamera {
	public static List<Size> sizes = Arrays.asList(new Size(640, 480, 30), new Size(1280, 1024, 15, 30));

	// focus requests that the camera received
	public static int focusRequests;
}

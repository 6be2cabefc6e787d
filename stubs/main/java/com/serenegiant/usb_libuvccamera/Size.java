package com.serenegiant.usb_libuvccamera;

/**
 * Stand-in for the UVC camera library's frame size (stubs/, not the library's code):
 * a frame size of the camera with the frame rates it offers at that size.
 */
public class Size {
	public final int width;
	public final int height;
	public final float[] fps;

	public Size(final int width, final int height, final float... fps) {
		this.width = width;
		this.height = height;
		this.fps = fps;
	}
}

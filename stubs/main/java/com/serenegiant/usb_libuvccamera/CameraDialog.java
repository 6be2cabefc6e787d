package com.serenegiant.usb_libuvccamera;

/**
 * Stand-in for the UVC camera library's camera dialog (stubs/): only the interface of its parent.
 */
public class CameraDialog {
	public interface CameraDialogParent {
		LibUVCCameraUSBMonitor getUSBMonitor();

		void onDialogResult(boolean canceled);
	}
}

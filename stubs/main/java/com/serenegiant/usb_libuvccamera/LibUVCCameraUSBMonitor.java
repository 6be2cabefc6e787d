package com.serenegiant.usb_libuvccamera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UVC camera library's USB monitor (stubs/): watches USB attach and detach
 * through Android's UsbManager broadcasts and asks for permission to open a device.
 */
public class LibUVCCameraUSBMonitor {
	public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);

		void onDettach(UsbDevice device);

		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

		void onCancel(UsbDevice device);
	}

	/** an opened USB device */
	public static final class UsbControlBlock {
		private final UsbDeviceConnection mConnection;

		UsbControlBlock(final UsbDeviceConnection connection) {
			mConnection = connection;
		}

		void close() {
			if (mConnection != null) mConnection.close();
		}
	}

	private final Context mContext;
	private final OnDeviceConnectListener mListener;
	private final UsbManager mUsbManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<UsbDevice, UsbControlBlock> mCtrlBlocks = new HashMap<>();

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			final String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				mListener.onAttach(device);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				final UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device);
				if (ctrlBlock != null) {
					mListener.onDisconnect(device, ctrlBlock);
					ctrlBlock.close();
				}
				mListener.onDettach(device);
			} else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				connect(device);
			} else {
				mListener.onCancel(device);
			}
		}
	};

	public LibUVCCameraUSBMonitor(final Context context, final OnDeviceConnectListener listener) {
		mContext = context;
		mListener = listener;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public void register() {
		final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
		// the cameras plugged before
		mHandler.post(() -> {
			for (final UsbDevice device : mUsbManager.getDeviceList().values()) mListener.onAttach(device);
		});
	}

	public void requestPermission(final UsbDevice device) {
		if (mUsbManager.hasPermission(device)) {
			connect(device);
		} else {
			final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
			mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
		}
	}

	private void connect(final UsbDevice device) {
		final UsbControlBlock ctrlBlock = new UsbControlBlock(mUsbManager.openDevice(device));
		mCtrlBlocks.put(device, ctrlBlock);
		// createNew is always true in this stub; the library's monitor reuses a control block
		// already kept for the device and passes false in that case.
		mListener.onConnect(device, ctrlBlock, true);
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mContext.unregisterReceiver(mUsbReceiver);
		for (final UsbControlBlock ctrlBlock : mCtrlBlocks.values()) ctrlBlock.close();
		mCtrlBlocks.clear();
	}
}

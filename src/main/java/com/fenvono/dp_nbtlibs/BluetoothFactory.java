/*
 * Serves as the SDK entry point. The constructor stores the app's Handler in a static field and
 * wires a BluetoothEventHandler to both a classic BluetoothChatService and a GATT DataWriter.
 * connect chooses the transport by device type and keeps the choice in bleConnection, which write
 * then follows. disconnect shuts both transports. Search requests and link events pass through
 * eventHandler, while found devices go straight to the app handler. Most state is static, so a
 * newer factory replaces the handler and chat service of any earlier one.
 */
package com.fenvono.dp_nbtlibs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenvono.io.DataWriter;

/**
 * Description: SDK入口。搜索、连接、发送数据、断开，结果以消息发给应用的 Handler
 */
public class BluetoothFactory implements BluetoothAdapter.LeScanCallback {

	/** 搜索到设备时发给应用的消息，数据 "name" 和 "address" */
	public static final int MESSAGE_DEVICE_FOUND = 10;

	/**
	 * These fields are static, so every reader sees the values set by the latest factory.
	 */
	public static Handler mcallbackHandler = null;
	public static BluetoothChatService mChatService = null;
	public static boolean is_connectbt = false;
	public static boolean isconnecting = false;
	public static boolean stopScan = false;
	public static boolean ischeckpage = false;
	public static boolean isquezhi = false;

	// BleDataListener 拼接数据用
	String receivedHex = "";

	private final Context context;
	private final BluetoothEventHandler eventHandler;
	private final DataWriter dataWriter;
	/**
	 * Until the first connect this stays false, so write goes to the chat service.
	 */
	private boolean bleConnection = false;

	public BluetoothFactory(Context context, Handler callbackHandler) {
		this.context = context;
		mcallbackHandler = callbackHandler;
		eventHandler = new BluetoothEventHandler(this);
		mChatService = new BluetoothChatService(eventHandler);
		dataWriter = new DataWriter(new BleDataListener(this));
	}

	/**
	 * @param issearch true开始搜索，false停止搜索
	 */
	public void searchDevices(boolean issearch) {
		// The request is posted rather than run here, so the scan changes only when eventHandler
		// handles message 20006.
		Message msg = eventHandler.obtainMessage(20006);
		msg.getData().putBoolean("issearch", issearch);
		eventHandler.sendMessage(msg);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Message msg = new Message();
		msg.what = MESSAGE_DEVICE_FOUND;
		msg.getData().putString("name", device.getName());
		msg.getData().putString("address", device.getAddress());
		// The adapter calls this for each scan result. The result reaches the app directly,
		// without passing through eventHandler.
		mcallbackHandler.sendMessage(msg);
	}

	/**
	 * 按地址连接，只支持BLE的设备走GATT，其他走经典蓝牙
	 */
	public void connect(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// Dual-mode and unknown device types take the classic link.
		bleConnection = device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
		if (bleConnection) {
			dataWriter.connect(context, device);
		}
		else {
			mChatService.connect(device);
		}
	}

	public void write(byte[] data) {
		if (bleConnection) {
			dataWriter.write(data);
		}
		else {
			mChatService.write(data);
		}
	}

	public void disconnect() {
		// Both transports are closed whichever one was used. The chat service reports STATE_NONE
		// even when it was idle.
		mChatService.stop();
		dataWriter.close();
	}

	/**
	 * @param hex 打印机回复 "1F 2D 42 xx"，第四个字节是电压(0.1V)
	 */
	String batteryPercent(String[] hex) {
		// For example, byte 25 is 37, which gives 3.7 V and then 50% from percentOf. Byte 29 is
		// 41, which gives 4.1 V and returns 100%.
		float f = Integer.parseInt(hex[3], 16) / 10f;
		if (f >= 4.1f) {
			return "100%";
		}
		return percentOf(f) + "%";
	}

	/**
	 * 以4.1V为100%，取整数，不低于0。BleDataListener 也用它
	 */
	static int percentOf(float f) {
		// Maps 3.3 to 4.1 V linearly onto 0 to 100 and truncates. At 3.7 V, 1 - 0.4/0.8 = 0.5,
		// giving 50. At 4.0 V the float math gives just under 87.5, giving 87. Below 3.3 V the
		// result clamps to 0.
		return Math.max(0, (int) ((float) (1 - (4.1f - f) / 0.8) * 100));
	}
}

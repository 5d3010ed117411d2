/*
 * Acts as a GATT client for BLE printers and serves as its own callback. connect closes any
 * previous link and calls connectGatt. Once connected, it discovers services, turns on every
 * notifying characteristic and keeps the first writable one. write only sends after that discovery
 * has finished; before it, data is dropped. Notification values go to the listener unchanged. The
 * static helpers convert between bytes and hex text with spaces.
 */
package com.fenvono.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * Description: BLE打印机的GATT连接，写数据到写特征，把通知特征收到的数据交给 DataListener
 */
public final class DataWriter extends BluetoothGattCallback {

	// Client Characteristic Configuration descriptor, written to switch notifications on
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final DataListener listener;
	private BluetoothGatt gatt = null;
	/**
	 * This is null until onServicesDiscovered finds a writable characteristic, and again after
	 * close.
	 */
	private BluetoothGattCharacteristic writeCharacteristic = null;

	public DataWriter(DataListener listener) {
		this.listener = listener;
	}

	public void connect(Context context, BluetoothDevice device) {
		close();
		// autoConnect false asks for a direct connection attempt rather than a background one.
		gatt = device.connectGatt(context, false, this);
	}

	public void write(byte[] data) {
		if (gatt != null && writeCharacteristic != null) {
			writeCharacteristic.setValue(data);
			// The whole array goes out as one characteristic write. Nothing here splits it to fit
			// the link's packet size.
			gatt.writeCharacteristic(writeCharacteristic);
		}
	}

	public void close() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		writeCharacteristic = null;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			gatt.discoverServices();
		}
	}

	/**
	 * 找到打印机的通知特征和写特征
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		for (BluetoothGattService service : gatt.getServices()) {
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				int properties = c.getProperties();
				// Every notifying characteristic is enabled, both locally and through its remote
				// descriptor, not just the first one found.
				if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					gatt.setCharacteristicNotification(c, true);
					BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD);
					if (descriptor != null) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					}
				}
				// The first writable characteristic in service order wins, and a later one never
				// replaces it.
				if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
					writeCharacteristic = c;
				}
			}
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		listener.onDataReceived(characteristic.getValue());
	}

	/**
	 * 字节数组转十六进制字符串，每个字节两位大写并跟一个空格，如 "1F 2D 42 "
	 */
	public static String toHexString(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Masking stops negative bytes from sign-extending, so (byte) 0xFE prints as FE and
			// not FFFFFFFE.
			sb.append(String.format("%02X ", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节数组，忽略空格
	 */
	public static byte[] hexToBytes(String hex) {
		hex = hex.replace(" ", "");
		// With an odd number of digits the last one is ignored. A pair that is not hex throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}

package com.fenvono.dp_nbtlibs;

import android.os.Message;

import com.fenvono.io.DataListener;
import com.fenvono.io.DataWriter;

import java.io.UnsupportedEncodingException;

/**
 * Description: 蓝牙数据监听，拼接收到的十六进制数据，收到换行后解码并回调给 mcallbackHandler
 */
final class BleDataListener implements DataListener {

	private BluetoothFactory factory = null;

	BleDataListener(BluetoothFactory factory) {
		this.factory = factory;
	}

	/**
	 * Method: onDataReceived
	 * @param buffer 收到的原始数据
	 */
	@Override
	public final void onDataReceived(byte[] buffer) {

		String sResult = "";
		try {
			// Chunks pile up in factory.receivedHex. Nothing is decoded until a CR or LF code
			// appears; then the whole buffer is decoded as GBK and cleared.
			factory.receivedHex += DataWriter.toHexString(buffer, buffer.length);
			if (factory.receivedHex.indexOf("0d") >= 0 || factory.receivedHex.indexOf("0a") >= 0 || factory.receivedHex.indexOf("0D") >= 0 || factory.receivedHex.indexOf("0A") >= 0) {

				byte hexValue[] = DataWriter.hexToBytes(factory.receivedHex);
				sResult = new String(hexValue, "GBK");
				factory.receivedHex = "";
				// A "}" marks a voltage reply with one wrapper character at each end. Any other
				// line goes out raw as message 33.
				if (sResult.indexOf("}") >= 0) {
					// 去掉首尾的括号后得到电压值
					sResult = sResult.trim().substring(1, sResult.trim().length() - 1);
					float f = Float.parseFloat(sResult);
					// 大于等于4.1V表示100%
					if (f >= 4.1f) {
						Message msg = new Message();
						msg.what = 32;
						msg.getData().putString("Voltage", "100%");
						BluetoothFactory.mcallbackHandler.sendMessage(msg);
					}
					else {
						/**
						 * 根据4.1V作标准100%来算出最终值
						 */
						// The whole percent, not below 0. For example, 3.7 V gives about 50.0,
						// which is sent as "50%".
						String percent = BluetoothFactory.percentOf(f) + "";
						Message msg = new Message();
						msg.what = 32;
						msg.getData().putString("Voltage", percent + "%");
						BluetoothFactory.mcallbackHandler.sendMessage(msg);
					}

				}
				else {
					Message msg = new Message();
					msg.what = 33;
					msg.getData().putString("BLEBACKDATA", sResult);
					BluetoothFactory.mcallbackHandler.sendMessage(msg);
				}

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

}

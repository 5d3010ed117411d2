/*
 * DataWriter hands each notification's raw bytes to its owner through this callback.
 */
package com.fenvono.io;

/**
 * Description: 接收BLE打印机通过通知特征发来的数据
 */
public interface DataListener {

	void onDataReceived(byte[] buffer);
}

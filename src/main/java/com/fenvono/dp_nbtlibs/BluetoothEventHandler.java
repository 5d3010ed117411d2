/*
 * Runs on the Android message loop and handles three kinds of internal message: a scan request, a
 * change in connection state and a raw reply from the printer. Each one updates the static flags
 * of BluetoothFactory and becomes a new Message posted to BluetoothFactory.mcallbackHandler, with
 * the result carried in the what code and Bundle keys. A connected state also starts printer
 * verification through PrinterCommands. The reply to that verification comes back through the
 * reply branch to PrinterCommands.checkVerifyReply, so both branches share PrinterCommands' static
 * verify state.
 */
package com.fenvono.dp_nbtlibs;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;

import com.fenvono.dp_nbtlibs.util.PrinterCommands;
import com.fenvono.io.DataWriter;

import java.io.UnsupportedEncodingException;

/**
 * Description: 内部Handler类，处理连接状态、打印机返回数据以及蓝牙搜索等事件
 */
final class BluetoothEventHandler extends Handler {

	/**
	 * Supplies the LE scan callback and the battery conversion; connection flags and the callback
	 * handler are read statically from BluetoothFactory instead.
	 */
	private BluetoothFactory factory = null;

	BluetoothEventHandler(BluetoothFactory factory) {
		this.factory = factory;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {

		//开始或停止搜索
		case 20006:
			//得到是否是开始搜索
			boolean issearch = msg.getData().getBoolean("issearch");
			// Without an adapter the message is dropped and no flag, not even stopScan, is
			// changed.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				//该设备没有蓝牙
				break;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
			// stopScan is set true while a scan is requested and false once it is stopped; the
			// factory itself is the LE scan callback in both calls, so start and stop pass the
			// same object, as stopLeScan requires.
			if (!issearch) {
				//停止蓝牙搜索
				BluetoothFactory.stopScan = false;
				mBluetoothAdapter.stopLeScan(factory);
			}
			else {
				// 开启蓝牙搜索
				BluetoothFactory.stopScan = true;
				mBluetoothAdapter.startLeScan(factory);
			}
			break;
		//连接状态变化
		case 20001:
			// msg.arg1 carries a BluetoothChatService state; each reporting case sends what 9 with
			// state "1" connected, "2" failed, "0" none or "3" lost, while connecting only sets
			// the flags.
			switch (msg.arg1) {
			case BluetoothChatService.STATE_CONNECTED:// 已经连接
				BluetoothFactory.is_connectbt = true;
				BluetoothFactory.isconnecting = false;
				Message connectedMsg = new Message();
				connectedMsg.what = 9;
				connectedMsg.getData().putString("state", "1");
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(connectedMsg);
				}
				// The index is reset before startVerify so that each new connection starts
				// verification from the same point; the printer's answer is handled in the 20002
				// branch below.
				PrinterCommands.verifyIndex = -1;
				PrinterCommands.startVerify(BluetoothFactory.mChatService);
				break;
			case BluetoothChatService.STATE_CONNECTING://正在连接 
				BluetoothFactory.isconnecting = true;
				BluetoothFactory.is_connectbt = false;
				break;
			case BluetoothChatService.STATE_FAILED:
				BluetoothFactory.is_connectbt = false;
				Message failedMsg = new Message();
				failedMsg.what = 9;
				failedMsg.getData().putString("state", "2");
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(failedMsg);
				}
				break;
			case BluetoothChatService.STATE_NONE://断开连接

				BluetoothFactory.is_connectbt = false;
				BluetoothFactory.isconnecting = false;
				Message closedMsg = new Message();
				closedMsg.what = 9;
				closedMsg.getData().putString("state", "0");
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(closedMsg);
				}

				break;
			case BluetoothChatService.STATE_LOST:
				BluetoothFactory.is_connectbt = false;
				//通知用户蓝牙设备已断开
				Message lostMsg = new Message();
				lostMsg.what = 9;
				lostMsg.getData().putString("state", "3");
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(lostMsg);
				}
				break;
			}
			break;

		//收到打印机返回的数据
		case 20002:
			// msg.obj must be the received byte array; any other type throws ClassCastException
			// here.
			byte[] reply = (byte[]) msg.obj;
			String replyText = "";
			try {
				replyText = new String(reply, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Every reply is forwarded whole as spaced hex text under BLEBACKDATA before it is
			// classified, so the callback sees it even when no header below matches.
			String replyHex = DataWriter.toHexString(reply, reply.length);
			//BLE数据传出
			Message dataMsg = new Message();
			dataMsg.what = 33;
			dataMsg.getData().putString("BLEBACKDATA", replyHex);
			BluetoothFactory.mcallbackHandler.sendMessage(dataMsg);

			// 前三个字节用来判断返回数据的类型
			String head = DataWriter.toHexString(reply, Math.min(3, reply.length));
			// Math.min stops a reply of one or two bytes from being read past its end.
			head = head.trim();
			// The else-if chain reports at most one type per reply. For a paper reply the head is
			// also searched for "12": FE 23 12 gives state "1" and FE 23 00 gives "0".
			if (head.indexOf("FE 23") >= 0 || head.indexOf("EF 23") >= 0) {
				//正在检测是否有纸
				Message paperMsg = new Message();
				paperMsg.what = 25;
				if (head.trim().indexOf("12") >= 0) {
					paperMsg.getData().putString("state", "1");

				}
				else {
					paperMsg.getData().putString("state", "0");
				}
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(paperMsg);
				}
			}
			else if (head.indexOf("1F 2D 42") >= 0) {
				Message voltageMsg = new Message();
				voltageMsg.what = 32;
				// The whole reply, split into its hex tokens, is turned into the percent text by
				// the factory.
				String percent = factory.batteryPercent(replyHex.split(" "));
				voltageMsg.getData().putString("Voltage", percent);
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(voltageMsg);
				}
			}
			else if (head.indexOf("FC 4F 4B") >= 0) {
				Message printStateMsg = new Message();
				printStateMsg.what = 34;
				printStateMsg.getData().putBoolean("printstate", true);
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(printStateMsg);
				}
			}
			else if (head.indexOf("FC 6E 6F") >= 0) {
				Message printStateMsg = new Message();
				printStateMsg.what = 34;
				printStateMsg.getData().putBoolean("printstate", false);
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(printStateMsg);
				}
			}

			// ischeckpage is one-shot. The next reply reports paper state and sets isquezhi from
			// its bytes, then the flag is cleared.
			if (BluetoothFactory.ischeckpage) {
				//正在检测是否有纸
				Message paperMsg = new Message();
				paperMsg.what = 25;
				if (head.trim().indexOf("12") >= 0) {
					paperMsg.getData().putString("state", "1");
				}
				else {
					paperMsg.getData().putString("state", "0");
				}
				if (BluetoothFactory.mcallbackHandler != null) {
					BluetoothFactory.mcallbackHandler.sendMessage(paperMsg);
				}
				// The search covers the whole reply, not only its head: a reply of 12 0C sets
				// isquezhi false, and one of 12 00 sets it true.
				if (replyHex.indexOf("1A") >= 0 || replyHex.indexOf("0C") >= 0 || replyHex.indexOf("50") >= 0 || replyHex.indexOf("72") >= 0) {
					BluetoothFactory.isquezhi = false;
				}
				else {
					BluetoothFactory.isquezhi = true;
				}
				BluetoothFactory.ischeckpage = false;
			}

			// The flag is cleared first, so only one reply is checked. The reply must contain "00
			// 00 00", and the hex text before it is passed as replyCrc; a reply without it passes
			// "", a wrong answer.
			if (PrinterCommands.waitingVerifyReply) {
				PrinterCommands.waitingVerifyReply = false;
				// With replyHex "AB CD 00 00 00" the index is 6 and replyCrc is "AB CD ", trailing
				// space included.
				String replyCrc = replyHex.substring(0, Math.max(0, replyHex.indexOf("00 00 00")));
				PrinterCommands.checkVerifyReply(replyCrc, BluetoothFactory.mChatService);
			}

			break;

		}
	}

}

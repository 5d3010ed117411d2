/*
 * Keeps one RFCOMM link to a classic Bluetooth device over the Serial Port Profile UUID. connect
 * closes any earlier socket, reports connecting, and starts a thread that opens the socket and
 * then reads until the stream ends, posting each chunk to handler. write and stop run on the
 * caller's thread. The socket field is shared state guarded by this object's lock. A thread only
 * stores its output stream or reports a lost link while socket still holds its own socket, so
 * stop() or a newer connect() retires an older thread without it touching the new link.
 */
package com.fenvono.dp_nbtlibs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Description: 经典蓝牙(RFCOMM串口)连接。状态变化以消息20001(arg1为状态)、收到的数据以消息20002(obj为字节)发给 handler
 */
public final class BluetoothChatService {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * These values go out as arg1 of message 20001.
	 */
	static final int STATE_NONE = 0;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;
	static final int STATE_LOST = 17;
	static final int STATE_FAILED = 34;

	private final Handler handler;
	/**
	 * The socket is set before the blocking connect so that stop() can close it and abort the
	 * attempt. It is null whenever there is no link.
	 */
	private BluetoothSocket socket = null;
	private OutputStream outputStream = null;

	public BluetoothChatService(Handler handler) {
		this.handler = handler;
	}

	public synchronized void connect(final BluetoothDevice device) {
		closeSocket();
		setState(STATE_CONNECTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndRead(device);
			}
		}).start();
	}

	/**
	 * Before the link is up, or after it is closed, data is dropped without notice. An IOException
	 * is only printed.
	 */
	public synchronized void write(byte[] data) {
		if (outputStream == null) {
			return;
		}
		try {
			outputStream.write(data);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void stop() {
		closeSocket();
		setState(STATE_NONE);
	}

	private void connectAndRead(BluetoothDevice device) {
		BluetoothSocket s = null;
		InputStream in;
		try {
			s = device.createRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				socket = s;
			}
			// This call blocks outside the lock, so stop() can close s meanwhile, which makes
			// connect throw.
			s.connect();
			in = s.getInputStream();
			synchronized (this) {
				if (socket != s) {
					// stop() came first
					return;
				}
				outputStream = s.getOutputStream();
			}
		} catch (IOException e) {
			synchronized (this) {
				// Only the current attempt clears the shared fields, so a stopped attempt never
				// closes a newer socket.
				if (s != null && socket == s) {
					closeSocket();
				}
			}
			setState(STATE_FAILED);
			return;
		}
		setState(STATE_CONNECTED);
		byte[] buffer = new byte[1024];
		try {
			int n;
			// A return of -1 ends the loop. Each chunk is copied because buffer is reused on the
			// next read.
			while ((n = in.read(buffer)) >= 0) {
				handler.obtainMessage(20002, Arrays.copyOf(buffer, n)).sendToTarget();
			}
		} catch (IOException e) {
			// closed below
		}
		synchronized (this) {
			if (socket == s) {
				// The printer ended the link, not stop()
				closeSocket();
				setState(STATE_LOST);
			}
		}
	}

	/**
	 * Every caller holds this object's lock. Fields are cleared even if close throws.
	 */
	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket = null;
		outputStream = null;
	}

	private void setState(int state) {
		handler.obtainMessage(20001, state, -1).sendToTarget();
	}
}

/*
 * A plain stand-in for a Bluetooth printer, for the tests and the example on Robolectric: it is not
 * a printer and prints nothing.
 * It shows itself to a running LE scan.
 * Classic side: on the RFCOMM socket that Robolectric hands out it keeps every byte the SDK sends,
 * answers each verify command (1F 56 n, then n challenge bytes) with HexCodec.encode of the
 * challenge then 00 00 00 (or a wrong answer without 00 00 00), sends the replies a caller gives
 * it, and ends its side of the link when the SDK closes the socket.
 * BLE side: a GATT service with a notify and a write characteristic; it accepts the connection, keeps
 * the bytes written to it and notifies the values a caller gives it.
 */
package com.fenvono.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.fenvono.dp_nbtlibs.util.HexCodec;
import com.fenvono.io.DataWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class PrinterStandIn {

    public final BluetoothDevice device;
    /** Verify commands received so far. */
    public volatile int challenges = 0;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothSocket socket;
    private OutputStream toSdk;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private PrinterStandIn(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Stand-in printer");
    }

    /** A classic printer; one that does not answer right fails every check. */
    public static PrinterStandIn classic(String address, boolean answersRight) throws IOException {
        PrinterStandIn printer = new PrinterStandIn(address);
        // Robolectric hands the same socket to every createRfcommSocketToServiceRecord call
        printer.socket = printer.device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        printer.toSdk = shadowOf(printer.socket).getInputStreamFeeder();
        InputStream fromSdk = shadowOf(printer.socket).getOutputStreamSink();
        Thread thread = new Thread(() -> printer.serve(fromSdk, answersRight));
        thread.setDaemon(true);
        thread.start();
        return printer;
    }

    /** A classic printer that refuses the connection. */
    public static PrinterStandIn refusing(String address) throws IOException {
        PrinterStandIn printer = new PrinterStandIn(address);
        BluetoothSocket socket = printer.device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        return printer;
    }

    /** An LE-only printer. */
    public static PrinterStandIn ble(String address) {
        PrinterStandIn printer = new PrinterStandIn(address);
        shadowOf(printer.device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        printer.notifyCharacteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(printer.notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                printer.keep(value, value.length);
                return super.setValue(value);
            }
        });
        shadowOf(printer.device).setGattConnectionInterceptor(gatt -> {
            printer.gatt = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(address);
        });
        return printer;
    }

    /** Shows this printer to each LE scan that runs, as its advertisement would. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Each scan gets a fixed signal strength of -40 and an empty scan record, whereas a
            // real advertisement delivers its advertised data and a measured signal strength.
            scan.onLeScan(device, -40, new byte[0]);
        }
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Sends a reply to the SDK. */
    public void reply(byte[] data) throws IOException {
        toSdk.write(data);
        toSdk.flush();
    }

    /** Drops the link from the printer's side. */
    public void drop() throws IOException {
        toSdk.close();
    }

    /** Notifies a value on the BLE notify characteristic. */
    public void notify(byte[] value) {
        notifyCharacteristic.setValue(value);
        // The callback is called directly, whether or not the SDK enabled notifications on this
        // characteristic, while Android delivers notifications only for characteristics enabled
        // with setCharacteristicNotification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
    }

    /** Runs the main looper, where the SDK's messages wait, until done or 10 seconds have passed. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private synchronized void keep(byte[] data, int length) {
        received.write(data, 0, length);
    }

    private void serve(InputStream fromSdk, boolean answersRight) {
        byte[] buffer = new byte[4096];
        boolean connected = false;
        try {
            while (true) {
                connected |= socket.isConnected();
                if (connected && !socket.isConnected()) {
                    // the SDK closed the socket: end this side too, as a real link would
                    toSdk.close();
                    return;
                }
                if (fromSdk.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int n = fromSdk.read(buffer);
                keep(buffer, n);
                if (n >= 3 && buffer[0] == 0x1F && buffer[1] == 0x56) {
                    challenges++;
                    String challenge = new String(buffer, 3, buffer[2]);
                    reply(DataWriter.hexToBytes(answersRight ? HexCodec.encode(challenge) + "000000" : "55"));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }
}

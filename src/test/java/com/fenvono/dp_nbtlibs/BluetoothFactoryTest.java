/*
 * Tests the SDK against PrinterStandIn under Robolectric. It covers scanning, the classic connect
 * with its check, writes, disconnect, printer replies turned into app messages, the battery math,
 * and the BLE path. Each test gets a new factory whose handler keeps a copy of every app message.
 * next idles the main looper until a message with the given what exists and removes the first one,
 * so messages of one kind are read in order. connectedPrinter is the shared setup: connect, expect
 * state "1" on message 9, then consume the check reply on 33.
 */
package com.fenvono.dp_nbtlibs;

import static com.fenvono.stub.PrinterStandIn.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvono.dp_nbtlibs.util.PrinterCommands;
import com.fenvono.stub.PrinterStandIn;
import com.printer.command.EscPosEncoder;
import com.printer.command.PrintCommands;
import com.printer.util.ByteArrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFactoryTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private final List<Message> messages = new ArrayList<>();
    private final BluetoothFactory factory = new BluetoothFactory(RuntimeEnvironment.getApplication(),
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The copy is needed because the looper recycles a Message after handleMessage
                    // returns, which would clear its what and data.
                    Message copy = new Message();
                    copy.copyFrom(msg);
                    messages.add(copy);
                }
            });

    /** The data of the next message of that what not yet taken. */
    private Bundle next(int what) throws InterruptedException {
        // Only the first match is removed, so a later call reads the next message of that kind,
        // never the same one twice.
        idleUntil(() -> messages.stream().anyMatch(m -> m.what == what));
        for (Message m : messages) {
            if (m.what == what) {
                messages.remove(m);
                return m.getData();
            }
        }
        throw new AssertionError("no message " + what);
    }

    private PrinterStandIn connectedPrinter() throws Exception {
        PrinterStandIn printer = PrinterStandIn.classic(ADDRESS, true);
        factory.connect(ADDRESS);
        // Message 9 carries the link state as a string in its data. "1" here means the link came
        // up.
        assertEquals("1", next(9).getString("state"));
        next(33); // the answer to the check
        return printer;
    }

    @Test
    public void searchReportsEachDeviceFound() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        factory.searchDevices(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothFactory.stopScan);
        // The factory itself is the registered LE scan callback.
        assertEquals(factory, shadowOf(adapter).getSingleLeScanCallback());

        PrinterStandIn printer = PrinterStandIn.ble(ADDRESS);
        printer.advertise();
        // Advertising reaches onLeScan, which sends message 10 straight to the app.
        Bundle found = next(BluetoothFactory.MESSAGE_DEVICE_FOUND);
        assertEquals("Stand-in printer", found.getString("name"));
        assertEquals(ADDRESS, found.getString("address"));

        factory.searchDevices(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the search unregisters the callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectCheckSendAndDisconnect() throws Exception {
        PrinterStandIn printer = connectedPrinter();
        // The first answer was right, so the printer saw exactly one challenge.
        assertEquals(1, printer.challenges);
        assertTrue(BluetoothFactory.is_connectbt);

        byte[] data = ByteArrays.concat(new byte[][] {EscPosEncoder.buildTextCommand("Hi", 0, 0, 0),
                PrintCommands.buildPageSize(400, 300), PrintCommands.buildEndCommand()});
        int before = printer.received().length;
        factory.write(data);
        // This waits for at least the new bytes, then compares everything after the check bytes
        // with data, byte for byte.
        idleUntil(() -> printer.received().length >= before + data.length);
        byte[] received = printer.received();
        assertArrayEquals(data, Arrays.copyOfRange(received, before, received.length));

        factory.disconnect();
        assertEquals("0", next(9).getString("state"));
        assertFalse(BluetoothFactory.is_connectbt);
    }

    @Test
    public void wrongAnswersDisconnectAfterThreeChallenges() throws Exception {
        // false makes every answer wrong, so the check sends three challenges and then stops the
        // link: state "1" is followed by "0".
        PrinterStandIn printer = PrinterStandIn.classic(ADDRESS, false);
        factory.connect(ADDRESS);
        assertEquals("1", next(9).getString("state"));
        assertEquals("0", next(9).getString("state"));
        assertEquals(3, printer.challenges);
    }

    @Test
    public void refusedConnectionFails() throws Exception {
        // refusing makes the socket connect fail, and the app then sees state "2".
        PrinterStandIn.refusing(ADDRESS);
        factory.connect(ADDRESS);
        assertEquals("2", next(9).getString("state"));
    }

    @Test
    public void repliesReachTheAppThenTheLinkIsLost() throws Exception {
        PrinterStandIn printer = connectedPrinter();
        // 0x25 is 37, or 3.7 V. The raw reply reaches the app on 33 as hex text with spaces, and
        // the battery level reaches it on 32 as 50%.
        printer.reply(new byte[] {0x1F, 0x2D, 0x42, 0x25});
        assertEquals("1F 2D 42 25 ", next(33).getString("BLEBACKDATA"));
        assertEquals("50%", next(32).getString("Voltage"));
        // Each of these reply kinds is expected on its own message: 25 with a state, and 34 with
        // printstate true and then false.
        printer.reply(new byte[] {(byte) 0xFE, 0x23, 0x12});
        assertEquals("1", next(25).getString("state"));
        printer.reply(new byte[] {(byte) 0xFC, 0x4F, 0x4B});
        assertTrue(next(34).getBoolean("printstate"));
        printer.reply(new byte[] {(byte) 0xFC, 0x6E, 0x6F});
        assertFalse(next(34).getBoolean("printstate"));

        // asked about paper, any reply is read as the paper state, once
        BluetoothFactory.ischeckpage = true;
        // While ischeckpage is set, the next reply is taken as the paper answer: 25 with "0",
        // isquezhi set, and the flag cleared again.
        printer.reply(new byte[] {1, 2, 3});
        assertEquals("0", next(25).getString("state"));
        assertTrue(BluetoothFactory.isquezhi);
        assertFalse(BluetoothFactory.ischeckpage);
        // a one-byte status reply with one of the bytes looked for
        BluetoothFactory.ischeckpage = true;
        // The single byte 0x1A also gives state "0", but leaves isquezhi false.
        printer.reply(new byte[] {0x1A});
        assertEquals("0", next(25).getString("state"));
        assertFalse(BluetoothFactory.isquezhi);

        // drop ends the stream on the printer's side. The read loop finishes while socket still
        // matches, so STATE_LOST is reported and the app sees "3".
        printer.drop();
        assertEquals("3", next(9).getString("state"));
    }

    @Test
    public void voltageIsFullFrom41Volts() {
        // 0x29 is 41, or 4.1 V, which reaches the cap. 0x28 is 40, or 4.0 V, which percentOf
        // truncates to 87.
        assertEquals("100%", factory.batteryPercent("1F 2D 42 29".split(" ")));
        assertEquals("87%", factory.batteryPercent("1F 2D 42 28".split(" ")));
    }

    @Test
    public void blePrinterGetsDataAndItsLinesReachTheApp() throws Exception {
        // ble gives an LE-only device, so connect takes the GATT path.
        PrinterStandIn printer = PrinterStandIn.ble(ADDRESS);
        factory.connect(ADDRESS);
        byte[] data = EscPosEncoder.buildQrCodeCommand("hello", 3, 0);
        factory.write(data);
        // The bytes are checked without idling, so here the write reaches the printer before write
        // returns.
        assertArrayEquals(data, printer.received());

        // a battery line split over two notifications
        printer.notify("{3.".getBytes());
        printer.notify("7}\r\n".getBytes());
        // The two pieces are joined before parsing, and 3.7 gives 50% as the classic reply does.
        assertEquals("50%", next(32).getString("Voltage"));
        printer.notify("OK\r\n".getBytes());
        // Other lines reach the app on 33 as text, line end included.
        assertEquals("OK\r\n", next(33).getString("BLEBACKDATA"));

        factory.disconnect();
        // After disconnect, the GATT client opened for this device must be closed.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(printer.device).getBluetoothGatts().get(0));
        assertTrue(gatt.isClosed());
    }
}

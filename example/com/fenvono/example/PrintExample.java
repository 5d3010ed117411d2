/*
 * Runs the SDK from start to finish the way an app would, under Robolectric, against a
 * PrinterStandIn at a fixed address. The steps are: start and stop a scan, connect and wait for
 * the printer's reply to the check, write a receipt job and a label job, then disconnect. Each
 * call only starts work. idleUntil then runs the main looper until a static flag, a recorded
 * message or a byte count shows that step is done, so every wait has to come before the step that
 * depends on it. The app Handler only prints each message and keeps its what in got.
 */
package com.fenvono.example;

import static com.fenvono.stub.PrinterStandIn.idleUntil;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvono.dp_nbtlibs.BluetoothFactory;
import com.fenvono.stub.PrinterStandIn;
import com.printer.command.EscPosEncoder;
import com.printer.command.PrintCommands;
import com.printer.util.ByteArrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's use of the SDK, run in the Robolectric host against the printer stand-in (README):
 * search, connect, print a receipt and a label, disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void run() throws Exception {
        String address = "00:11:22:33:44:55";
        // As in BluetoothFactoryTest, passing true gives a printer whose answer passes the check,
        // so the link stays up; false ends in a disconnect after three challenges.
        PrinterStandIn printer = PrinterStandIn.classic(address, true);
        List<Integer> got = new ArrayList<>();
        BluetoothFactory factory = new BluetoothFactory(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        System.out.println("message " + msg.what + " " + msg.getData());
                        got.add(msg.what);
                    }
                });

        factory.searchDevices(true);
        // searchDevices only posts message 20006. The tests show that the request has been handled
        // once stopScan is true.
        idleUntil(() -> BluetoothFactory.stopScan);
        printer.advertise();
        factory.searchDevices(false);

        factory.connect(address);
        // connected, then the printer's answer to the check arrives as message 33
        idleUntil(() -> got.contains(33));

        byte[] receipt = ByteArrays.concat(new byte[][] {
                EscPosEncoder.buildTextCommand("Tea House", 2, 2, 0),
                EscPosEncoder.buildKeyValueBlock("Green tea", 0, "2", 200, "x", 260, "5.00", 320),
                EscPosEncoder.buildQrCodeCommand("order 1024", 3, 2)});
        byte[] label = ByteArrays.concat(new byte[][] {
                PrintCommands.buildPageSize(400, 240),
                PrintCommands.buildGbkText(20, 20, 3, 1, "Order 1024"),
                PrintCommands.buildBarcode(20, 80, 0, 1, 0, 2, "1024"),
                PrintCommands.buildEndCommand()});
        // The first challenge has already reached the printer, so before counts those bytes: 2
        // head bytes, 1 length byte and 8 characters, which is 11.
        int before = printer.received().length;
        factory.write(receipt);
        factory.write(label);
        // With 11 check bytes, this wait ends when received() holds exactly 11 plus both job
        // lengths.
        idleUntil(() -> printer.received().length == before + receipt.length + label.length);

        factory.disconnect();
        // is_connectbt is static and shared with the SDK, so its change is the only sign that the
        // disconnect went through.
        idleUntil(() -> !BluetoothFactory.is_connectbt);
        System.out.println("the printer received " + printer.received().length + " bytes: "
                + before + " of the check, " + receipt.length + " of the receipt, " + label.length + " of the label");
    }
}

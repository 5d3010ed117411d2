/*
 * Pins the exact bytes EscPosEncoder's builders produce, using Robolectric's native graphics so
 * bitmaps hold real pixels. The picture tests use pictures 16 dots wide and 8 rows tall, so the
 * output is eight one-row commands of ten bytes each: eight header bytes, then the left and right
 * eight dots. row builds one of these commands, and assertRows checks all eight after any leading
 * alignment bytes. The text, barcode, QR and receipt tests compare whole command arrays or slices
 * of them.
 */
package com.printer.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscPosEncoderTest {

    /** A width x 8 picture, black where x < blackWidth. */
    static Bitmap picture(int width, int blackWidth) {
        // Black columns start at the left, so blackWidth 8 fills the left byte with 0xFF, and 12
        // gives 0xFF followed by 0xF0.
        Bitmap bitmap = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < blackWidth; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    /** One GS v 0 row command for a 16-dot row. */
    private static byte[] row(int mode, int left, int right) {
        // After the mode come a width of 2 bytes and a height of 1 row, each as a low and high
        // byte, then the row's two picture bytes.
        return new byte[] {29, 118, 48, (byte) mode, 2, 0, 1, 0, (byte) left, (byte) right};
    }

    private static void assertRows(byte[] bs, int start, byte[] row) {
        // Exactly eight rows must follow start, each one equal to row.
        assertEquals(start + 8 * row.length, bs.length);
        for (int i = start; i < bs.length; i += row.length) {
            assertArrayEquals(row, Arrays.copyOfRange(bs, i, i + row.length));
        }
    }

    @Test
    public void textLine() {
        assertArrayEquals(new byte[] {27, 64, 27, 51, 32, 29, 33, 17, 27, 97, 1, 'H', 'i', 13, 10},
                EscPosEncoder.buildTextCommand("Hi", 2, 2, 20));
    }

    @Test
    public void barcode() {
        assertArrayEquals(new byte[] {27, 64, 27, 97, 2, 29, 72, 2, 29, 104, 80, 0, 29, 119, 2, 0,
                29, 107, 69, 3, '1', '2', '3'}, EscPosEncoder.buildBarcodeCommand("123", 2, 80, 5, 2, 3));
    }

    @Test
    public void qrCodeStoresContentLengthPlusThree() {
        // hello has 5 bytes, so the length field of the store command is 5 + 3 = 8.
        byte[] bs = EscPosEncoder.buildQrCodeCommand("hello", 4, 2);
        assertArrayEquals(new byte[] {27, 64, 29, 40, 107, 3, 0, 49, 67, 4, 29, 40, 107, 3, 0, 49, 69, 48,
                29, 40, 107, 8, 0, 49, 80, 48, 'h', 'e', 'l', 'l', 'o', 27, 97, 1,
                29, 40, 107, 3, 0, 49, 82, 48, 29, 40, 107, 3, 0, 49, 81, 48}, bs);
        // more than 12 bytes: the other branch of the length byte
        bs = EscPosEncoder.buildQrCodeCommand("0123456789abcdefghij", 3, 1);
        // 20 + 3 = 23 goes in the low byte with 0 in the high byte. The store command starts at
        // 18, after the first 2 bytes and two 8-byte commands.
        assertArrayEquals(new byte[] {29, 40, 107, 23, 0, 49, 80, 48, '0'}, Arrays.copyOfRange(bs, 18, 27));
        // more than 252 bytes: the length takes its high byte too, 300 + 3 = 256 + 47
        bs = EscPosEncoder.buildQrCodeCommand(new String(new char[300]).replace('\0', 'a'), 3, 1);
        assertArrayEquals(new byte[] {29, 40, 107, 47, 1, 49, 80, 48, 'a'}, Arrays.copyOfRange(bs, 18, 27));
    }

    @Test
    public void ditheredPicture() {
        // The argument 3 appears in the three leading bytes as 2. Eight black columns fill the
        // left byte of every row.
        byte[] bs = EscPosEncoder.buildBitmapCommand(picture(16, 8), 16, 3);
        assertArrayEquals(new byte[] {27, 97, 2}, Arrays.copyOf(bs, 3));
        assertRows(bs, 3, row(0, 0xFF, 0));

        // mid gray comes out as about half the dots
        Bitmap gray = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        // 128 is exactly THRESHOLD, so plain thresholding would give no dots at all. Dithering
        // should set about half of the 128 pixels, checked as between 48 and 80.
        gray.eraseColor(Color.rgb(128, 128, 128));
        bs = EscPosEncoder.buildBitmapCommand(gray, 16, 0);
        int dots = 0;
        for (int i = 3; i < bs.length; i += 10) {
            // Bytes 8 and 9 of each ten-byte row are its picture bytes.
            dots += Integer.bitCount(bs[i + 8] & 0xFF) + Integer.bitCount(bs[i + 9] & 0xFF);
        }
        assertTrue("dots " + dots, dots > 48 && dots < 80);
    }

    @Test
    public void blackAndWhitePicture() {
        byte[] bs = EscPosEncoder.buildAlignedBitmapCommand(picture(16, 4), 16, 1, 2);
        assertArrayEquals(new byte[] {27, 97, 1}, Arrays.copyOf(bs, 3));
        // Four black columns set only the top half of the left byte, 0xF0.
        assertRows(bs, 3, row(1, 0xF0, 0));

        // Twelve black columns give 0xFF then 0xF0. Below, 32x16 is scaled to 16x8, so 16 black
        // columns become 8.
        assertRows(EscPosEncoder.buildRasterImage(picture(16, 12), 16), 0, row(0, 0xFF, 0xF0));
        // a wider picture is scaled down to the printer's width
        assertRows(EscPosEncoder.buildRasterImage(picture(32, 16), 16), 0, row(0, 0xFF, 0));
    }

    /**
     * Positions are two bytes, low byte first: 10 is 10, 0; 300 is 44, 1 because 256 + 44; and 400
     * is 144, 1.
     */
    @Test
    public void receiptRow() {
        // each field, the key too, is placed by ESC $ at its size
        assertArrayEquals(new byte[] {27, 64, 27, 36, 10, 0, 'T', 'e', 'a', 27, 36, (byte) 200, 0, '2', 27, 36, 44, 1, 'x',
                27, 36, (byte) 144, 1, '5', 13, 10}, EscPosEncoder.buildKeyValueBlock("Tea", 10, "2", 200, "x", 300, "5", 400));

        // 104 - 5 * 13 = 39 leaves three spaces before the value; 78 - 65 = 13 leaves none
        byte[] padded = EscPosEncoder.buildPaddedKeyValueBlock("T", 10, "2", 200, "x", 300, "12.50", 400, 104);
        assertArrayEquals(new byte[] {27, 64, 27, 36, 10, 0, 'T'}, Arrays.copyOf(padded, 7));
        // The last ten bytes are three spaces, 12.50, then CR and LF.
        assertEquals("   12.50\r\n", new String(padded, padded.length - 10, 10));
        padded = EscPosEncoder.buildPaddedKeyValueBlock("T", 0, "2", 200, "x", 300, "12.50", 400, 78);
        // With 13 dots left over, no spaces come before the value.
        assertEquals("12.50\r\n", new String(padded, padded.length - 7, 7));
    }

    @Test
    public void viewAndTextAsPicture() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setBackgroundColor(Color.BLACK);
        view.layout(0, 0, 16, 8);
        // A 16x8 view that has been laid out with a black background fills both bytes of every
        // row.
        byte[] bs = EscPosEncoder.buildViewImageCommand(view, 16, 2);
        assertArrayEquals(new byte[] {27, 97, 1}, Arrays.copyOf(bs, 3));
        assertRows(bs, 3, row(0, 0xFF, 0xFF));
        // a view that has not been laid out gives nothing
        assertEquals(0, EscPosEncoder.buildViewImageCommand(new View(RuntimeEnvironment.getApplication()), 16, 0).length);

        // 64 dots wide: rows of 8 header and 8 picture bytes, as many as the text is tall
        bs = EscPosEncoder.buildTextImageCommand("HI", 64, 30, 0);
        assertEquals(0, (bs.length - 3) % 16);
        // For font size 30 the test expects at least 30 rows.
        assertTrue("rows " + bs.length / 16, bs.length / 16 >= 30);
        int dots = 0;
        // Counting starts at 3 + 8, the first row's picture bytes, and adds up every row's dots to
        // show the text was drawn.
        for (int i = 3 + 8; i < bs.length; i += 16) {
            for (int k = 0; k < 8; k++) {
                dots += Integer.bitCount(bs[i + k] & 0xFF);
            }
        }
        assertTrue("dots " + dots, dots > 50);
    }
}

/*
 * Checks that PrintCommands builds exact byte arrays for page size, end of page, text, barcodes
 * and images, and that HexCodec.encode turns a short string into hex. Image results are checked by
 * their header and then by the dot bits after it, so those tests need Android drawing to work
 * under Robolectric.
 */
package com.printer.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.fenvono.dp_nbtlibs.util.HexCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * Native graphics mode makes Robolectric draw real pixels; without it the view and text images
 * would come out blank and the image assertions would fail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintCommandsTest {

    /**
     * buildBitmap and buildViewImage at position 5,6 with width 16 must both start with these 13
     * bytes, so image data always begins at index 13.
     */
    private static final byte[] HEADER_16X8 = {26, 33, 1, 5, 0, 6, 0, 16, 0, 8, 0, 0, 17};

    @Test
    public void page() {
        assertArrayEquals(new byte[] {26, 91, 1, 0, 0, 0, 0, (byte) 144, 1, 44, 1, 0}, PrintCommands.buildPageSize(400, 300));
        assertArrayEquals(new byte[] {26, 93, 0, 26, 79, 0}, PrintCommands.buildEndCommand());
    }

    @Test
    public void text() {
        // align 10 falls back to 5
        assertArrayEquals(new byte[] {26, 49, 0, 3, 4, 1, 0, 2, 0, 5, 0, 'A', 'B', 0},
                PrintCommands.buildUtf8Text(1, 2, 3, 10, "AB"));
        assertArrayEquals(new byte[] {26, 84, 1, 44, 1, 2, 0, 0, 96, 16, 51, (byte) 0xD6, (byte) 0xD0, 0},
                PrintCommands.buildGbkText(300, 2, 3, 1, "中"));
        assertArrayEquals(new byte[] {26, 84, 1, 0, 0, 0, 0, 0, 96, 1, 32, 'A', 0},
                PrintCommands.buildGbkTextStyled(0, 0, 20, 0, 1, "A"));
    }

    @Test
    public void barcode() {
        assertArrayEquals(new byte[] {26, 48, 0, 1, 0, 2, 0, 3, 4, 5, 6, '1', '2', 0},
                PrintCommands.buildBarcode(1, 2, 3, 4, 5, 6, "12"));
    }

    @Test
    public void picture() {
        byte[] bs = PrintCommands.buildBitmap(5, 6, 16, EscPosEncoderTest.picture(16, 4));
        assertArrayEquals(HEADER_16X8, Arrays.copyOf(bs, 13));
        // A 16-dot row packs into two bytes, so the data is read two bytes at a time and 16 data
        // bytes make 8 rows.
        for (int i = 13; i < bs.length; i += 2) {
            assertEquals((byte) 0xF0, bs[i]);
            assertEquals(0, bs[i + 1]);
        }
        assertEquals(13 + 16, bs.length);

        View view = new View(RuntimeEnvironment.getApplication());
        // An all-black view must set every dot, so each data byte below is expected to be 0xFF.
        view.setBackgroundColor(Color.BLACK);
        view.layout(0, 0, 16, 8);
        bs = PrintCommands.buildViewImage(5, 6, 16, view);
        assertArrayEquals(HEADER_16X8, Arrays.copyOf(bs, 13));
        for (int i = 13; i < bs.length; i++) {
            assertEquals((byte) 0xFF, bs[i]);
        }

        // right-aligned text leaves the left half of a 64-dot row blank
        bs = PrintCommands.buildTextImage(0, 0, 64, 3, "I");
        int left = 0;
        int right = 0;
        for (int i = 13; i < bs.length; i++) {
            int dots = Integer.bitCount(bs[i] & 0xFF);
            // A 64-dot row packs into 8 bytes, so offsets 0 to 3 hold the left 32 dots; index 13 +
            // 9, for example, is offset 1 of the second row and counts as left.
            if ((i - 13) % 8 < 4) {
                left += dots;
            } else {
                right += dots;
            }
        }
        assertEquals(0, left);
        // Asking for more than ten dots on the right stops a blank image from passing the
        // left-half check.
        assertTrue("dots " + right, right > 10);
    }

    @Test
    public void hexCodecEncode() {
        // "AB" reversed is 4241, each byte inverted
        assertEquals("BDBE", HexCodec.encode("AB"));
    }
}

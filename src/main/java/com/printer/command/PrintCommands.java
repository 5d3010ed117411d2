/*
 * Builds byte frames for a printer command stream, and every frame starts with byte 26 followed by
 * an opcode byte. Coordinates and sizes are split into a low byte then a high byte, so only values
 * up to 65535 survive. Text and barcode builders encode a string, size the frame as an 11-byte
 * header plus the encoded bytes plus one trailing zero, and copy the text in through
 * ByteArrays.copyInto. Image builders turn a View or a string into a Bitmap, then hand it to
 * buildBitmap. buildBitmap widens the image to a multiple of 8 pixels, reduces it to black and
 * white, and appends raster bytes after a 13-byte header.
 */
package com.printer.command;

import android.graphics.Bitmap;
import android.view.View;

import com.printer.util.ByteArrays;

import java.io.UnsupportedEncodingException;

public final class PrintCommands {
    /**
     * Encoding used by buildGbkText, buildGbkTextStyled and buildBarcode; buildUtf8Text always
     * uses UTF-8 instead.
     */
    private static String charset = "GBK";

    /**
     * Returns a fixed 12-byte frame; for example, width 576 (0x240) is written as bytes 64 then 2.
     */
    public static byte[] buildPageSize(int width, int height) {
        byte[] bs = new byte[12];
        bs[0] = 26;
        bs[1] = 91;
        bs[2] = 1;
        bs[3] = (byte) 0;
        bs[4] = (byte) 0;
        bs[5] = (byte) 0;
        bs[6] = (byte) 0;
        bs[7] = (byte) width;
        bs[8] = (byte) (width >> 8);
        bs[9] = (byte) height;
        bs[10] = (byte) (height >> 8);
        bs[11] = (byte) 0;
        return bs;
    }

    public static byte[] buildUtf8Text(int x, int y, int font, int align, String text) {
        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // values above 9 fall back to 5
        if (align > 9) {
            align = 5;
        }
        // Header of 11 bytes plus text plus one zero terminator, so "AB" yields a 14-byte frame.
        int total = (data.length + 11) + 1;
        byte[] bs = new byte[total];
        bs[0] = 26;
        bs[1] = (byte) 49;
        bs[2] = (byte) 0;
        bs[3] = (byte) font;
        bs[4] = (byte) 4;
        bs[5] = (byte) x;
        bs[6] = (byte) (x >> 8);
        bs[7] = (byte) y;
        bs[8] = (byte) (y >> 8);
        bs[9] = (byte) align;
        bs[10] = (byte) 0;
        ByteArrays.copyInto(data, bs, data.length);
        bs[total - 1] = (byte) 0;
        return bs;
    }

    public static byte[] buildEndCommand() {
        // Holds two two-byte codes, 26,93 and 26,79, and the unassigned slots at indices 2 and 5
        // stay zero.
        byte[] cmd0 = new byte[6];
        cmd0[0] = 26;
        cmd0[1] = 93;
        cmd0[3] = 26;
        cmd0[4] = 79;
        return ByteArrays.concat(new byte[][]{cmd0});
    }

    public static byte[] buildGbkText(int x, int y, int font, int bold, String text) {
        byte[] data = null;
        try {
            data = text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int total = (data.length + 11) + 1;
        byte[] bs = new byte[total];
        bs[0] = 26;
        bs[1] = 84;
        bs[2] = (byte) 1;
        bs[3] = (byte) x;
        bs[4] = (byte) (x >> 8);
        bs[5] = (byte) y;
        bs[6] = (byte) (y >> 8);
        // The constant 96 at index 8 and the zero at index 7 are written identically by
        // buildGbkTextStyled.
        bs[8] = 96;
        bs[7] = (byte) 0;
        // Any bold value other than 1 clears the style byte.
        if (bold == 1) {
            bs[9] = (byte) 16;
        } else {
            bs[9] = (byte) 0;
        }
        // Font numbers 2 to 6 map to a byte repeating the digit in both hex nibbles, so font 3
        // gives 51 (0x33). Font 12 gives 18, font 11 gives 32, and every other value falls back to
        // 17.
        if (font == 2) {
            bs[10] = (byte) 34;
        } else if (font == 3) {
            bs[10] = (byte) 51;
        } else if (font == 4) {
            bs[10] = (byte) 68;
        } else if (font == 5) {
            bs[10] = (byte) 85;
        } else if (font == 6) {
            bs[10] = (byte) 102;
        } else if (font == 12) {
            bs[10] = (byte) 18;
        } else if (font == 11) {
            bs[10] = (byte) 32;
        } else {
            bs[10] = (byte) 17;
        }
        ByteArrays.copyInto(data, bs, data.length);
        bs[total - 1] = (byte) 0;
        return bs;
    }

    public static byte[] buildGbkTextStyled(int x, int y, int font, int bold, int underline, String text) {
        byte[] data = null;
        try {
            data = text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int total = (data.length + 11) + 1;
        byte[] bs = new byte[total];
        bs[0] = 26;
        bs[1] = 84;
        bs[2] = (byte) 1;
        bs[3] = (byte) x;
        bs[4] = (byte) (x >> 8);
        bs[5] = (byte) y;
        bs[6] = (byte) (y >> 8);
        bs[8] = 96;
        bs[7] = (byte) 0;
        if (bold == 1) {
            bs[9] = (byte) 16;
        } else {
            bs[9] = (byte) 0;
        }
        // The three checks together give 16 for bold only, 1 for underline only and 17 for both.
        // The last check is needed because the underline branch overwrites the bold value.
        if (underline == 1) {
            bs[9] = (byte) 1;
        }
        if (bold == 1 && underline == 1) {
            bs[9] = (byte) 17;
        }
        if (font == 2) {
            bs[10] = (byte) 34;
        } else if (font == 3) {
            bs[10] = (byte) 51;
        } else if (font == 4) {
            bs[10] = (byte) 68;
        } else if (font == 5) {
            bs[10] = (byte) 85;
        } else if (font == 6) {
            bs[10] = (byte) 102;
        } else if (font == 12) {
            bs[10] = (byte) 18;
        } else if (font == 20) {
            bs[10] = (byte) 32;
        } else {
            bs[10] = (byte) 17;
        }
        ByteArrays.copyInto(data, bs, data.length);
        bs[total - 1] = (byte) 0;
        return bs;
    }

    public static byte[] buildBitmap(int x, int y, int outerWidth, Bitmap source) {
        // Rounds the requested width up to a multiple of 8, so 380 becomes 384.
        int width = (((outerWidth + 7) / 8) << 3);
        // Keeps the aspect ratio and rounds up to a multiple of 8. A 500x333 source at width 384
        // gives 333*384/500 = 255, which rounds to 256.
        int height = (((((source.getHeight() * width) / source.getWidth()) + 7) / 8) << 3);
        // When the source width already matches, no scaling happens, and the original height is
        // kept even if it is not a multiple of 8.
        if (source.getWidth() != width) {
            source = BitmapHelper.scaleBitmap(source, width, height);
        }
        source = BitmapHelper.toBlackAndWhite(source);
        int w = source.getWidth();
        int h = source.getHeight();
        byte[] data = BitmapHelper.toRasterBytes(source);
        // Because w is a multiple of 8, w*h/8 is an exact byte count for one bit per pixel, plus
        // 13 header bytes.
        byte[] bs = new byte[((((w * h) / 8) + 12) + 1)];
        bs[0] = 26;
        bs[1] = 33;
        bs[2] = (byte) 1;
        bs[3] = (byte) x;
        bs[4] = (byte) (x >> 8);
        bs[5] = (byte) y;
        bs[6] = (byte) (y >> 8);
        bs[7] = (byte) w;
        bs[8] = (byte) (w >> 8);
        bs[9] = (byte) h;
        bs[10] = (byte) (h >> 8);
        bs[11] = (byte) 0;
        bs[12] = 17;
        // Raster bytes start right after the header byte at index 12.
        System.arraycopy(data, 0, bs, 13, data.length);
        return bs;
    }

    public static byte[] buildBarcode(int x, int y, int align, int app, int style, int barcodeWidth, String content) {
        byte[] data = null;
        try {
            data = content.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int total = (data.length + 11) + 1;
        byte[] bs = new byte[total];
        bs[0] = 26;
        bs[1] = (byte) 48;
        bs[2] = (byte) 0;
        bs[3] = (byte) x;
        bs[4] = (byte) (x >> 8);
        bs[5] = (byte) y;
        bs[6] = (byte) (y >> 8);
        // These four parameters are stored as single bytes, so values above 255 lose their upper
        // bits.
        bs[7] = (byte) align;
        bs[8] = (byte) app;
        bs[9] = (byte) style;
        bs[10] = (byte) barcodeWidth;
        ByteArrays.copyInto(data, bs, data.length);
        bs[total - 1] = (byte) 0;
        return bs;
    }

    public static byte[] buildViewImage(int x, int y, int width, View view) {
        Bitmap bitmap = BitmapHelper.captureView(view);
        // If no bitmap is produced, an empty array is returned rather than null.
        if (bitmap != null) {
            return buildBitmap(x, y, width, bitmap);
        }
        return new byte[0];
    }

    public static byte[] buildTextImage(int x, int y, int width, int align, String text) {
        Bitmap bitmap = BitmapHelper.fromText(text, width, align);
        if (bitmap != null) {
            return buildBitmap(x, y, width, bitmap);
        }
        return new byte[0];
    }
}

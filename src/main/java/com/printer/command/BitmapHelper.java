/*
 * Provides picture helpers for the command builders. They obtain a bitmap (scaled, captured from a
 * View, or text laid out by StaticLayout), recolor it, and turn pixels into dots. Every decision
 * goes through gray, a weighted luma, compared with THRESHOLD. grayscaleBytes dithers and
 * binaryBytes thresholds, both writing one byte per pixel, while toRasterBytes packs eight pixels
 * into each byte.
 */
package com.printer.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

/**
 * Picture helpers for the builders. A pixel darker than THRESHOLD becomes 1, a printed dot.
 */
final class BitmapHelper {

    private static final int THRESHOLD = 128;
    // Text size used by fromText
    private static final int TEXT_SIZE = 24;

    static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // filter true smooths the pixels while scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The view drawn on white into a bitmap of its size, or null when it has no size yet.
     */
    static Bitmap captureView(View view) {
        // A view that has not been laid out has zero size. createBitmap rejects zero sizes, so
        // null is returned instead.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // gray ignores alpha, so a transparent pixel would read as black and print. Painting white
        // first makes empty areas blank.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    static Bitmap toGrayscale(Bitmap bitmap) {
        return recolor(bitmap, false);
    }

    /**
     * Floyd-Steinberg error diffusion, so gray areas come out as a matching density of dots.
     */
    static void grayscaleBytes(int[] pixels, int width, int height, byte[] out) {
        // The method works on a copy of the gray levels, so spreading error never changes pixels.
        // pixels and out must each hold at least width*height entries.
        int[] levels = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            levels[i] = gray(pixels[i]);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int error;
                // The error is how far the chosen output missed. A dot on level 100 leaves +100,
                // and no dot on level 200 leaves -55.
                if (levels[i] < THRESHOLD) {
                    out[i] = 1;
                    error = levels[i];
                } else {
                    out[i] = 0;
                    error = levels[i] - 255;
                }
                if (x + 1 < width) {
                    // Sixteenths of 7, 3, 5 and 1 go right, down-left, down and down-right, only
                    // to pixels not yet visited. An error of 100 gives 43, 18, 31 and 6, because
                    // integer division drops the remainders.
                    levels[i + 1] += error * 7 / 16;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        levels[i + width - 1] += error * 3 / 16;
                    }
                    levels[i + width] += error * 5 / 16;
                    if (x + 1 < width) {
                        levels[i + width + 1] += error / 16;
                    }
                }
            }
        }
    }

    static void binaryBytes(int[] pixels, int width, int height, byte[] out) {
        for (int i = 0; i < width * height; i++) {
            // This is a plain threshold with no error spread: gray 127 becomes a dot and 128 does
            // not.
            out[i] = (byte) (gray(pixels[i]) < THRESHOLD ? 1 : 0);
        }
    }

    /**
     * Black text on white, width wide, wrapped and as tall as the text.
     */
    static Bitmap createTextBitmap(String text, int width, int fontSize) {
        return drawText(text, width, fontSize, Layout.Alignment.ALIGN_NORMAL);
    }

    /**
     * The text at TEXT_SIZE, aligned as the builders' codes: 2 centre, 3 right, else left.
     */
    static Bitmap fromText(String text, int width, int align) {
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // Any other code, including 0 and 1, stays left-aligned.
        if (align == 2) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (align == 3) {
            // ALIGN_OPPOSITE means right-aligned for left-to-right text.
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        return drawText(text, width, TEXT_SIZE, alignment);
    }

    static Bitmap toBlackAndWhite(Bitmap bitmap) {
        return recolor(bitmap, true);
    }

    /**
     * Rows top to bottom, 8 pixels a byte, the leftmost in the high bit: w*h/8 bytes.
     */
    static byte[] toRasterBytes(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows only start on a byte boundary when w is a multiple of 8. For example, 16x8 gives 16
        // bytes, two per row.
        byte[] bs = new byte[w * h / 8];
        for (int i = 0; i < bs.length * 8; i++) {
            if (gray(pixels[i]) < THRESHOLD) {
                // Pixel i sets bit 7-(i%8) of byte i/8. Pixel 0 sets 0x80 of byte 0, and pixel 9
                // sets 0x40 of byte 1.
                bs[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return bs;
    }

    /**
     * A copy with each pixel gray, or pure black or white by THRESHOLD.
     */
    private static Bitmap recolor(Bitmap bitmap, boolean blackAndWhite) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int gray = gray(pixels[i]);
            if (blackAndWhite) {
                // The result is always opaque. Black, white and Color.rgb all carry full alpha.
                pixels[i] = gray < THRESHOLD ? Color.BLACK : Color.WHITE;
            } else {
                pixels[i] = Color.rgb(gray, gray, gray);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static Bitmap drawText(String text, int width, int fontSize, Layout.Alignment alignment) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        // Line spacing is multiplied by 1 with nothing added and no extra padding. The bitmap is
        // exactly as tall as the wrapped text.
        StaticLayout layout = new StaticLayout(text, paint, width, alignment, 1f, 0f, false);
        Bitmap bitmap = Bitmap.createBitmap(width, layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }

    private static int gray(int pixel) {
        // The weights 0.299, 0.587 and 0.114 are scaled by 1000. White gives 255, and rgb(128,
        // 128, 128) gives exactly 128, the THRESHOLD.
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }
}

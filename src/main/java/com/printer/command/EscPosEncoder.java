/*
 * Builds byte commands for a receipt printer: formatted text, barcodes, QR codes, raster images
 * and multi-column text lines. Every public method is static and returns one byte array assembled
 * with ByteArrays.concat, for the caller to send. Image methods scale the bitmap to a width
 * rounded up to a multiple of 8, convert it to grayscale, turn pixels into one byte each, and hand
 * those bytes to packRasterRows. Alignment codes are the same in every method: 2 means middle, 3
 * means right, and any other value means left.
 */
package com.printer.command;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.printer.util.ByteArrays;
import com.fenvono.io.DataWriter;

import java.io.UnsupportedEncodingException;

/**
 * Has no instance state; the four static byte arrays and the charset name are shared by all calls.
 */
public final class EscPosEncoder
{
  /**
   * Used only for text and key-value blocks; QR content is encoded as UTF-8 and barcode content
   * with the platform default charset.
   */
  private static String charsetName = "GBK";
  /**
   * Sent at the start of QR codes and key-value blocks.
   */
  private static byte[] initCommand = { 27, 64 };
  /**
   * Always followed by two little-endian bytes from shortToBytes, which give the print position of
   * the next field.
   */
  private static byte[] fieldSeparator = { 27, 36 };
  /**
   * Ends each text line and key-value block, so every call prints exactly one line.
   */
  private static byte[] lineFeed = { 13, 10 };

  /**
   * fontSize 2, 3 and 4 pick big, middle and small; any other value gives the default size.
   */
  public static byte[] buildTextCommand(String text, int alignment, int fontSize, int lineSpacing)
  {
    byte[] pos_fontsize_default = { 29, 33, 0 };
    byte[] pos_fontsize_big = { 29, 33, 17 };
    byte[] pos_fontsize_middle = { 29, 33, 16 };
    byte[] pos_fontsize_small = { 29, 33, 1 };
    byte[] pos_line_gravity_left = { 27, 97, 0 };
    byte[] pos_line_gravity_middle = { 27, 97, 1 };
    byte[] pos_line_gravity_right = { 27, 97, 2 };
    byte[] pos_line_space_default = { 27, 64, 27, 51, 0 };
    byte[] pos_line_space_20 = { 27, 64, 27, 51, 32 };
    byte[] pos_line_space_30 = { 27, 64, 27, 51, 48 };
    byte[] pos_line_space_40 = { 27, 64, 27, 51, 64 };
    byte[] pos_line_space_50 = { 27, 64, 27, 51, 80 };
    byte[] pos_line_space_60 = { 27, 64, 27, 51, 96 };
    byte[] pos_line_space_10 = { 27, 64, 27, 51, 16 };

    // Only exact values 10 to 60 in steps of 10 match; anything else, such as 15 or 0, keeps the
    // default spacing. Each spacing array begins with the same two bytes as initCommand, so each
    // text call starts with a reset before font size and alignment are set.
    byte[] lineSpace = pos_line_space_default;
    if (lineSpacing == 10)
      lineSpace = pos_line_space_10;
    else if (lineSpacing == 20)
      lineSpace = pos_line_space_20;
    else if (lineSpacing == 30)
      lineSpace = pos_line_space_30;
    else if (lineSpacing == 40)
      lineSpace = pos_line_space_40;
    else if (lineSpacing == 50)
      lineSpace = pos_line_space_50;
    else if (lineSpacing == 60) {
      lineSpace = pos_line_space_60;
    }

    byte[] fontSizeCmd = pos_fontsize_default;
    if (fontSize == 2)
      fontSizeCmd = pos_fontsize_big;
    else if (fontSize == 3)
      fontSizeCmd = pos_fontsize_middle;
    else if (fontSize == 4) {
      fontSizeCmd = pos_fontsize_small;
    }

    byte[] alignCmd = pos_line_gravity_left;
    if (alignment == 3)
      alignCmd = pos_line_gravity_right;
    else if (alignment == 2) {
      alignCmd = pos_line_gravity_middle;
    }

    byte[] textBytes = null;
    try {
      textBytes = text.getBytes(charsetName);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // The order is spacing, then size, then alignment, then text; placing the reset-prefixed
    // spacing later would come after the size and alignment it precedes here.
    return ByteArrays.concat(new byte[][] { lineSpace, fontSizeCmd, alignCmd, textBytes, lineFeed });
  }

  /**
   * type 1 to 8 selects a symbology; any other value falls back to Code 128. textPos 1 to 3 places
   * the human-readable text; any other value prints none.
   */
  public static byte[] buildBarcodeCommand(String code, int width, int height, int type, int textPos, int alignment)
  {
    // These alignment arrays also start with the reset bytes, so earlier formatting is cleared
    // before the barcode.
    byte[] pos_line_gravity_left = { 27, 64, 27, 97, 0 };
    byte[] pos_line_gravity_middle = { 27, 64, 27, 97, 1 };
    byte[] pos_line_gravity_right = { 27, 64, 27, 97, 2 };

    byte[] alignCmd = pos_line_gravity_left;
    if (alignment == 3)
      alignCmd = pos_line_gravity_right;
    else if (alignment == 2) {
      alignCmd = pos_line_gravity_middle;
    }

    byte[] barcodeHeight = { 29, 104 };
    byte[] barcodeWidth = { 29, 119 };

    byte[] pos_barcode_textPosition_top = { 29, 72, 1 };
    byte[] pos_barcode_textPosition_bottom = { 29, 72, 2 };
    byte[] pos_barcode_textPosition_top_bottom = { 29, 72, 3 };
    byte[] pos_barcode_textPosition_none = { 29, 72, 0 };

    byte[] textPosCmd = pos_barcode_textPosition_none;
    if (textPos == 1)
      textPosCmd = pos_barcode_textPosition_top;
    else if (textPos == 2)
      textPosCmd = pos_barcode_textPosition_bottom;
    else if (textPos == 3) {
      textPosCmd = pos_barcode_textPosition_top_bottom;
    }

    // Uses the platform default charset, unlike the GBK used for text.
    byte[] barcodeContent = code.getBytes();
    byte[] barcodeContentLen = new byte[1];
    // Only the low 8 bits of the length are kept; for example, 300 bytes of content are sent as a
    // length byte of 44.
    barcodeContentLen[0] = ((byte)barcodeContent.length);

    byte[] pos_barcode_type_upc_a = { 29, 107, 65 };
    byte[] pos_barcode_type_upc_e = { 29, 107, 66 };
    byte[] pos_barcode_type_jan13_ean13 = { 29, 107, 67 };
    byte[] pos_barcode_type_jan8_ean8 = { 29, 107, 68 };
    byte[] pos_barcode_type_code_39 = { 29, 107, 69 };
    byte[] pos_barcode_type_itf = { 29, 107, 70 };
    byte[] pos_barcode_type_codabar = { 29, 107, 71 };
    byte[] pos_barcode_type_code_93 = { 29, 107, 72 };
    byte[] pos_barcode_type_code_128 = { 29, 107, 73 };

    byte[] barcodeTypeCmd = pos_barcode_type_code_128;
    if (type == 1)
      barcodeTypeCmd = pos_barcode_type_upc_a;
    else if (type == 2)
      barcodeTypeCmd = pos_barcode_type_upc_e;
    else if (type == 3)
      barcodeTypeCmd = pos_barcode_type_jan13_ean13;
    else if (type == 4)
      barcodeTypeCmd = pos_barcode_type_jan8_ean8;
    else if (type == 5)
      barcodeTypeCmd = pos_barcode_type_code_39;
    else if (type == 6)
      barcodeTypeCmd = pos_barcode_type_itf;
    else if (type == 7)
      barcodeTypeCmd = pos_barcode_type_codabar;
    else if (type == 8) {
      barcodeTypeCmd = pos_barcode_type_code_93;
    }

    // Height and width are each sent as two little-endian bytes, for example 300 becomes 44 then
    // 1.
    byte[] barcodeHeightLen = shortToBytes(height);
    byte[] barcodeWidthLen = shortToBytes(width);

    // The content length byte must come directly before the content bytes it counts.
    return ByteArrays.concat(new byte[][] { alignCmd, textPosCmd, barcodeHeight, barcodeHeightLen, barcodeWidth, barcodeWidthLen, barcodeTypeCmd, barcodeContentLen, barcodeContent });
  }

  // Little-endian low and high byte of the value
  private static byte[] shortToBytes(int i)
  {
    byte[] bytes = new byte[2];
    // The casts keep only the low 16 bits; higher bits of i are dropped.
    bytes[0] = ((byte)i);
    bytes[1] = ((byte)(i >> 8));
    return bytes;
  }

  /**
   * model 2 and 4 to 8 pick their own arrays; any other value, including 1 or 9, uses the model 3
   * array.
   */
  public static byte[] buildQrCodeCommand(String qrcode, int model, int alignment)
  {
    byte[] pos_line_gravity_left = { 27, 97, 0 };
    byte[] pos_line_gravity_middle = { 27, 97, 1 };
    byte[] pos_line_gravity_right = { 27, 97, 2 };

    byte[] alignCmd = pos_line_gravity_left;
    if (alignment == 3)
      alignCmd = pos_line_gravity_right;
    else if (alignment == 2) {
      alignCmd = pos_line_gravity_middle;
    }

    byte[] pos_qrcode_model_2 = { 29, 40, 107, 3, 0, 49, 67, 2 };
    byte[] pos_qrcode_model_3 = { 29, 40, 107, 3, 0, 49, 67, 3 };
    byte[] pos_qrcode_model_4 = { 29, 40, 107, 3, 0, 49, 67, 4 };
    byte[] pos_qrcode_model_5 = { 29, 40, 107, 3, 0, 49, 67, 5 };
    byte[] pos_qrcode_model_6 = { 29, 40, 107, 3, 0, 49, 67, 6 };
    byte[] pos_qrcode_model_7 = { 29, 40, 107, 3, 0, 49, 67, 7 };
    byte[] pos_qrcode_model_8 = { 29, 40, 107, 3, 0, 49, 67, 8 };

    byte[] qrcodeModel = pos_qrcode_model_3;
    if (model == 2)
      qrcodeModel = pos_qrcode_model_2;
    else if (model == 4)
      qrcodeModel = pos_qrcode_model_4;
    else if (model == 5)
      qrcodeModel = pos_qrcode_model_5;
    else if (model == 6)
      qrcodeModel = pos_qrcode_model_6;
    else if (model == 7)
      qrcodeModel = pos_qrcode_model_7;
    else if (model == 8) {
      qrcodeModel = pos_qrcode_model_8;
    }

    byte[] qr_content = null;
    try
    {
      // qr_content.length is a UTF-8 byte count, so non-ASCII characters add more than one byte
      // each to the length sent below.
      qr_content = qrcode.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    byte[] pos_qrcode_error_level_l = { 29, 40, 107, 3, 0, 49, 69, 48 };

    byte[] content_save = { 29, 40, 107 };

    // content_load[0] is the pH byte after the length byte, the high byte of the length. The +3
    // counts the cn, fn and m bytes that follow.
    byte[] content_load = new byte[4];
    content_load[0] = (byte) ((qr_content.length + 3) / 256);
    content_load[1] = 49;
    content_load[2] = 80;
    content_load[3] = 48;

    byte[] qrcode_print = { 29, 40, 107, 3, 0, 49, 81, 48 };
    byte[] qrcode_transform_final = { 29, 40, 107, 3, 0, 49, 82, 48 };
    // Store command header followed by the low byte of the data length (+3) as a two-digit hex byte
    if ((qr_content.length + 3) % 256 > 15) {
      // For example, 300 content bytes give 303, whose low byte is 47, written as "2f";
      // content_load[0] is then 1.
      content_save = hexStringToBytes(DataWriter.toHexString(content_save, content_save.length) + " " + Integer.toHexString((qr_content.length + 3) % 256));
    }
    else {
      // A low byte below 16 gives a one-digit hex value, so this branch adds the leading 0. For
      // example, 5 bytes gives "08" and 20 bytes gives "17".
      content_save = hexStringToBytes(DataWriter.toHexString(content_save, content_save.length) + " 0" + Integer.toHexString((qr_content.length + 3) % 256));
    }

    // ESC @ resets the printer first, so formatting set by earlier commands does not carry into
    // the QR code.
    // Alignment is sent after the data is stored and before the print command.
    return ByteArrays.concat(new byte[][] { initCommand, qrcodeModel, pos_qrcode_error_level_l, content_save, content_load, qr_content, alignCmd, qrcode_transform_final, qrcode_print });
  }

  /**
   * Removes every space from hexString and reads each following pair of hex digits as one byte,
   * high digit first. An odd trailing digit is dropped because the byte count is the length
   * divided by 2.
   */
  private static byte[] hexStringToBytes(String hexString)
  {
    String hexStr = "";
    String[] str = hexString.split(" ");
    for (int i = 0; i < str.length; i++) {
      hexStr = hexStr + str[i];
    }
    byte[] bytes = new byte[hexStr.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      String subStr = hexStr.substring(i * 2, i * 2 + 1);
      String subStr2 = hexStr.substring(i * 2 + 1, i * 2 + 2);
      // Byte.decode on a single hex digit gives 0 to 15; shifting the high digit by 4 and casting
      // makes "f0" become -16 as a signed byte.
      bytes[i] = ((byte)(Byte.decode("0x" + subStr).byteValue() << 4 | 
        Byte.decode("0x" + subStr2).byteValue()));
    }
    return bytes;
  }

  /**
   * mode is the target width in dots. This variant always rescales, even when the bitmap is
   * already that width, and always uses raster direction 0.
   */
  public static byte[] buildBitmapCommand(Bitmap bitmap, int mode, int alignment)
  {
    byte[] pos_line_gravity_left = { 27, 97, 0 };
    byte[] pos_line_gravity_middle = { 27, 97, 1 };
    byte[] pos_line_gravity_right = { 27, 97, 2 };

    byte[] alignCmd = pos_line_gravity_left;
    if (alignment == 3)
      alignCmd = pos_line_gravity_right;
    else if (alignment == 2) {
      alignCmd = pos_line_gravity_middle;
    }

    // Rounds mode up to a multiple of 8 because each raster byte holds 8 pixels; for example, 380
    // becomes 384 and 384 stays 384.
    int width = (mode + 7) / 8 << 3;
    // Keeps the aspect ratio, then rounds the height up to a multiple of 8. For example, a 200 by
    // 101 bitmap scaled to width 384 gives 101*384/200 = 193, rounded to 200.
    int height = (bitmap.getHeight() * width / bitmap.getWidth() + 7) / 8 << 3;

    Bitmap dstBitmap = BitmapHelper.scaleBitmap(bitmap, width, height);

    Bitmap grayBitmap = BitmapHelper.toGrayscale(dstBitmap);

    int[] pixels = new int[grayBitmap.getWidth() * grayBitmap.getHeight()];

    byte[] grayBytes = new byte[grayBitmap.getWidth() * grayBitmap.getHeight()];

    grayBitmap.getPixels(pixels, 0, grayBitmap.getWidth(), 0, 0, grayBitmap.getWidth(), grayBitmap.getHeight());

    // packRasterRows uses each pixel byte as an index into two-entry tables, so every byte written
    // here must be 0 or 1.
    BitmapHelper.grayscaleBytes(pixels, grayBitmap.getWidth(), grayBitmap.getHeight(), grayBytes);

    byte[] printData = packRasterRows(grayBytes, width, 0);
    return ByteArrays.concat(new byte[][] { alignCmd, printData });
  }

  /**
   * direction is passed to packRasterRows, where only its lowest bit is used.
   */
  public static byte[] buildAlignedBitmapCommand(Bitmap bitmap, int mode, int direction, int alignment)
  {
    byte[] pos_line_gravity_left = { 27, 97, 0 };
    byte[] pos_line_gravity_middle = { 27, 97, 1 };
    byte[] pos_line_gravity_right = { 27, 97, 2 };

    byte[] alignCmd = pos_line_gravity_left;
    if (alignment == 3)
      alignCmd = pos_line_gravity_right;
    else if (alignment == 2) {
      alignCmd = pos_line_gravity_middle;
    }

    int width = (mode + 7) / 8 << 3;
    int height = (bitmap.getHeight() * width / bitmap.getWidth() + 7) / 8 << 3;

    Bitmap dstBitmap = bitmap;
    // When the width already matches, the computed height is not applied; the bitmap keeps its own
    // height, and packRasterRows sends one row for each pixel row.
    if (bitmap.getWidth() != width) {
      dstBitmap = BitmapHelper.scaleBitmap(bitmap, width, height);
    }

    Bitmap grayBitmap = BitmapHelper.toGrayscale(dstBitmap);

    int[] pixels = new int[grayBitmap.getWidth() * grayBitmap.getHeight()];

    byte[] binaryPixels = new byte[grayBitmap.getWidth() * grayBitmap.getHeight()];

    grayBitmap.getPixels(pixels, 0, grayBitmap.getWidth(), 0, 0, grayBitmap.getWidth(), grayBitmap.getHeight());

    // Produces one byte per pixel, in row-major order, for packRasterRows.
    BitmapHelper.binaryBytes(pixels, grayBitmap.getWidth(), grayBitmap.getHeight(), binaryPixels);

    byte[] printData = packRasterRows(binaryPixels, width, direction);
    return ByteArrays.concat(new byte[][] { alignCmd, printData });
  }

  /**
   * Returns only raster rows: no alignment command, and direction 0.
   */
  public static byte[] buildRasterImage(Bitmap bitmap, int printerWidth)
  {
    int width = (printerWidth + 7) / 8 << 3;
    int height = (bitmap.getHeight() * width / bitmap.getWidth() + 7) / 8 << 3;

    Bitmap newBitmap = null;
    // Scaling is skipped when the width already matches, as in buildAlignedBitmapCommand.
    if (bitmap.getWidth() != width) {
      newBitmap = BitmapHelper.scaleBitmap(bitmap, width, height);
    }
    else {
      newBitmap = bitmap;
    }
    Bitmap grayBitmap = BitmapHelper.toGrayscale(newBitmap);

    int[] pixels = new int[grayBitmap.getWidth() * grayBitmap.getHeight()];

    byte[] bits = new byte[grayBitmap.getWidth() * grayBitmap.getHeight()];

    grayBitmap.getPixels(pixels, 0, grayBitmap.getWidth(), 0, 0, grayBitmap.getWidth(), grayBitmap.getHeight());

    BitmapHelper.binaryBytes(pixels, grayBitmap.getWidth(), grayBitmap.getHeight(), bits);

    // Write the black/white result back into the grayscale bitmap
    int index = 0;
    // Walks the pixels in the same row-major order as bits, so index tracks pixel (x, y); a 0
    // becomes white and any other value becomes black.
    for (int y = 0; y < grayBitmap.getHeight(); y++)
    {
      for (int x = 0; x < grayBitmap.getWidth(); x++)
      {
        if (bits[index] == 0)
          grayBitmap.setPixel(x, y, Color.WHITE);
        else {
          grayBitmap.setPixel(x, y, Color.BLACK);
        }

        index++;
      }
    }

    // Sends the bits array, not the recoloured bitmap.
    return packRasterRows(bits, width, 0);
  }

  // Packs 0/1 pixels into GS v 0 raster commands, one command per pixel row
  private static byte[] packRasterRows(byte[] pixels, int width, int direction)
  {
    // Each table maps pixel value 0 or 1 to 0 or one bit weight, so the first pixel of each group
    // of 8 lands in the highest bit; the eighth pixel is added as-is.
    int[] flag = { 0, 128 };
    int[] flag2 = { 0, 64 };
    int[] flag3 = { 0, 32 };
    int[] flag4 = { 0, 16 };
    int[] flag5 = { 0, 8 };
    int[] flag6 = { 0, 4 };
    int[] flag7 = { 0, 2 };

    // Fourth byte keeps only the lowest bit of direction; the two zero bytes are filled in below
    // with the row width in bytes.
    byte[] head = { 29, 118, 48, (byte)(direction & 0x1), 0, 0, 1, 0 };
    // Integer division drops any trailing pixels that do not fill a whole row.
    int line = pixels.length / width;

    // width must be a multiple of 8, or the last pixels of each row would be read as the start of
    // the next row.
    int chunk = width / 8;

    head[4] = ((byte)(chunk % 256));

    head[5] = ((byte)(chunk / 256));

    // Each row is an 8-byte header plus chunk data bytes; with width 384, chunk is 48, each row
    // takes 56 bytes, and 10 rows take 560.
    byte[] result = new byte[line * (head.length + chunk)];
    int index = 0;
    int number = 0;
    for (int i = 0; i < line; i++) {
      number = i * (head.length + chunk);

      for (int k = 0; k < head.length; k++) {
        result[number] = head[k];

        number++;
      }

      for (int n = 0; n < chunk; n++) {
        // index moves forward by 8 for each data byte and never resets, so pixels must hold
        // exactly line * width entries.
        int v0 = pixels[index];
        int v1 = pixels[(index + 1)];
        int v2 = pixels[(index + 2)];
        int v3 = pixels[(index + 3)];
        int v4 = pixels[(index + 4)];
        int v5 = pixels[(index + 5)];
        int v6 = pixels[(index + 6)];
        int v7 = pixels[(index + 7)];

        // For example, pixels 1,0,1,1,0,0,0,1 give 128+32+16+1 = 177, stored as the signed byte
        // -79.
        byte value = (byte)(flag[v0] + flag2[v1] + flag3[v2] + flag4[v3] + 
          flag5[v4] + flag6[v5] + flag7[v6] + v7);

        result[number] = value;

        number++;
        index += 8;
      }
    }

    return result;
  }

  public static byte[] buildKeyValueBlock(String key, int keySize, String value1, int value1Size, String value2, int value2Size, String value3, int value3Size)
  {
    try
    {
      // Each size is sent as two little-endian bytes, for example 200 becomes 200 then 0.
      byte[] keySizeBytes = shortToBytes(keySize);
      byte[] value1SizeBytes = shortToBytes(value1Size);
      byte[] value2SizeBytes = shortToBytes(value2Size);
      byte[] value3SizeBytes = shortToBytes(value3Size);

      byte[] keyBytes = key.getBytes(charsetName);
      byte[] value1Bytes = value1.getBytes(charsetName);
      byte[] value2Bytes = value2.getBytes(charsetName);

      byte[] value3Bytes = value3.getBytes(charsetName);

      // fieldSeparator followed by the two size bytes forms ESC $ nL nH. So keySize, value1Size,
      // value2Size and value3Size act as absolute print positions for their fields. If GBK is
      // unavailable, an empty array is returned.
      return ByteArrays.concat(new byte[][] { initCommand, fieldSeparator, keySizeBytes, keyBytes, fieldSeparator, value1SizeBytes, value1Bytes, fieldSeparator, value2SizeBytes, value2Bytes, fieldSeparator, value3SizeBytes, value3Bytes, lineFeed });
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return new byte[0];
  }

  /**
   * Same output as buildKeyValueBlock, except that value3 may first get leading spaces based on
   * maxLength.
   */
  public static byte[] buildPaddedKeyValueBlock(String key, int keySize, String value1, int value1Size, String value2, int value2Size, String value3, int value3Size, int maxLength)
  {
    try
    {
      byte[] keySizeBytes = shortToBytes(keySize);
      byte[] value1SizeBytes = shortToBytes(value1Size);
      byte[] value2SizeBytes = shortToBytes(value2Size);
      byte[] value3SizeBytes = shortToBytes(value3Size);

      byte[] keyBytes = key.getBytes(charsetName);
      byte[] value1Bytes = value1.getBytes(charsetName);
      byte[] value2Bytes = value2.getBytes(charsetName);
      // No padding is added when maxLength is 13 or less.
      if (maxLength > 13) {
        // Counts value3 in characters, not GBK bytes. For example, maxLength 100 with "12.5" gives
        // 100 - 4*13 = 48, then 48/13 = 3 spaces; a diff of 13 or less, including a negative one,
        // adds none.
        int diff = maxLength - value3.length() * 13;
        int size = 0;
        if (diff > 13) {
          size = diff / 13;
        }
        for (int i = 0; i < size; i++) {
          value3 = " " + value3;
        }
      }
      // Encoded after padding so the added spaces are included in the bytes sent.
      byte[] value3Bytes = value3.getBytes(charsetName);

      return ByteArrays.concat(new byte[][] { initCommand, fieldSeparator, keySizeBytes, keyBytes, fieldSeparator, value1SizeBytes, value1Bytes, fieldSeparator, value2SizeBytes, value2Bytes, fieldSeparator, value3SizeBytes, value3Bytes, lineFeed });
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return new byte[0];
  }

  /**
   * printerWidth is used as the target image width, and the raster direction is always 0.
   */
  public static byte[] buildViewImageCommand(View view, int printerWidth, int alignment)
  {
    Bitmap bitmap = BitmapHelper.captureView(view);
    // If captureView gives null, an empty array is returned and nothing is printed.
    if (bitmap != null) {
      return buildAlignedBitmapCommand(bitmap, printerWidth, 0, alignment);
    }
    return new byte[0];
  }

  public static byte[] buildTextImageCommand(String text, int printerWidth, int fontSize, int alignment)
  {
    // If the text bitmap cannot be built, returns an empty array, as buildViewImageCommand does.
    Bitmap bitmap = BitmapHelper.createTextBitmap(text, printerWidth, fontSize);
    if (bitmap != null) {
      return buildAlignedBitmapCommand(bitmap, printerWidth, 0, alignment);
    }

    return new byte[0];
  }
}

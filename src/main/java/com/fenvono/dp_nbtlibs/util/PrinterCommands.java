/*
 * Runs the check after connecting. startVerify writes a fresh random challenge and sets
 * waitingVerifyReply. checkVerifyReply compares the printer's reply, with spaces removed, to
 * HexCodec's encoding of that challenge. It then accepts, sends another challenge, or stops the
 * link once MAX_TRIES challenges have been sent. verifyIndex and challenge are static and shared
 * by every connection.
 */
package com.fenvono.dp_nbtlibs.util;

import com.fenvono.dp_nbtlibs.BluetoothChatService;
import com.printer.util.ByteArrays;

import java.security.SecureRandom;

/**
 * Description: 连接后的打印机校验。发送随机字符串，打印机应回复其 HexCodec 编码，最多三次，失败则断开
 */
public final class PrinterCommands {

	private static final String CHALLENGE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int CHALLENGE_LENGTH = 8;
	private static final int MAX_TRIES = 3;
	// 校验命令头: 1F 56 后跟字符串长度
	private static final byte[] VERIFY_HEAD = { 31, 86 };
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Counts the challenges sent. It starts at -1, so the first startVerify makes it 0.
	 */
	public static int verifyIndex = -1;
	public static boolean waitingVerifyReply = false;
	private static String challenge = "";

	/**
	 * 发送下一次校验
	 */
	public static void startVerify(BluetoothChatService chatService) {
		verifyIndex++;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CHALLENGE_LENGTH; i++) {
			sb.append(CHALLENGE_CHARS.charAt(random.nextInt(CHALLENGE_CHARS.length())));
		}
		challenge = sb.toString();
		waitingVerifyReply = true;
		// The frame is the 2 head bytes, one byte holding 8, then the 8 characters, 11 bytes in
		// all.
		chatService.write(ByteArrays.concat(new byte[][] { VERIFY_HEAD, { (byte) CHALLENGE_LENGTH }, challenge.getBytes() }));
	}

	/**
	 * @param replyCrc 打印机回复中 "00 00 00" 之前的十六进制
	 */
	public static void checkVerifyReply(String replyCrc, BluetoothChatService chatService) {
		if (replyCrc.replace(" ", "").equals(HexCodec.encode(challenge))) {
			return;
		}
		// After the first, second and third challenges verifyIndex is 0, 1 and 2, so the third
		// wrong reply stops the link, as the test with three challenges expects.
		if (verifyIndex + 1 < MAX_TRIES) {
			startVerify(chatService);
		}
		else {
			chatService.stop();
		}
	}
}

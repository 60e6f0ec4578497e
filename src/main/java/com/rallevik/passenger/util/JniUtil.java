/*
 * Converts byte arrays to and from the protocol's encoded form. Each call returns a new array of
 * the same length, and an empty array gives an empty one.
 */
package com.rallevik.passenger.util;

/**
 * 通讯数据加密/解密 (the protocol's encoding of request and reply bodies).
 * Each byte is XORed with a key stream that moves on with the previous cipher byte,
 * so the same bytes encode differently by position; decrypt reverses encryption.
 */
public class JniUtil {
	private static final int SEED = 0x5A;

	public static byte[] encryption(byte[] data) {
		byte[] out = new byte[data.length];
		int key = SEED;
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key);
			key = (out[i] + i * 31 + SEED) & 0xff;
		}
		return out;
	}

	public static byte[] decrypt(byte[] data) {
		byte[] out = new byte[data.length];
		int key = SEED;
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key);
			// Taking the next key from data[i], the cipher byte, rebuilds the same key stream that
			// encryption built from out[i].
			key = (data[i] + i * 31 + SEED) & 0xff;
		}
		return out;
	}
}

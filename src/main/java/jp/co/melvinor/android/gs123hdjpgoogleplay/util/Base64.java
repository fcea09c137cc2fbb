package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

/**
 * Plain Base64 through the platform's encoder; TransferHash swaps the symbols itself.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}

package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

import java.io.File;

import jp.co.melvinor.android.gs123hdjpgoogleplay.Common;
import transferserver.TransferServer;

/**
 * Starts the transfer-server stand-in on a free port with the app's transfer key and points
 * Common.TRANSFER_URL at it.
 */
public class TransferServerStarter {
	public static TransferServer start() throws Exception {
		TransferServer server = new TransferServer(0, TransferHash.TRANSFER_CODE_K,
				new File("stubs/transfer-codes.txt"), new File("target/transfer/server.p12"), "changeit");
		Common.TRANSFER_URL = "https://localhost:" + server.getPort() + "/transfer";
		return server;
	}
}

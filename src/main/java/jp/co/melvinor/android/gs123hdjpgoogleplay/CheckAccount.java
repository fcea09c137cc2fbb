/*
 * Checks a purchase transfer code against a server and restores bought-episode flags for the
 * device's account. connectCheckAccount hashes the account name through getAccount, then builds
 * and signs a GET URL from the code given to setTransferCode. It fetches the URL through http2data
 * and connectHttps, then either maps the bare HTTP status through checkResponseCode or parses the
 * JSON body in checkPurchasePart, which sets AppMain.naBilling.mIsPremium entries. The
 * responseCode field carries the status from connectHttps to checkResponseCode, so the two must
 * run in that order. Helpers also persist the flags encrypted per account, the transfer code on
 * storage, and the hashed account in preferences; the read helpers share the inst and spin streams
 * and expect beginReadFromResource, read, endRead in that order.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.system.CpStorage;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.melvinor.android.gs123hdjpgoogleplay.util.FileCrypt;
import jp.co.melvinor.android.gs123hdjpgoogleplay.util.TransferHash;

import org.json.JSONObject;

public class CheckAccount
{

	/** 引き継ぎコード用リクエストコード */
	public static final int REQUEST_CODE_INPUT_TRANSFER_CODE = 9417;
	/** 引き継ぎコード追加拡張領域用 */
	public static final String EXTRA_NAME_FOR_INPUT_TRANSFER_CODE = "INPUT_TRANSFER_CODE";
	/** アカウント関連処理のフラグ */
	public static boolean account_flg = false;

	public static final int TYPE_SUCCESS = 1;
	public static final int TYPE_CERTIFICATE_ERR = 2;
	public static final int TYPE_CONNECTION_ERR = 3;

	/**
	 * Each message array holds a dialog title at index 0 followed by body lines; some lines are
	 * empty strings, and the maintenance and prompt arrays have four entries rather than three.
	 */
	public static final String[] STR_CERTIFICATION_SUCCESS = {"認証成功",
			"データの引き継ぎに成功しました。"};
	public static final String[] STR_CONNECTION_ERROR = {"通信エラー",
			"通信に失敗しました。",
			"通信状態などを確認してください。"};
	public static final String[] STR_CERTIFICATION_ERROR = {"認証エラー",
			"引き継ぎに失敗しました。",
			"コードを確認してください。"};
	public static final String[] STR_CERTIFICATION_NOT_EXIST_CODE = {"認証エラー",
			"入力コードが正しくありません。",
			"コードを再入力してください。"};
	public static final String[] STR_CERTIFICATION_INVALID_CODE = {"認証エラー",
			"無効なコードです。",
			"別のコードを入力してください。"};
	public static final String[] STR_CERTIFICATION_ALREADY_ACTIVE = {"認証エラー",
			"使用済みのコードです。",
			"別のコードを入力してください。"};
	public static final String[] STR_CERTIFICATION_SERVER_MAINTENANCE = {"メンテナンス中",
			"メンテナンス終了後に",
			"コードを再入力してください。", ""};
	public static final String[] STR_CERTIFICATION_REQUEST_ERROR = {"認証エラー",
			"引き継ぎに失敗しました。",
			"コードを確認してください。"};
	public static final String[] STR_CERTIFICATION_SERVER_DOWN = {"通信エラー",
			"通信に失敗しました。",
			"通信状態などを確認してください。"};
	public static final String[] STR_CERTIFICATION_SERVER_ERROR = {"通信エラー",
			"通信に失敗しました。",
			"通信状態などを確認してください。"};
	public static final String[] STR_CERTIFICATION_SERVER_END = {"通信エラー", "",
			"引継ぎサービスは終了しました。"};
	public static final String[] STR_GOTO_INPUT_TRANSFER_CODE = {"確認",
			"購入コードをお持ちの方は",
			"購入状態を引き継ぐことができます。",
			"入力画面へ移動しますか？"};

	///////////////////////////////////////////////////////////////////////////
	//
	// プロパティ
	//
	///////////////////////////////////////////////////////////////////////////

	/** 各エピソード購入フラグ */
	public boolean purchaseFlagFromCode[];
	/** 引き継ぎコード */
	private String inputTransferCode = "";
	/** 確認ダイアログ表示要求フラグ */
	private boolean inputTransferCodeFlag;
	/** response code を調べる用 */
	private int responseCode = 999;

	private static final int REQUEST_CODE = 1;

	/**
	 * Both saveTransferPart and loadTransferPart pass these to FileCrypt together with the hashed
	 * account string, so both sides use identical parameters.
	 */
	private final String STR_IV = "cap_gs_123_hd_iv";
	private final String STR_SALT = "melvinor_salt_gs_123_hd";
	protected final String transferFile = "transferCode.dat";
	/**
	 * These are results of connectCheckAccount's own checks: 98 when no account could be found,
	 * and 99 when the HTTP status is not one checkResponseCode maps. CHECK_FAILED shares the value
	 * 100 with CHECK_CODE_ERROR.
	 */
	public final static int CHECK_FAILED = 100;
	public final static int CHECK_NOT_ACCOUNT = 98;
	public final static int CHECK_ERROR = 99;

	public final static int CHECK_SUCCESS = 1;
	/**
	 * CHECK_CODE_ERROR (100) is returned for any thrown exception, for JSON that cannot be parsed,
	 * or for a server code that checkPurchasePart does not list.
	 */
	public final static int CHECK_CODE_ERROR = 100;
	
	/**
	 * These mirror the "code" values the server puts in its JSON; checkPurchasePart returns the
	 * listed ones unchanged, and 0 means the episode flags were applied.
	 */
	public final static int ACTIVATE_SUCCESS       =   0;
	public final static int ACTIVATE_MAINTENANCE   = 101;
	public final static int ACTIVATE_NEED_PARAM    = 201;
	public final static int ACTIVATE_NOT_EXIST_CODE= 301;
	public final static int ACTIVATE_INVALID_CODE  = 302;
	public final static int ACTIVATE_ALREADY_ACTIVE= 303;
	public final static int ACTIVATE_REQUEST_ERROR = 400;
	public final static int ACTIVATE_REQUEST_BOOT_ERROR = 401;
	public final static int ACTIVATE_SERVER_DOWN   = 404;
	public final static int ACTIVATE_SERVER_END    = 410;
	public final static int ACTIVATE_SERVER_ERROR  = 500;

	private Context g_context;

	CheckAccount(Context context)
	{
		g_context = context;
		init();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// 初期化
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * 初期化
	 */
	protected void init()
	{
		// エピソード購入フラグを初期化
		purchaseFlagFromCode = new boolean[4];

		// All four purchase slots start false, and the dialog request flag is cleared below.
		for (int i = 0; i < 4; i++)
		{
			purchaseFlagFromCode[i] = false;
		}

		inputTransferCodeFlag = false;
	}

	protected int checkResponseCode()
	{
		int ret;

		// This is used only when the body came back empty. It maps 500, 400 and 410 to the
		// ACTIVATE constants of the same value and everything else to CHECK_ERROR (99), for
		// example a 404 or the initial 999 left when no status was read.
		switch (responseCode)
		{
		case 500:///httpServer内部エラー、プロキシエラー
			ret = ACTIVATE_SERVER_ERROR;
			break;

		case 400:///クライアントのリクエストに誤りがあった
			ret = ACTIVATE_REQUEST_ERROR;
			break;

		case 410:///サーバーが閉じた
			ret = ACTIVATE_SERVER_END;
			break;

		default:
			ret = CHECK_ERROR;
			break;
		}

		return ret;
	}

	/**
	 * 引き継ぎサーバへ接続し、その結果を返す
	 * @param req 接続先のベースURL
	 * @param inputFlag falseなら認証パラメータを付加する
	 * @return int 処理結果コード
	 */
	protected int connectCheckAccount(String req, boolean inputFlag)
	{
		int ret;

		try
		{
			String ac_ret = getAccount();
			// An empty hash means no account of type com.google was found and none is saved, so
			// account_flg is raised and the server is not contacted.
			if (ac_ret.isEmpty())
			{
				account_flg = true;
				return CHECK_NOT_ACCOUNT;
			}
			String code = inputTransferCode;

			// The unsigned query is code, then ac, then auth=1 only when inputFlag is false. The
			// signature is computed over this exact string, so every parameter must be in place
			// before signing, and signature is appended last.
			String sig_req = req + "?code=" + code + "&ac=" + ac_ret;

			if (inputFlag == false)
			{
				sig_req += "&auth=1";
			}

			System.out.println(sig_req);

			// TransferHash.encodeForSig derives the signature from the whole unsigned URL, base
			// address included.
			String sig = TransferHash.encodeForSig(sig_req);

			// 最終の署名済みURLを生成
			req = sig_req + "&signature=" + sig;
			System.out.println("最終URL:" + req);
			String ret_data;

			// サーバへ接続
			ret_data = http2data(req);

			System.out.println("通信戻り値:" + ret_data);
			System.out.println("responseCode:" + responseCode);

			// 受け取ったレスポンスコードを返す
			if (ret_data.equals(""))
			{
				// An empty body means connectHttps read no response, so the HTTP status kept in
				// responseCode decides the result.
				ret = checkResponseCode();
			}
			else
			{
				// A non-empty body is parsed as JSON; the result is either a server code or
				// CHECK_SUCCESS (1).
				ret = checkPurchasePart(ret_data);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception thrown on the way is reported as CHECK_CODE_ERROR (100).
			ret = CHECK_CODE_ERROR;
		}

		return ret;
	}

	protected void saveTransferPart(String ac_ret)
	{
		int ep1 = 0;
		int ep2 = 0;
		int ep3 = 0;
		// FileCrypt is built from the hashed account, IV and salt. The three premium flags are
		// written as ints, 1 or 0, in episode order, before save writes part_data.gs.
		FileCrypt fc = new FileCrypt(g_context, ac_ret, STR_IV, STR_SALT);
		try
		{
			DataOutputStream saveData = fc.getSaveStream();
			ep1 = AppMain.naBilling.mIsPremium[0]?1:0;
			ep2 = AppMain.naBilling.mIsPremium[1]?1:0;
			ep3 = AppMain.naBilling.mIsPremium[2]?1:0;
			saveData.writeInt(ep1);
			saveData.writeInt(ep2);
			saveData.writeInt(ep3);
			fc.save(g_context, "part_data.gs");
		}
		catch (Exception e)
		{
			// Failures are only printed, and the counters logged below may still be 0.
			e.printStackTrace();
		}
		System.out.println("saveTransferPart:"+ep1+":"+ep2+":"+ep3);
	}

	protected void loadTransferPart(String ac_ret)
	{
		// This reads back the three ints in the order saveTransferPart wrote them. A value of 1
		// sets the premium flag and any other value leaves it as it is, so loading never clears a
		// purchase.
		int[] ret = new int[3];
		FileCrypt fc = new FileCrypt(g_context, ac_ret, STR_IV, STR_SALT);
		try {
			DataInputStream loadData = fc.load(g_context, "part_data.gs");
			ret[0] = loadData.readInt();
			ret[1] = loadData.readInt();
			ret[2] = loadData.readInt();
			// Flags are set only after all three reads succeed, so a missing or short file changes
			// nothing.
			if(ret[0] == 1)
			{
				AppMain.naBilling.mIsPremium[0] = true;
			}
			if(ret[1] == 1)
			{
				AppMain.naBilling.mIsPremium[1] = true;
			}
			if(ret[2] == 1)
			{
				AppMain.naBilling.mIsPremium[2] = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String loadTransferCode()
	{
		// The buffer is sized from the stream's available() count, so a missing file gives a
		// zero-length buffer and an empty code; an exception also leaves the code empty.
		int size = getSize("transferCode.dat");
		byte[] buf = new byte[size];
		String code = "";
        try
        {
            beginReadFromResource("transferCode.dat");
            read(buf);
            endRead();
            code = new String(buf, "UTF-8");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return code;
	}

	public boolean saveTransferCode(String code)
	{
		boolean ret = false;
		try
		{
			// The code is written as UTF-8 through CpStorage; the method returns true only when
			// the write and the close complete without an exception.
			CpStorage subCpStorage = new CpStorage("transferCode.dat");
			OutputStream os = subCpStorage.openOutputStreamSD();
			byte[] buf = null;
			try
			{
				buf = code.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			os.write(buf);
			os.close();
			ret = true;
		}
		catch(Exception e)
		{
		}
		return ret;
	}

	/**
	 * 復活確認実処理
	 * @param json_data 対象文字列
	 * @return int 処理成功か否か
	 */
	protected int checkPurchasePart(String json_data)
	{
		int rcount = -1;
		String result = "";
		String ep1    = "";
		String ep2    = "";
		String ep3    = "";

		int ret_data = CHECK_SUCCESS;
		try
		{
			// json解析
			JSONObject object = new JSONObject(json_data);
			// All five keys must be present and code must be an integer string; otherwise
			// CHECK_CODE_ERROR is returned before any flag changes.
			result = object.getString("result");
			rcount = Integer.parseInt(object.getString("code"));

			ep1 = object.getString("episode1");
			ep2 = object.getString("episode2");
			ep3 = object.getString("episode3");

			System.out.println("result:" + result);
			System.out.println("resultCode:" + rcount);
			System.out.println("ep1:" + ep1);
			System.out.println("ep2:" + ep2);
			System.out.println("ep3:" + ep3);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return CHECK_CODE_ERROR;
		}

        // 500番台は一括して500として扱う
        int check_num = rcount/100;
        // Integer division groups every 5xx code: 503 / 100 is 5, so rcount becomes 500, which
        // both switches below list.
        if(check_num==5)
        {
        	rcount=500;
        }
		
		//====================================================================//

		if (result.equals("OK"))
		{
			// With result OK, code 0 applies the episode flags. Any episode value other than the
			// exact string true leaves a flag unchanged, so a restore never revokes a purchase.
			switch (rcount)
			{
			// パターン ０ ：エピソードの成功
			case 0:
				if(ep1.equals("true"))
				{
					AppMain.naBilling.mIsPremium[0] = true;
				}
				if(ep2.equals("true"))
				{
					AppMain.naBilling.mIsPremium[1] = true;
				}
				if(ep3.equals("true"))
				{
					AppMain.naBilling.mIsPremium[2] = true;
				}
				ret_data = CHECK_SUCCESS;
				break;

			// パターン ３ ：通信エラー
			case 400:
			case 404:
			case 410:
			case 500:
			// パターン ４ ：未確認要素の存在
			// パターン 101：メンテナンス中
			case 101:
			case 201:
			case 301:
			case 302:
			case 303:
			case 401:
				// Known codes pass through as the return value so the caller can pick a message;
				// unknown codes become CHECK_CODE_ERROR (100).
				ret_data = rcount;
				break;

			default:
				// パターン ５：未確認の戻り値
				ret_data = CHECK_CODE_ERROR;
				break;
			}
		}
		else
		{
			// Without OK the same codes pass through, but 0 is not listed and falls to
			// CHECK_CODE_ERROR, so flags are only ever set on an OK result.
			switch (rcount)
			{
			// パターン５ ：通信エラー
			case 400:
			case 404:
			case 410:
			case 500:
			// パターン６ ：未確認要素の存在
			// パターン ６：メンテナンス中
			case 101:
			case 201:
			case 301:
			case 302:
			case 303:
			case 401:
				ret_data = rcount;
				break;

			default:
				// パターン７：未確認の戻り値
				ret_data = CHECK_CODE_ERROR;
				break;
			}

		}

		return ret_data;
	}

	/**
	 * 実通信処理
	 *
	 * @param req 接続先URL
	 * @return 受信した文字列
	 * @throws Exception
	 */
	protected String http2data(String req) throws Exception
	{
		String ret_data;

		// This delegates to connectHttps, which catches its own exceptions and returns an empty
		// string on failure.
		ret_data = connectHttps(req);

		return ret_data;
	}

	protected String connectHttps(String source)
	{
		String returnString = "";
		// This is reset before each request, so a failure before the status is read leaves 999,
		// which checkResponseCode maps to CHECK_ERROR.
		responseCode = 999;

		try
		{
			URL url = new URL(source);
			HttpsURLConnection urlconn = (HttpsURLConnection) url.openConnection();
			urlconn.setRequestMethod("GET");
			urlconn.connect();


			// Get HTTP response(status) code
			responseCode = urlconn.getResponseCode();

			// Read response data
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream(), "utf8"));
			// For a status of 400 or above, getInputStream throws, so the body comes back empty
			// while responseCode still holds the status for checkResponseCode.
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks, so the joined body has none; the JSON still parses,
			// since breaks outside strings are only whitespace.
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}

			reader.close();
			urlconn.disconnect();

			returnString = sb.toString();
			System.out.println(returnString);
			return returnString;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return returnString;
	}

	public void setTransferCode(String code)
	{
		inputTransferCode = code;
	}

	public String getTransferCode()
	{
		return inputTransferCode;
	}

	public void setTransferCodeFlag(boolean flag)
	{
		inputTransferCodeFlag = flag;
	}

	public boolean getTransferCodeFlag()
	{
		return inputTransferCodeFlag;
	}

	public String getAccount()
	{
		AccountManager am = AccountManager.get(g_context);
		Account[] accounts = am.getAccounts();
		String str = "";
		// The first account of type com.google is taken and its name hashed with
		// TransferHash.encodeForAC. On API 26 (Android 8.0) and later the hash is also saved and
		// account_flg is raised.
		for (Account account : accounts)
		{
			String possibleEmail = account.name;
			String type = account.type;
			if (type.equals("com.google"))
			{
				str = TransferHash.encodeForAC(possibleEmail);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					account_flg = true;
					saveAccount(str);
				}
				break;
			}
		}

		// 取得できなかった場合は保存済みのアカウントを使う
		if(str.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// If no such account is listed on API 26 or later, the last saved hash is used
			// instead; below API 26 the result stays empty.
			account_flg = true;
			str = loadAccount();
		}

		return str;
	}

	public void saveAccount(String ac_name)
	{
		// The hash is stored under key name in the private preferences file ACname, and commit
		// writes it synchronously.
		SharedPreferences pref = g_context.getSharedPreferences("ACname", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("name",ac_name);
        editor.commit();
	}

	public String loadAccount()
	{
		SharedPreferences pref = g_context.getSharedPreferences("ACname", Context.MODE_PRIVATE);
		// An absent entry yields an empty string, which connectCheckAccount treats as having no
		// account.
		String ret = pref.getString("name", "");
		return ret;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// ファイルを読み込み領域へオープンします。
	//
	// @return
	// 読み込み成功ならtrue,失敗ならfalse
	//
	///////////////////////////////////////////////////////////////////////////
	protected InputStream inst = null;
	public boolean beginReadFromResource(String file)
	{
		boolean ret = false;
		try
		{
			// Any stream left open by an earlier read is closed first, so only one pair is held at
			// a time. inst is the storage stream, and spin wraps it for read.
			endRead();
			inst = new DataInputStream(new CpStorage(file).openInputStreamSD());
			spin = new DataInputStream(inst);
			ret = true;
		}
		catch (Exception ex)
		{
		}
		return ret;
	}
	protected DataInputStream spin = null;

	///////////////////////////////////////////////////////////////////////////
	//
	// 読み込み領域へオープンしたデータをbufにオープンしたバイト数分だけ読み込みます。
	//
	// @param buf
	// 読み込んだデータを内包するバッファ
	// @return
	// 読み込みに成功すればtrue,失敗すればfalse
	//
	///////////////////////////////////////////////////////////////////////////
	public boolean read(byte[] buf)
	{
		int index = 0;
		boolean ret = false;

		try
		{
			// InputStream.read may return fewer bytes than asked, so the loop continues until the
			// buffer is full or the stream ends. The result is true only when every byte arrived,
			// and false on a short file or any exception.
			while (index != buf.length)
			{
				int readbyte = spin.read(buf, index, buf.length - index);
				if (readbyte == -1)
				{
					break;
				}
				index += readbyte;
			}

			ret = (index == buf.length);
		}
		catch (Exception ex)
		{
		}
		return ret;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// 読み込み領域へオープンしたデータを閉じます。
	//
	// @return
	// 読み込みを停止できたならtrue,失敗はかまわずfalse
	//
	///////////////////////////////////////////////////////////////////////////
	public boolean endRead()
	{
		boolean ret = false;
		try
		{
			if (inst != null)
			{
				inst.close();
			}
			if (spin != null)
			{
				spin.close();
			}

			ret = true;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			// Both references are cleared even if a close throws, so later calls start from a
			// fresh state.
			spin = null;
			inst = null;
		}
		return ret;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// 指定したパスのファイルのサイズを調べます
	//
	// @param name
	// 対象ファイルのファイル名（パス）
	// @return
	// 失敗した場合は0
	//
	///////////////////////////////////////////////////////////////////////////
	public int getSize(String name)
	{
		int size = 0;
		try
		{
			endRead();
			InputStream fis = new CpStorage(name).openInputStreamSD();
			// The available() count is taken as the whole file length, and the size is 0 if the
			// file cannot be opened; endRead runs first so the shared read stream is closed.
			size = fis.available();
			fis.close();
		}
		catch (Exception ex)
		{
		}
		return size;
	}

}

/*
 * Makes URL-safe Base64 codes from two digests: encodeForAC takes MD5 of an account joined to the
 * class constant, and encodeForSig takes HMAC-SHA256 of a string keyed by that constant. Both then
 * go through Base64.encode and encodeReplace.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TransferHash {
	
	/**
	 * Used both as the suffix hashed in encodeForAC and as the HMAC key.
	 */
	static final String TRANSFER_CODE_K = "YOUR_TRANSFER_KEY";
	
	TransferHash () {
		
	}
	
	/**
	 * Base64文字列の記号を置換する。
	 */
	public static String encodeReplace(String base) {
		// Swaps the Base64 symbols in turn; for example "a+b/c=" becomes "a-b_c,".
		String ret = base.replace("+", "-");
		ret = ret.replace("/", "_");
		ret = ret.replace("=", ",");
		System.out.println("encodeReplace ret:"+ret);
		return ret;
	}
	
	/**
	 * 文字列からmd5を取得する
	 */
	public static byte[] getMD5(String base)
    {
        byte[] hash = null;
		try {
			byte[] str_bytes = base.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
            // Yields a 16-byte digest, or null if hashing fails.
            hash = md.digest(str_bytes);
		}
		catch(Exception e){
			e.printStackTrace();
		}
        return hash;
    }
	
	/**
	 * 隠し文字を鍵として文字列からHMACを取得する
	 */
	public static byte[] getHMAC_SHA256(String base)
	{
		// Unlike getMD5, the key and input here are turned into bytes with the platform default
		// charset.
		SecretKeySpec key = new SecretKeySpec(TRANSFER_CODE_K.getBytes(), "hmacSHA256");
		Mac mac;
		try {
			mac = Mac.getInstance("hmacSHA256");
			mac.init(key);
			return mac.doFinal(base.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after any caught failure, so callers get null.
		return null;
	}
	
	/**
	 * 隠し文字とアカウントからacを取得する
	 */
	public static String encodeForAC(String account)
    {
        // For account "abc" the hashed text is "abc&" followed by the constant.
        String base = account+"&"+TRANSFER_CODE_K;
        
        byte[] result = getMD5(base);
        
        // A 16-byte MD5 digest becomes 24 Base64 characters ending in "==", which encodeReplace
        // turns into ",,".
        String ret = Base64.encode(result);
        ret = encodeReplace(ret);
        
        Log.d("debugtest", "ret:"+ret);
        System.out.println("encodeForAC:"+ret);
        return ret;
    }
	
	/**
	 * 隠し文字と文字列からsigを取得する
	 */
	public static String encodeForSig(String base)
	{
        byte[] result = getHMAC_SHA256(base);
        
        // A 32-byte HMAC becomes 44 characters ending in one "=", which becomes ",".
        String ret = Base64.encode(result);
        ret = encodeReplace(ret);
        
        System.out.println("encodeForSig:"+ret);
        return ret;
	}
	
}

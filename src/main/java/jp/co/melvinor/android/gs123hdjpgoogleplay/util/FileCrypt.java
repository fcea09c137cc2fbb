/*
 * Derives an AES key from the caller's key plus the device's ANDROID_ID, hashed with the given
 * salt by PBE (1024 iterations, 256 bits), and keeps an encrypting and a decrypting CBC cipher
 * that share one IV. Callers first fill the DataOutputStream from getSaveStream, then call save,
 * which encrypts the buffered bytes into a file under external storage; load reads a whole file
 * back, decrypts it and returns an in-memory DataInputStream. beginReadFromResource, read and
 * endRead share the inst and spin fields to read raw bytes through CpStorage, and getSize reports
 * a byte count. Decrypting a saved file needs the same key, salt, IV and device ID.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.system.CpStorage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ファイル読み書き用クラス
 * 
 */
public class FileCrypt {
    // 暗号化に使用するアルゴリズム
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    // 鍵生成に使用するアルゴリズム
    private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
    
    /**
     * Joined after the external storage root and before the file name, so save and load both
     * resolve files inside this folder.
     */
    private final String TMP_FOLDER_PATH = "/Android/data/jp.co.melvinor.android.gs123hdjpgoogleplay/";
    // 文字コード
    private static final String CHAR_SET = "UTF-8";

    private Context mContext = null;
    /**
     * Used with ANDROID_ID appended as the PBE password, so the derived key differs per device.
     */
    private String RANDOM_KEY = "";
    private Cipher mEncryptor;
    private Cipher mDecryptor;
    /**
     * buffer and saveStream are set by getSaveStream and read by save, so save needs getSaveStream
     * to have been called first.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream saveStream;
    // ベクタ
    private byte[] IV;
    // ソルト
    private byte[] SALT;

    public FileCrypt(Context context, String key, String iv, String salt){
    	mContext = context;
    	RANDOM_KEY = key;
        String keyChunkFromUniqueID = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
        try {
			// AES/CBC needs a 16-byte IV after UTF-8 encoding; any other length makes init throw a
			// GeneralSecurityException, which becomes the RuntimeException below.
			IV = iv.getBytes(CHAR_SET);
	        SALT = salt.getBytes(CHAR_SET);

	        SecretKeyFactory factory
	          = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
	        // 鍵と端末IDから鍵生成用の仕様を作成
	        KeySpec keySpec = new PBEKeySpec(
	        		(RANDOM_KEY + keyChunkFromUniqueID).toCharArray(), SALT, 1024, 256);
	        SecretKey tmp = factory.generateSecret(keySpec);
	        // The PBE output is rewrapped as a plain AES key so the "AES/CBC/PKCS5Padding" ciphers
	        // accept it.
	        SecretKey secret = new SecretKeySpec(tmp.getEncoded(),"AES");
	        
            mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            // doFinal returns a cipher to this initialised state, so every save and load reuses
            // the same key and IV.
            mEncryptor.init(Cipher.ENCRYPT_MODE, secret,new IvParameterSpec(IV));

            mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            mDecryptor.init(Cipher.DECRYPT_MODE, secret,new IvParameterSpec(IV));

        } catch (GeneralSecurityException e) {
	        e.printStackTrace();
	        throw new RuntimeException("Invalid environment", e);
		} catch (Exception e) {
			// Non-security failures, such as a null iv or salt, are only printed, leaving the
			// ciphers null for later calls.
			e.printStackTrace();
		}
    }

    public DataOutputStream getSaveStream(){
        // Each call drops any earlier buffer that was never saved.
        buffer = new ByteArrayOutputStream();
        saveStream = new DataOutputStream(buffer);
        return saveStream;
    }

    OutputStream createFileOutputStream(String fileName) throws IOException {
        String filePath = Environment.getExternalStorageDirectory() + TMP_FOLDER_PATH + fileName;
        File file = new File(filePath);
        if (!file.getParentFile().exists()){
        	file.getParentFile().mkdirs();
        }

        // ファイル出力ストリームの構築
        return new FileOutputStream(file);
    }
    
    InputStream createFileInputStream(String fileName) throws IOException {
        String filePath = Environment.getExternalStorageDirectory() + TMP_FOLDER_PATH + fileName;
        File file = new File(filePath);
        // Parent folders are created even for reading, but a missing file still makes
        // FileInputStream throw.
        if (!file.getParentFile().exists()){
        	file.getParentFile().mkdirs();
        }

        // ファイル入力ストリームの構築
        return new FileInputStream(file);
    }
    
    
    
    //ファイルに書き込み
    public void save(Context ctx, String filename) throws Exception {
        //暗号化してファイルに吐き出し
        try (OutputStream out = createFileOutputStream(filename)) {
            // PKCS5 padding rounds the output up to the next multiple of 16 bytes: 20 buffered
            // bytes give 32, and exactly 32 give 48.
            byte[] crypted = mEncryptor.doFinal(buffer.toByteArray());
            System.out.println("crypted:" + crypted.length);
            out.write(crypted);
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Reached only after a successful write; on failure the buffer is kept, while after
        // success a new getSaveStream is needed before saving again.
        saveStream = null;
        buffer = null;
    }

    //ファイルから読み出し
    public final DataInputStream load(Context ctx, String filename) throws Exception {
        DataInputStream ds = null;
        try {
            InputStream in = createFileInputStream(filename);
            BufferedInputStream is = new BufferedInputStream(in);
            ds = new DataInputStream(is);
            try {
                ByteArrayOutputStream tmpbo = new ByteArrayOutputStream();
                DataOutputStream tmp = new DataOutputStream(tmpbo);

                byte[] buf = new byte[1024];
                int readlen;
                // The whole file is gathered in memory in 1024-byte chunks, because doFinal needs
                // all the ciphertext at once.
                while((readlen = ds.read(buf)) != -1) {
                    tmp.write(buf, 0, readlen);
                }

                // A file written under a different key, salt, IV or device ID, or changed on disk,
                // normally fails the padding check here.
                byte[] decrypted = mDecryptor.doFinal(tmpbo.toByteArray());
                System.out.println("decrypted:" + decrypted.length);

                ByteArrayInputStream bi = new ByteArrayInputStream(decrypted);
                return new DataInputStream(bi);
            } finally {
                // Closes the file stream; the returned stream reads from the decrypted byte array,
                // so it stays usable.
                ds.close();
            }
        } catch(Exception e) {
        	e.printStackTrace();
            // Every failure, including a missing file, is rethrown wrapped in a plain Exception.
            throw new Exception(e);
        }
    }
    
    

	protected InputStream inst = null;
	protected DataInputStream spin = null;

    public boolean beginReadFromResource(String fileName) {
    	boolean result = false;
    	
        try {
        	// Closes any stream left open by an earlier begin before opening the new one.
        	endRead();
        	inst = new DataInputStream(new CpStorage(fileName).openInputStreamSD());
            spin = new DataInputStream(inst);
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    public boolean read(byte[] bytes) {
    	boolean result = false;
    	
        try {
        	int totalRead = 0;
        	int len = 0;
            // Repeats until the array is full or end of stream: for 10 bytes, reads of 6 then 4
            // give true, and 6 then -1 give false.
            while ((totalRead != bytes.length) && (len != -1)) {
            	len = spin.read(bytes, totalRead, bytes.length - totalRead);
            	// Math.max keeps the -1 end marker from lowering the count.
            	totalRead += Math.max(len, 0);
            }
            // Also false when no read was begun, since the null spin throws and is caught.
            result = (totalRead == bytes.length);
        } catch (Exception ignored) {
            // Fall through and return false
        }
        return result;
    }

    public boolean endRead() {
    	boolean result = false;
    	
        try {
            if (inst != null)
                inst.close();
            if (spin != null)
                spin.close();
            result = true;
        } catch (Exception ignored) {
        } finally {
            // Both fields are cleared even when close throws, so the next begin starts fresh.
            spin = null;
            inst = null;
        }
        return result;
    }
    
    public int getSize(String fileName) {
        int size = 0;
        
        try {
        	endRead();
            InputStream inputStream = new CpStorage(fileName).openInputStreamSD();
            // available() on a freshly opened stream is taken as the size, and any failure gives
            // 0.
            size = inputStream.available();
            inputStream.close();
        } catch (Exception ignored) {
        	size = 0;
        }
        return size;
    }

}

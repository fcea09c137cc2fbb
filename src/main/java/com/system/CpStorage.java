/*
 * Names one file and opens, deletes or locates it either in the app's private internal storage
 * through the shared activity or under a fixed folder on external storage. Each external-storage
 * method builds the same path and creates missing parent folders first, so callers need no setup
 * step; getFreeSpaceForSD reports free external space in megabytes.
 */
package com.system;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CpStorage {

	/**
	 * File name relative to internal storage, or to TMP_FOLDER_PATH on external storage.
	 */
	private String m_path;
	private final String TMP_FOLDER_PATH = "/Android/data/com.example.game/";

	////////////////////////////////////////////////////////////

	public CpStorage(String filename) {
		m_path = filename;
	}

	public InputStream openInputStream() throws IOException {
		// Internal-storage calls go through the shared CpAndroid.m_activity, so it must be set
		// before use.
		return CpAndroid.m_activity.openFileInput(m_path);
	}

	public OutputStream openOutputStream() throws IOException {
		// MODE_PRIVATE replaces any existing content instead of appending.
		return CpAndroid.m_activity.openFileOutput(m_path, Context.MODE_PRIVATE);
	} 

	public boolean deleteFile() throws IOException {
		return CpAndroid.m_activity.deleteFile(m_path);
	} 
	
	public boolean deleteFileSD() throws IOException {
		String filePath = Environment.getExternalStorageDirectory()+TMP_FOLDER_PATH+m_path;
		File file = new File(filePath);
		if(!file.getParentFile().exists()){
		    file.getParentFile().mkdirs();
		}
	    return file.delete();
	} 

	public InputStream openInputStreamSD() throws IOException {
		String filePath = Environment.getExternalStorageDirectory()+TMP_FOLDER_PATH+m_path;
		File file = new File(filePath);
		if(!file.getParentFile().exists()){
		    file.getParentFile().mkdirs();
		}
		// Throws FileNotFoundException when the file itself is absent, even though its folders now
		// exist.
		return new FileInputStream(file);
	}
	
	/**
	 * Returns the File without opening it; only the parent folders are created.
	 */
	public File openFileStreamSD() throws IOException {
		String filePath = Environment.getExternalStorageDirectory()+TMP_FOLDER_PATH+m_path;
		File file = new File(filePath);
		if(!file.getParentFile().exists()){
		    file.getParentFile().mkdirs();
		}
		return file;
	}

	public OutputStream openOutputStreamSD() throws IOException {
		String filePath = Environment.getExternalStorageDirectory()+TMP_FOLDER_PATH+m_path;
		File file = new File(filePath);
		if(!file.getParentFile().exists()){
		    file.getParentFile().mkdirs();
		}
		return new FileOutputStream(file);
	}
	
	public long getFreeSpaceForSD() {
		long space = 0;
		try {
			File item = Environment.getExternalStorageDirectory();
			StatFs finfo = new StatFs(item.getAbsolutePath());
			long blockSize = finfo.getBlockSize();
			long availCount = finfo.getAvailableBlocks();
			// Block size times available blocks, divided down to whole megabytes: 4096-byte blocks
			// with 512000 available give 2000; an IllegalArgumentException leaves the result at 0.
			space = (blockSize * availCount) / 1024 / 1024;
		} catch (IllegalArgumentException e) {
		}
		return space;
	}
}

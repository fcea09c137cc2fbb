/*
 * Wraps an Android MediaPlayer with one state field, m_last_method, which play, pause, resume and
 * stopPreparation set and which onSeekComplete reads to decide what a finished seek means: restart
 * playback, pause, or drop back to NONE. Players come from a factory that loads either a resource
 * id or a file, and a separate helper writes a rearranged copy of a source file to a temp file.
 * Looping between two points works by onCompletion seeking to the loop start and onSeekComplete
 * starting playback again. Stopping takes two calls in order: stopPreparation marks STOP, then
 * stop seeks to 0 so the callback pauses.
 */
package com.system;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// サウンド再生クラス

public class CpSoundPlayer implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {
	/**
	 * Values held in m_last_method; NONE also means no play has been issued, so isPlaying answers
	 * false without querying the player.
	 */
	private static final int NONE = 0;
	private static final int STOP = 1;
	private static final int PLAY = 2;
	private static final int PAUSE = 3;
	private static final int ONCOMPLETION = 4;

	private static final int WAIT = 99;
	/**
	 * Milliseconds that onSeekComplete sleeps after pausing for a stop.
	 */
	private static final int STOP_OFFSET = 250;
	private static final int BEGINNING_SPACE = 500;

	public byte m_type;
	public int m_last_method;

	private int m_volume;

	private MediaPlayer m_mplayer;

	/**
	 * Loop bounds set by setLoopInfo; an end above zero turns on the seek-based handling in play,
	 * resume and onCompletion, and the end value is never compared with the position.
	 */
	private int m_loop_start_point;
	private int m_loop_end_point;
	public long m_start_time;

	/**
	 * Relative to the external storage root; createTmpSound creates the folder if it is absent.
	 */
	public static String TMP_FOLDER_PATH = "Android/data/com.example.game/tmp/";


    ////////////////////////////////////////////////////////////
    // 新規ロード時
    public static CpSoundPlayer getCpSoundPlayer(Object src){
    	CpSoundPlayer player = null;
    	// Returns null for any source that is neither a resource id nor a File, and for a File
    	// that cannot be loaded.
    	if(src instanceof Integer) {
    		player  = new CpSoundPlayer();
    		player.m_mplayer = MediaPlayer.create(CpAndroid.m_activity, ((Integer)src).intValue());
    		player.m_mplayer.setOnSeekCompleteListener(player);
    	}
    	else if(src instanceof File) {
    		player = new CpSoundPlayer();
    		player.m_mplayer = new MediaPlayer();
    		// Prepared synchronously so the returned player is ready to start; an
    		// IllegalStateException gets one reset and a retry with a fresh stream, and any other
    		// failure releases the player.
    		try (FileInputStream fi = new FileInputStream((File)src)) {
                player.m_mplayer.setDataSource(fi.getFD());
                player.m_mplayer.prepare();
			} catch (IllegalStateException e) {
				player.m_mplayer.reset();
				try (FileInputStream fi = new FileInputStream((File)src)) {
	                player.m_mplayer.setDataSource(fi.getFD());
	                player.m_mplayer.prepare();
				} catch (Exception e2) {
					e2.printStackTrace();
					player.m_mplayer.release();
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				player.m_mplayer.release();
				return null;
			}
    		player.m_mplayer.setOnSeekCompleteListener(player);
    	}
        return player;
    }

	// 元ファイルの前半と後半を入れ替え、末尾5バイトを除いて一時ファイルに書き出す
    public static File createTmpSound(File l_src, String fileName) {
		File f = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			String filePath = Environment.getExternalStorageDirectory()+"/"+TMP_FOLDER_PATH;
		    File check = new File(filePath);
		    if(!check.exists()){
		        check.mkdirs();
		    }
			f = File.createTempFile(fileName, ".obj_tmp", check);
			os = new FileOutputStream(f);
			is = new FileInputStream(l_src);
			byte[] buf = new byte[10240];
			int len;
			int size = 0;
			// The first pass only counts bytes so the second pass can fill an array of exactly
			// that size.
			while ((len = is.read(buf)) != -1) {
				size += len;
			}
			is.close();
			byte[] buf2 = new byte[size];
			is = new FileInputStream(l_src);
			int cpy_s = 0;
			while ((len = is.read(buf)) != -1) {
				System.arraycopy(buf, 0, buf2, cpy_s, len);
				cpy_s += len;
			}
			// Example: size 11 gives sizeA 5 and sizeB 6, so bytes 6 to 10 move to the front and
			// bytes 0 to 5 follow them, and the last 5 bytes of that result are not written. A
			// source shorter than 5 bytes makes the write length negative, which throws and ends
			// in the catch.
			int sizeA = size >> 1;
			int sizeB = size - sizeA;
			byte[] cutA = new byte[sizeA];
			System.arraycopy(buf2, sizeB, cutA, 0, sizeA);
			// System.arraycopy copies overlapping ranges as if through a temporary array, so
			// shifting the first half right does not overwrite it midway.
			System.arraycopy(buf2, 0, buf2, sizeA, sizeB);
			System.arraycopy(cutA, 0, buf2, 0, sizeA);
			os.write(buf2, 0, size-5);
			os.flush();
			os.close();
			is.close();
			return f;

		}
		catch (Exception e) {
			e.printStackTrace();
			try { if (os != null) os.close(); } catch (Exception e2) { }
			try { if (is != null) is.close(); } catch (Exception e2) { }
			if (f != null) f.delete();
		}
		// Returns null if any step fails; a partly written temp file is deleted.
		return null;
    }
    
    public static void clearTmpSound() {
    }

    ////////////////////////////////////////////////////////////
	private CpSoundPlayer() {
	}

    ////////////////////////////////////////////////////////////

	// dispose時
	public void dispose() {
		// With the state at NONE, isPlaying returns false without touching the released player.
		m_last_method = NONE;
		if(m_mplayer != null) {
			try {
				// stop can throw when the player is in a state that does not allow it; that is
				// ignored so release still runs.
				m_mplayer.stop();
			}catch(Exception e) {
			}
			m_mplayer.release();
		}
	}

	public void setLoopInfo(int start, int end) {
		m_loop_start_point = start;
		m_loop_end_point = end;
	}

    ////////////////////////////////////////////////////////////

	public void play() {
		// Calling play while already playing only rewinds to 0 and leaves m_last_method unchanged.
		if (m_last_method != NONE && m_mplayer.isPlaying()) {
			m_mplayer.seekTo(0);
		}
		else {
			// With a loop set, playback starts at 0, or 10 ms past the current position when the
			// last call was pause.
			if (m_loop_end_point > 0) {
				int s_pos = 0;
				if (m_last_method == PAUSE) {
					s_pos = m_mplayer.getCurrentPosition() + 10;
				}
				m_mplayer.seekTo(s_pos);
			}
			m_mplayer.start();	// 再生開始
		    m_last_method = PLAY;
		}
		// 開始時間
		m_start_time = System.currentTimeMillis();
	}
	/**
	 * Only marks STOP; the actual pause happens in onSeekComplete after stop() seeks to 0, so
	 * stop() must follow this call.
	 */
	public void stopPreparation() {
		if (m_last_method != NONE && m_mplayer.isPlaying()) {
			m_last_method = STOP;	// seekTo(0)で発生したonSeekComplete()で停止する
		} 
	}
	public void stop() {
		if(m_last_method == STOP) {
			m_mplayer.seekTo(0);
			m_start_time = 0;
		}
	}

	public void pause() {
		if (m_last_method != NONE && m_mplayer.isPlaying()) {
			m_mplayer.pause();
			m_last_method = PAUSE;
		}
	}
	public boolean isPlaying(){
		return (m_last_method == NONE)? false : m_mplayer.isPlaying();
	}
	public boolean isPaused(){
		return m_last_method == PAUSE;
	}
	public void resume() {
		if(m_last_method ==  PAUSE) {
			m_mplayer.start();
			// The same 10 ms forward seek that play applies after a pause, used only when a loop
			// is set.
			if (m_loop_end_point > 0) {
				m_mplayer.seekTo(m_mplayer.getCurrentPosition() + 10);
			}
			m_last_method = PLAY;
		}
	}

	public void setVolume(int vol) {
		try {
			// Volume is on a 0 to 10 scale: vol 7 gives 0.7 on both channels, and m_volume is
			// updated only if the call did not throw.
			m_mplayer.setVolume(vol * 0.1f, vol * 0.1f);
			m_volume = vol;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    ////////////////////////////////////////////////////////////

	public void setLooping(boolean looping) {
		try {
			m_mplayer.setLooping(looping);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		m_mplayer.setOnCompletionListener(listener);
	}
	public int getCurrentTime() {
		return m_mplayer.getCurrentPosition();
	}
	public int getTime() {
		return m_mplayer.getDuration();
	}
	public int getVolume() {
		return m_volume;
	}

	/**
	 * Sleeps until num ms before the duration would have elapsed since m_start_time: duration
	 * 5000, started 3000 ms ago and num 500 give rem 2000 and a 1500 ms sleep; when fewer than num
	 * ms remain it returns at once.
	 */
	public void procLoopSleep(int num) {
		int t = (int)(System.currentTimeMillis()-m_start_time);

		int rem = m_mplayer.getDuration() - t;

		if(num <= rem ) {
			try {
				Thread.sleep(rem - num);
			} catch (InterruptedException e) {
			}
		}

	}

    ////////////////////////////////////////////////////////////
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The seek issued here triggers onSeekComplete, which sees ONCOMPLETION and starts
		// playback again.
		if (m_loop_end_point > 0) {
			m_mplayer.seekTo(m_loop_start_point);	// 開始地点に戻す
			m_last_method =  ONCOMPLETION;
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (m_last_method == ONCOMPLETION) {		// onCompletion()で発生したonSeekComplete()なら再生リプレイ
			m_mplayer.start();			// 再生開始
			m_last_method = PLAY;
		} else if (m_last_method == STOP) {		// stop()で発生したonSeekComplete()なら停止
			// A failed pause is only logged, so the sleep and the state reset below still happen.
			try {
			m_mplayer.pause();
			} catch(IllegalStateException ise) {
				ise.printStackTrace();
			}

			try {
				Thread.sleep(STOP_OFFSET);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}


		// Any seek that leaves neither PLAY nor PAUSE, the STOP case included, ends in NONE.
		if (m_last_method != PAUSE && m_last_method != PLAY) {
			m_last_method = NONE;
		}
	}


}

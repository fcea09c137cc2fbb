/*
 * Draws one of three fixed caption strings and up to two optional text lines in white over a
 * character bitmap chosen by index. It then writes the picture as a PNG to the given directory and
 * returns it wrapped in a CpImage. Composition first removes any earlier file of that name through
 * deleteFile, then composes the picture, then calls saveImg, whose result it ignores.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.system.CpAndroid;
import com.system.CpImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CompositionImg {
	public static CpImage Composition(int sel_no, String text1, String text2, String path, String fileName, int charaNo){
		
		// sel_no indexes this array directly, so it must be 0, 1 or 2; any other value throws
		// ArrayIndexOutOfBoundsException.
		String[] serifu = {"異議あり！", "待った！", "くらえ！"};
		
		// deleteFile returns false only when an exception is thrown, so a missing file does not
		// stop composition.
		if(!deleteFile(path, fileName)){
			return null;
		}
		
		//キャラ画像の読み込み(キャラ画像のリソースIDは連番)
		Bitmap original = BitmapFactory.decodeResource(
				CpAndroid.m_activity.getResources(), R.drawable.stop0 + charaNo);
		
		int picWidth = original.getWidth();
		int picHeight = original.getHeight();
		
		Bitmap dest = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888); //画像サイズで出力用イメージ作成
		
		Canvas offscreen = new Canvas(dest);
		offscreen.drawBitmap(original, 0,  0,  null);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(16);
		// Baselines sit 52, 32 and 12 pixels above the bottom edge: a 240-pixel-tall picture puts
		// the three lines at y 188, 208 and 228.
		offscreen.drawText(serifu[sel_no], 10,  picHeight - 20 - 32, paint);
		if(text1 != null){
			offscreen.drawText(text1, 10,  picHeight - 20 - 32 + 20, paint);
		}
		if(text2 != null){
			offscreen.drawText(text2, 10,  picHeight - 20 - 32 + 40, paint);
		}


		saveImg(path, fileName, dest);
		
		CpImage dst_img = null;
		try{
			dst_img = new CpImage();
			dst_img.m_bmp = dest;
			
		} catch(Exception e){
		}
		return dst_img;
	}
	
	public static boolean saveImg(String path, String fileName, Bitmap bitmap) {
        OutputStream os = null;

        try {
            File f1 = new File(path);

            //保存先ディレクトリがない場合は作成
            if(!f1.exists()) {
                f1.mkdirs();
            }

            File f2 = new File(path,fileName);
            // createNewFile succeeds only when no file of that name exists yet. If one does,
            // nothing is written, os stays null and true is returned below.
            if( f2.createNewFile() ){
                //ファイル作成が成功の場合だけ書き込み
                os = new FileOutputStream(f2);
                if( bitmap != null ){
                    // PNG is lossless, so compress ignores the quality value 75.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, os);
                }
            }
            if( os == null ) return true;

        } catch(FileNotFoundException e) {
            if( os != null ){
                try{
                    os.close();
                }catch( Throwable t ){}
            }
            return false;
        } catch(IOException e) {
            if( os != null ){
                try{
                    os.close();
                }catch( Throwable t ){}
            }
            return false;
        } catch(Throwable e) {
            if( os != null ){
                try{
                    os.close();
                }catch( Throwable t ){
                    return false;
                }
            }
            // Any other throwable is rethrown after the stream is closed, unless closing itself
            // fails, in which case false is returned instead.
            throw e;
        }

        try{
            os.close();
            return true;
        }catch( Throwable t ){
            return false;
        }
	}
	
	public static boolean deleteFile(String path, String filename){
		try {
			File file = new File(path + filename);
			if (file.exists())  // ファイルが存在するか確認(必須ではない)
			    file.delete();  // ファイルを削除
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}

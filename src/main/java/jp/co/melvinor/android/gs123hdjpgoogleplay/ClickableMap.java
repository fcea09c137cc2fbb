/*
 * Maps screen taps to region numbers using a hit-map image whose regions are painted pure red,
 * green or blue. autoSetClickable picks the hit map paired with a display image id, setPosition
 * places it, and draw shows it scaled. check converts a tap into hit-map pixels and returns the
 * first matching colour index. mapImage is the only resource held, dispose releases it, and check
 * returns NONE_HIT while no map is loaded.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import com.system.CpGraphics;
import com.system.CpImage;

public class ClickableMap
{
	/**
	 * The ids come in pairs: each even index is an image id looked up by autoSetClickable, and the
	 * following odd index is its hit map.
	 */
	private static int[] ID_DICTIONARY ={
		R.drawable.zzzit01			,R.drawable.zzzhit01
		,R.drawable.zzzit02			,R.drawable.zzzhit02
		,R.drawable.zzzit03			,R.drawable.zzzhit03

		,R.drawable.zzzit04			,R.drawable.zzzhit04
		,R.drawable.zzzit05			,R.drawable.zzzhit05
		,R.drawable.zzzit06			,R.drawable.zzzhit06
		,R.drawable.zzzit07			,R.drawable.zzzhit07
		,R.drawable.zzzit08			,R.drawable.zzzhit15
		,R.drawable.zzzit15_2		,R.drawable.zzzhit15_2
		,R.drawable.zzzit10_2		,R.drawable.zzzhit10_2
		,R.drawable.zzzit11			,R.drawable.zzzhit11
		,R.drawable.zzzit12			,R.drawable.zzzhit12

		,R.drawable.zzzit12_2		,R.drawable.zzzhit12_2
		,R.drawable.zzzit13			,R.drawable.zzzhit13
		,R.drawable.zzzit13_2		,R.drawable.zzzhit13_2
		,R.drawable.zzzit16			,R.drawable.zzzhit16
		,R.drawable.zzzit17_2		,R.drawable.zzzhit17_2
		,R.drawable.zzzit17			,R.drawable.zzzhit17
		,R.drawable.zzzit18			,R.drawable.zzzhit18

		,R.drawable.zzzit20			,R.drawable.zzzhit20
		,R.drawable.zzzit21			,R.drawable.zzzhit21
		,R.drawable.zzzit22_2		,R.drawable.zzzhit22_2
		,R.drawable.zzzit23_2		,R.drawable.zzzhit23_2
		,R.drawable.zzzit25			,R.drawable.zzzhit25

		,R.drawable.zzzit24_2		,R.drawable.zzzhit24_2
		,R.drawable.zzzit15			,R.drawable.zzzhit15
		,R.drawable.zzzit00_2		,R.drawable.zzzhit00_2
	};

	/**
	 * These are opaque ARGB red, green and blue; the index of the matched colour (0, 1 or 2) is
	 * the value check returns.
	 */
	private static int[] HIT_COLORS ={0xffff0000, 0xff00ff00, 0xff0000ff};

	public static int NONE_HIT = -1;

	// 当たり判定を行う際の縮尺
	private static float CHECK_SCALE = 0.25f;

	/**
	 * This is the side of the square of hit-map pixels sampled around a tap, so a near miss still
	 * counts.
	 */
	private static int RECTSIZE = 12;


	private CpImage mapImage = null;
	private int posX = 0;
	private int posY = 0;

	public boolean isSetHitData()
	{
		return mapImage != null;
	}

	public ClickableMap()
	{
	}

	public ClickableMap(int idName)
	{
		this.mapImage = CpImage.createImage(idName);
	}

	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public void setClickableMap(int idName)
	{
		dispose();
		mapImage = CpImage.createImage(idName);
	}

	public boolean autoSetClickable(int idName)
	{
		for(int i=0;i<ID_DICTIONARY.length;i+=2)
		{
			if(ID_DICTIONARY[i]==idName)
			{
				setClickableMap(ID_DICTIONARY[i+1]);
				return true;
			}
		}

		// An id with no pair releases the current map, so check then returns NONE_HIT rather than
		// testing a stale one.
		dispose();
		return false;
	}

	public void dispose()
	{
		if(mapImage != null)
		{
			mapImage.dispose();
			mapImage = null;
		}

	}

	public void draw(CpGraphics g, float scale)
	{
		if(mapImage != null)
		{
			// The hit map is stored at a quarter of display size, so it is enlarged by 1 / 0.25 =
			// 4 and then by scale; a map 100 pixels wide at scale 1.5 draws 600 wide.
			int dw = (int)((mapImage.getWidth() / CHECK_SCALE) * scale);
			int dh = (int)((mapImage.getHeight() / CHECK_SCALE) * scale);
			g.drawImage(mapImage, posX, posY, dw,dh, 0, 0, mapImage.getWidth(), mapImage.getHeight(), false);
		}
	}

	public int check(int x, int y, float scale)
	{
		// 読み込めていなければ 判定なし扱いとする
		if(mapImage == null)
		{
			return NONE_HIT;
		}

		// 描画位置からの相対座標に変換
		x = x - posX;
		y = y - posY;

		// Example: a tap at (200, 120), position (40, 20), scale 2. The offsets are (160, 100),
		// quartered to (40, 25) and divided by scale to (20, 12); minus 6 gives the square's
		// corner (14, 6), so pixels 14..25 by 6..17 are tested.
		x = (int)(x * CHECK_SCALE);
		y = (int)(y * CHECK_SCALE);

		x = (int)(x / scale) - (RECTSIZE / 2);
		y = (int)(y / scale) - (RECTSIZE / 2);

		return checkRect(x, y, RECTSIZE, RECTSIZE);
	}

	public int checkRect(int x,int y,int sizeX,int sizeY)
	{
		//rectの大きさに応じて判定を行う
		//矩形内にHIT_COLORSの色があれば、その色の番号を返す

		for(int cy=0; cy<sizeY; ++cy)
		{
			for(int cx=0; cx<sizeX; ++cx)
			{
				try
				{
					// Rows are scanned top to bottom and left to right, and the first pixel
					// matching any hit colour decides the result.
					int px = x + cx;
					int py = y + cy;

					int pixel = mapImage.getPixel(px, py);

					for(int i=0; i<HIT_COLORS.length; ++i)
					{
						if(HIT_COLORS[i] == pixel)
						{
							return i;
						}
					}
				}
				catch(Exception ex)
				{
					// 画像の範囲外の座標は読み飛ばす
				}
			}
		}

		return NONE_HIT;
	}
}

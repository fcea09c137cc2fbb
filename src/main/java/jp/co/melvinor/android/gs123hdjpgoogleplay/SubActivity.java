/*
 * Shows a full-screen, untitled screen with a text field and OK and Cancel buttons, then returns a
 * result to whichever activity started it. OK sends the field's text back and Cancel sends
 * nothing; both close the screen.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class SubActivity extends Activity {
	@Override
	protected void onCreate( Bundle savedInstanceState ){
		// The window flags and the no-title request come before setContentView, because Android
		// requires requestWindowFeature to be called before content is set.
		super.onCreate( savedInstanceState );

		// フルスクリーン
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// タイトルを非表示
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// 画面オン中のロックを許可し、背後をぼかす
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON|WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		//ビューの構築
		setContentView(R.layout.sub);
		// OK
		Button buttonOk = (Button)findViewById( R.id.buttonOk );
		buttonOk.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ){
				buttonOK_OnClickListener( v );
			}
		});
		// Cancel
		Button buttonCancel = (Button)findViewById( R.id.buttonCancel );
		buttonCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ){
				buttonCancel_OnClickListener( v );
			}
		});
	}
	/**
	 * Only a result code is set, so the caller receives null as its result data.
	 */
	private void buttonCancel_OnClickListener( View v ){
		// 結果を設定する（キャンセル、返値なし）
		setResult( RESULT_CANCELED );
		// 画面を閉じる
		finish();
	}
	/**
	 * The caller must test for RESULT_FIRST_USER rather than RESULT_OK, then read the string extra
	 * "gameAppGyakusai". An empty field sends back an empty string.
	 */
	private void buttonOK_OnClickListener( View v ){
		// EditTextから値を取得する
		EditText textInput = (EditText)findViewById( R.id.textSub );
		
		// 結果を返すインテントを生成する
		Intent intentResult = new Intent();
		
		// 結果にキーと値のエントリを追加する
		intentResult.putExtra( "gameAppGyakusai", textInput.getText().toString() );
		
		// 結果を設定する（結果コードとインテントを渡す。）
		setResult( RESULT_FIRST_USER, intentResult );
		
		// 画面を閉じる
		finish();
	}
}

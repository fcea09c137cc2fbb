/*
 * Shows a full-screen, title-less screen with the portrait layout and one text field prefilled
 * from the INPUT_TRANSFER_CODE extra, and returns the edited text to the launching activity. OK
 * sends the text under the gameAppGyakusai_transfer_code extra with RESULT_FIRST_USER. Cancel
 * sends RESULT_CANCELED without data, and either button finishes the activity.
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

public class InputTransferCodePortrait extends Activity {

	EditText textInput;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, which Android enforces by
        // throwing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags((WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_BLUR_BEHIND));
        this.setContentView(R.layout.input_transfer_code_portrait);
        
        Button buttonOk = (Button)this.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonOK_OnClickListener(v);
			}
		});
        
        Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonCancel_OnClickListener(v);
			}
        });

        textInput = (EditText)findViewById(R.id.textSub);
        String inputCode = getIntent().getStringExtra("INPUT_TRANSFER_CODE") ;
        textInput.setText(inputCode);

    }
	
	private void buttonCancel_OnClickListener(View v) {
		setResult(RESULT_CANCELED);
		this.finish();
	}
	private void buttonOK_OnClickListener(View v) {
		Intent intent = new Intent();
		intent.putExtra("gameAppGyakusai_transfer_code", textInput.getText().toString());
		// RESULT_FIRST_USER, not RESULT_OK, marks a confirmed entry, so the caller has to test for
		// that code.
		setResult(RESULT_FIRST_USER, intent);
		this.finish();
	}
}

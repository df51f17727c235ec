package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.ScannerException;

/**
 * Stand-in for the QR-code scanner SDK's camera activity (the SDK cannot be had): the code's text
 * is typed instead of scanned. Started with "extra_code_type" (1 QR code, 2 Cronto code, 3 either);
 * OK returns RESULT_OK with "output_result" and "output_code_type" (1 QR, 2 Cronto; with 3 a text
 * of hexadecimal digits only counts as Cronto), Cancel returns RESULT_CANCELED, and an empty text
 * returns result 2 with "output_exception".
 */
public class KillableQRCodeScannerSDKActivity extends Activity {

	private EditText input;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		input = new EditText(this);
		layout.addView(input);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				returnScan(input.getText().toString().trim());
			}
		});
		layout.addView(ok);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}

	private void returnScan(final String text) {
		Intent data = new Intent();
		if (text.length() == 0) {
			data.putExtra("output_exception", new ScannerException("No code read"));
			setResult(2, data);
		} else {
			int wanted = getIntent().getIntExtra("extra_code_type", 3);
			int type = wanted == 3 ? (text.matches("[0-9A-Fa-f]+") ? 2 : 1) : wanted;
			data.putExtra("output_result", text);
			data.putExtra("output_code_type", type);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}

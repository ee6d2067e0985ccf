/*
 * Stand-in for the camera scan screen com.google.zxing.client.android.CaptureActivity (not in any
 * served artifact). In place of the camera it takes the code as typed text: the button sends it
 * over the app's SCAN_EVENT broadcast (action "scan" with request_id, code and type), "feedback"
 * broadcasts show their title, and "finish" closes the screen.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
	public static final String SCAN_EVENT = "com.velvonix.mobilesales2.SCAN_EVENT";

	public long requestId;
	public TextView feedbackView;
	public EditText codeEdit;
	public Button scanButton;

	public final BroadcastReceiver scanEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if ("finish".equals(action))
				finish();
			else if ("feedback".equals(action))
				feedbackView.setText(intent.getStringExtra("title"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestId = getIntent().getLongExtra("request_id", 0);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		feedbackView = new TextView(this);
		codeEdit = new EditText(this);
		codeEdit.setSingleLine(true);
		codeEdit.setHint("Code");
		scanButton = new Button(this);
		scanButton.setText("Scan");
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan(codeEdit.getText().toString(), "");
			}
		});
		layout.addView(feedbackView);
		layout.addView(codeEdit);
		layout.addView(scanButton);
		setContentView(layout);

		IntentFilter filter = new IntentFilter(SCAN_EVENT);
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(scanEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(scanEventReceiver, filter);
	}

	/**
	 * Sends one scanned code to the screen that started this one. An empty code is not sent.
	 */
	public void scan(String code, String type) {
		if (code == null || code.length() == 0)
			return;
		sendBroadcast(new Intent(SCAN_EVENT).setPackage(getPackageName())
				.putExtra("action", "scan")
				.putExtra("request_id", requestId)
				.putExtra("code", code)
				.putExtra("type", type));
		codeEdit.setText("");
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(scanEventReceiver);
		super.onDestroy();
	}
}

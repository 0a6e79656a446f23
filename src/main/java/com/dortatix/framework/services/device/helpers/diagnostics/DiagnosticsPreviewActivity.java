package com.dortatix.framework.services.device.helpers.diagnostics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Preview shown before a diagnostics test: its title and instructions, and buttons that answer
 * DianogsticsHandler with "Result" 3 (start), 0 (abort), 2 (fail) or 1 (abort all); Back answers
 * 4. Extras: context, title, instructions, previewHasFailButton.
 */
public class DiagnosticsPreviewActivity extends Activity {

	private static final String ACTION_RESULTS = "com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_Results";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(intent.getStringExtra("title"));
		layout.addView(title);
		TextView instructions = new TextView(this);
		instructions.setText(intent.getStringExtra("instructions"));
		layout.addView(instructions);
		addButton(layout, "Start", (short) 3);
		addButton(layout, "Abort", (short) 0);
		if (intent.getBooleanExtra("previewHasFailButton", true)) {
			addButton(layout, "Fail", (short) 2);
		}
		addButton(layout, "Abort all", (short) 1);
		setContentView(layout);
	}

	private void addButton(LinearLayout layout, String text, final short result) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(v -> answer(result));
		layout.addView(button);
	}

	@Override
	public void onBackPressed() {
		answer((short) 4);
	}

	private void answer(short result) {
		Intent intent = new Intent(ACTION_RESULTS + getIntent().getIntExtra("context", 0));
		intent.putExtra("Result", result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
}

package com.dortatix.framework.services.device.helpers.diagnostics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.ResourcesLoader;

import svg.SvgResource;

/**
 * Preview shown before a diagnostics test: its category icon, title, image and instructions, and buttons that answer
 * DianogsticsHandler with "Result" 3 (start), 0 (abort), 2 (fail) or 1 (abort all); Back answers
 * 4. Extras: context, title, icon and image (SVG names in assets/diagnosticsResources),
 * instructions, previewHasFailButton.
 */
public class DiagnosticsPreviewActivity extends Activity {

	private static final String ACTION_RESULTS = "com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_Results";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addImage(layout, intent.getStringExtra("icon"));
		TextView title = new TextView(this);
		title.setText(intent.getStringExtra("title"));
		layout.addView(title);
		addImage(layout, intent.getStringExtra("image"));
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

	/** An image that can't be read (no name, no such asset) is left out. */
	private void addImage(LinearLayout layout, String name) {
		SvgResource svg = name == null || name.isEmpty() ? null : ResourcesLoader.GetInstance(this).GetSVGResourceFromDevice(name);
		if (svg != null) {
			ImageView image = new ImageView(this);
			image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			image.setImageDrawable(svg.toDrawable());
			layout.addView(image);
		}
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

package com.dortatix.diagnostics.General;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.os.SystemClock;

import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import org.json.JSONObject;

/**
 * Up time qualification: the time since the last boot, in whole hours, is the test's value; it passes
 * when it does not exceed testParam01 hours (default 168, a week without a restart).
 */
public class UpTimeQualification extends TestLibraryActivity {

	private TextView header;
	private TextView mTextStatus;
	private ProgressBar spinner;
	private Object m_value = "";

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(ResourceIds.string.up_time_header);
		m_testInsturcionsStr = getString(ResourceIds.string.up_time_instructions);
		m_testTimeout = 20;
		m_testParam1 = 168;
	}

	@Override
	public void internalOnTestStart(JSONObject params) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
		mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
		spinner.setVisibility(View.VISIBLE);
		long hours = SystemClock.elapsedRealtime() / 3600000L;
		m_value = hours;
		TestDone(hours <= m_jsonTestParams.optLong("testParam01", 168), false);
	}

	private void cleanup() {
		m_bIsOnPauseCalledAfterTestDone = true;
	}

	@Override
	public void internalTestDone(boolean passed, boolean timedOut) {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(passed ? DiagnosticsResultBuilder.Results.PASS : DiagnosticsResultBuilder.Results.FAIL)
				.reason(passed ? DiagnosticsResultBuilder.TEST_PASSED_REASON
						: timedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)
				.value(m_value));
		finish();
	}

	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.SKIPPED)
				.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	@Override
	public void internalOnTestCancel() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));
		finish();
	}

	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);
		header = (TextView) findViewById(ResourceIds.id.generic_text_header_sec);
		mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions_sec);
		spinner = (ProgressBar) findViewById(ResourceIds.id.generic_progressBar_sec);
		spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);
		spinner.setVisibility(View.GONE);
		try {
			ImageView img = (ImageView) findViewById(ResourceIds.id.generic_icon_sec);
			img.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icongeneral.svg").getDrawable());
			img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
		}
		mDiagnosticsProxy.ready();
	}
}

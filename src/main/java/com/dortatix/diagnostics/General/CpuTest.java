package com.dortatix.diagnostics.General;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.os.CountDownTimer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import org.json.JSONObject;

/**
 * CPU overload qualification: every core runs a busy loop for testParam01 ms (default 3000) at once.
 * The test passes when all of them finish under that load before the timeout; the number of cores
 * is its value. The timeout fails it.
 */
public class CpuTest extends TestLibraryActivity {

	private TextView header;
	private TextView mTextStatus;
	private ProgressBar spinner;
	private Object m_value = "";
	private ExecutorService workers;
	private CountDownTimer timer;

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(ResourceIds.string.cpu_test_header);
		m_testInsturcionsStr = getString(ResourceIds.string.cpu_test_instructions);
		m_testTimeout = 20;
		m_testParam1 = 3000;
	}

	@Override
	public void internalOnTestStart(JSONObject params) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
		mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
		spinner.setVisibility(View.VISIBLE);
		final int cores = Runtime.getRuntime().availableProcessors();
		final long load = m_jsonTestParams.optLong("testParam01", 3000);
		final AtomicInteger running = new AtomicInteger(cores);
		m_value = cores;
		timer = new CountDownTimer(m_jsonTestParams.optInt("timeout", 20) * 1000L, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				TestDone(false, true);
			}
		}.start();
		workers = Executors.newFixedThreadPool(cores);
		for (int i = 0; i < cores; i++) {
			workers.execute(new Runnable() {
				@Override
				public void run() {
					double sum = 0;
					long end = System.currentTimeMillis() + load;
					for (long n = 1; System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted(); n++)
						sum += Math.sqrt(n);
					if (running.decrementAndGet() == 0 && sum > 0)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TestDone(true, false);
							}
						});
				}
			});
		}
	}

	private void cleanup() {
		m_bIsOnPauseCalledAfterTestDone = true;
		if (timer != null)
			timer.cancel();
		if (workers != null)
			workers.shutdownNow();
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

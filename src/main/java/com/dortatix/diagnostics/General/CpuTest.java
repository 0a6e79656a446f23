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
import java.util.concurrent.atomic.DoubleAdder;

import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import org.json.JSONObject;

/**
 * CPU overload qualification: how fast the device does a fixed amount of work with every core under
 * full load. Each core computes testParam01 million square roots (default 500) at once; the test passes
 * when every core has finished within the timeout (seconds), and the timeout fails it. The number of
 * cores is its value.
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
		m_testParam1 = 500;
	}

	@Override
	public void internalOnTestStart(JSONObject params) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
		mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
		spinner.setVisibility(View.VISIBLE);
		final int cores = Runtime.getRuntime().availableProcessors();
		final long work = m_jsonTestParams.optLong("testParam01", 500) * 1000000L;
		final AtomicInteger running = new AtomicInteger(cores);
		final DoubleAdder total = new DoubleAdder();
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
					long n = 1;
					for (; n <= work && !Thread.currentThread().isInterrupted(); n++)
						sum += Math.sqrt(n);
					// kept, so that no compiler drops the work
					total.add(sum);
					if (n > work && running.decrementAndGet() == 0)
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

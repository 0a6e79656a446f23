/*
 * Turns window layout updates into fold-state JSON and passes it to the monitor's capabilities
 * only when the state changes. accept drops updates until the monitor is started, then hands the
 * folding features to the activity's UI thread. reportFoldingFeature builds the JSON with
 * buildLayoutJson, compares it with the monitor's last state, and stores the new state before
 * notifying.
 */
package app.support;

import app.display.FoldMonitor;
import logging.MessageFormatter;

import android.graphics.Rect;
import android.util.Log;

import androidx.core.util.Consumer;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import org.json.JSONObject;

/**
 * Hands a FoldMonitor's window layout updates (parseFoldingFeature) on as fold state JSON.
 */
public final class FoldingCallback implements Consumer<WindowLayoutInfo> {
    public final int kind;
    public final Object monitor;

    public FoldingCallback(int kind, Object target) {
        this.kind = kind;
        this.monitor = target;
    }

    public void reportFoldingFeature(FoldingFeature feature) {
        FoldMonitor foldMonitor = (FoldMonitor) this.monitor;
        try {
            JSONObject layoutJson = buildLayoutJson(feature);
            // Compares serialized text, so a rebuilt object with the same content counts as no
            // change. A null last state compares as the text "null", so it never matches. A null
            // result from a failed build is skipped.
            if (layoutJson != null && !layoutJson.toString().equals(String.valueOf(foldMonitor.lastFoldState))) {
                foldMonitor.lastFoldState = layoutJson;
                foldMonitor.capabilities.onFoldChanged(layoutJson);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("FoldMonitor", "Error processing folding feature: " + e.getMessage()));
        }
    }

    @Override
    public final void accept(WindowLayoutInfo layoutInfo) {
        FoldMonitor foldMonitor = (FoldMonitor) this.monitor;
        // Updates that arrive before the monitor is started are dropped, not queued.
        if (foldMonitor.started) {
            try {
                foldMonitor.activity.runOnUiThread(() -> {
                    for (DisplayFeature feature : layoutInfo.getDisplayFeatures()) {
                        // Non-folding display features are skipped, and each folding feature is
                        // reported on its own.
                        if (feature instanceof FoldingFeature) {
                            reportFoldingFeature((FoldingFeature) feature);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("FoldMonitor", "Error processing layout info: " + e.getMessage()));
            }
        }
    }

    public static JSONObject buildLayoutJson(FoldingFeature feature) {
        try {
            JSONObject json = new JSONObject().put("state", feature.getState().toString());
            Rect bounds = feature.getBounds();
            // Orientation and occlusion come only from the bounds. 100x0 gives HORIZONTAL with
            // NONE, 0x100 gives VERTICAL with NONE, and 50x50 gives VERTICAL with FULL, because
            // occlusion is FULL only when both sides are non-zero.
            return json.put("orientation", (bounds.width() > bounds.height() ? FoldingFeature.Orientation.HORIZONTAL : FoldingFeature.Orientation.VERTICAL).toString()).put("isSeparating", feature.isSeparating()).put("occlusion", (bounds.width() != 0 && bounds.height() != 0 ? FoldingFeature.OcclusionType.FULL : FoldingFeature.OcclusionType.NONE).toString());
        } catch (Exception unused) {
            // Any failure yields null, which reportFoldingFeature treats as nothing to report.
            return null;
        }
    }
}

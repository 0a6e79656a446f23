package touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes every touch, so the view under it gets none.
 */
public final class ConsumeTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}

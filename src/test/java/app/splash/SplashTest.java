package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.dortatix.sdk.AppActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: assets/splash.json builds the native splash when AppActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashJsonBuildsTheSplashAndEachTimedTextShowsItsOwnText() {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        RelativeLayout splash = app.splashLayout;

        assertTrue(app.splashActive);
        assertEquals(0xFF1E3A5F, ((ColorDrawable) splash.getBackground()).getColor());
        assertTrue("logo", splash.getChildAt(0) instanceof SVGImageView);
        assertEquals("MCE", ((TextView) splash.getChildAt(1)).getText().toString());
        assertEquals("Starting up", ((TextView) splash.getChildAt(2)).getText().toString());
        View loader = ((ViewGroup) splash.getChildAt(3)).getChildAt(0);
        TextView timedText = (TextView) splash.getChildAt(splash.getChildCount() - 1);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Loading...", timedText.getText().toString());
        assertEquals(View.INVISIBLE, loader.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Almost ready...", timedText.getText().toString());
        assertEquals(View.VISIBLE, loader.getVisibility());
    }
}

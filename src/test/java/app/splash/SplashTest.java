package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.dortatix.sdk.AppActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** assets/splash.json builds the native splash when AppActivity starts; assets/splash.html replaces it. */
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

    /** The app ships no splash.html (it would replace the native splash for all): this shadow adds one to the assets. */
    @Implements(AssetManager.class)
    public static class SplashHtmlAsset extends ShadowArscAssetManager14 {
        @RealObject AssetManager assets;

        @Implementation
        protected InputStream open(String name) {
            return name.equals("splash.html") ? new ByteArrayInputStream("<html><body>Starting</body></html>".getBytes())
                    : reflector(AssetManagerOpen.class, assets).open(name);
        }

        @ForType(AssetManager.class)
        interface AssetManagerOpen {
            @Direct
            InputStream open(String name);
        }
    }

    @Test
    @Config(shadows = SplashHtmlAsset.class)
    public void splashHtmlShowsInsteadOfTheNativeSplashUntilThePageFinishesIt() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        WebView splash = activity.findViewById(app.mce.demo.R.id.splashHtml);
        assertNull(activity.splashLayout);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals("file:///android_asset/splash.html", shadowOf(splash).getLastLoadedUrl());

        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "file:///android_asset/web/index.html");
        activity.webView.jsInterface.flowEvent("{\"eventName\":\"finishSplash\",\"data\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.splashActive);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }
}

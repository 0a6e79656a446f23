/*
 * Used from Android R on: at the first insets dispatch for the custom view, it hides the bars
 * again, removes itself so that it runs only once, and consumes the insets.
 */
package app.webview;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

  public final JarvisChromeClient host;

  public WindowInsetsListener(JarvisChromeClient host) {
    this.host = host;
  }

  @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    JarvisChromeClient client = host;
    client.hideSystemUi(client.customView);
    v.setOnApplyWindowInsetsListener(null);
    return WindowInsets.CONSUMED;
  }

}

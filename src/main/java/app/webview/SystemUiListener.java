/*
 * Used before Android R: on any system UI visibility change, it hides the bars again over the
 * current custom view.
 */
package app.webview;

import android.view.View;

public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {

  public final JarvisChromeClient host;

  public SystemUiListener(JarvisChromeClient host) {
    this.host = host;
  }

  @Override public void onSystemUiVisibilityChange(int visibility) {
    JarvisChromeClient chrome = host;
    chrome.hideSystemUi(chrome.customView);
  }

}

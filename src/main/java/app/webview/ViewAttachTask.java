/*
 * Attaches or detaches the fullscreen custom view of a JarvisChromeClient on the UI thread. Step 0
 * selects attach and any other step selects detach, since the switch adds one to the step. Attach
 * makes the host window edge-to-edge and fills the first child of the content view with the custom
 * view. Detach reverses that, clears customView and re-adds sourceWebView when it has no parent.
 */
package app.webview;

import insets.WindowInsetsHelper;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ViewAttachTask implements Runnable {

  public final int step;
  public final JarvisChromeClient host;

  public ViewAttachTask(JarvisChromeClient host, int step) {
    this.step = step;
    this.host = host;
  }

  @Override public void run() {
    switch(step + 1) {
      case 1 -> {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
          WindowInsetsHelper.enableEdgeToEdge(host.hostActivity.getWindow());
        host.customView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup content = (ViewGroup) host.hostActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup rootLayout = (ViewGroup) content.getChildAt(0);
        // Adding a view that already has a parent would throw, so a repeated attach is skipped.
        if(host.customView.getParent() == null) {
          rootLayout.addView(host.customView);
        }
      }
      default -> {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
          WindowInsetsHelper.disableEdgeToEdge(host.hostActivity.getWindow());
        ViewGroup content = (ViewGroup) host.hostActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup rootLayout = (ViewGroup) content.getChildAt(0);
        rootLayout.removeView(host.customView);
        host.customView = null;
        View root = host.sourceWebView;
        if(root.getParent() == null) {
          rootLayout.addView(root);
        }
      }
    }
  }

}

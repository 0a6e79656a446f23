// Stand-in for androidx.window:window 1.2's WindowAreaSessionCallback (not served here).
package androidx.window.area;

public interface WindowAreaSessionCallback {
    void onSessionStarted(WindowAreaSession session);

    void onSessionEnded(Throwable t);
}

// Stand-in for androidx.window:window 1.2's WindowAreaSessionPresenter (not served here).
package androidx.window.area;

public interface WindowAreaSessionPresenter extends WindowAreaSession {
}

// Stand-in for androidx.window:window 1.2's WindowAreaSession (not served here).
package androidx.window.area;

public interface WindowAreaSession {
    void close();
}

package printjob;

import android.view.View;

/**
 * Holds a view (the HTML splash view while it shows).
 */
public final class PrintJobHandle {
    public View view;
}

/*
 * Dialog button listener that only closes the dialog, whatever button was pressed.
 */
package printing;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

package play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for Play services' error dialog (GoogleApiAvailability.showErrorDialogFragment, in
 * play-services-base, not served here): a plain dialog naming the error code.
 */
public final class ErrorDialog {
    public static final ErrorDialog instance = new ErrorDialog();

    public boolean showErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
                .setOnCancelListener(cancelListener).show();
        return true;
    }
}

/*
 * Dialog button listener that closes the dialog and, if the given file is readable, offers it to a
 * chooser as a PDF through a content URI from the app's FileProvider. When no app can handle it,
 * the error is logged.
 */
package printing;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dortatix.sdk.AppActivity;

import java.io.File;

import logging.MessageFormatter;

public final class OpenFileClickListener implements DialogInterface.OnClickListener {
    public final AppActivity activity;
    public final String filePath;

    public OpenFileClickListener(AppActivity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        File file = new File(filePath);
        // A missing or unreadable file opens nothing; the dialog is already closed.
        if (!file.canRead()) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The authority is the package name plus ".fileprovider", for example
        // com.example.app.fileprovider, and must match a FileProvider declared for the app or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName().concat(".fileprovider"), file);
        String mime = "application/pdf";

        intent.setDataAndType(uri, mime);
        // Lets the chosen viewer read the content URI; without this it could not open the private
        // file.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String title = "Open File";
        Intent intentChooser = Intent.createChooser(intent, title);
        try {
            activity.startActivity(intentChooser);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught; the dialog stays closed and the user sees nothing.
            Log.e("appsdk", MessageFormatter.with("fileChooser error", e));
        }
    }
}

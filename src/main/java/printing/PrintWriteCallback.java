/*
 * Receives the result of writing the PDF. On success it builds the absolute path from the layout
 * callback's directory and file name and shows a dialog offering to open the file; otherwise it
 * cancels the job held by the holder. The dialog's title, message and button labels all come from
 * fields of the originating request. Its positive button opens the file through
 * OpenFileClickListener.
 */
package printing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import app.webview.PdfPrintTask;
import app.webview.PrintSession;

import com.dortatix.sdk.AppActivity;

import androidx.core.content.ContextCompat;

import strings.StringConcat;

import java.io.File;

public final class PrintWriteCallback extends PrintDocumentAdapter.WriteResultCallback {
    public final PdfLayoutCallback layoutCallback;

    public PrintWriteCallback(PdfLayoutCallback layoutCallback) {
        this.layoutCallback = layoutCallback;
    }

    @Override
    public final void onWriteFinished(PageRange[] pages) {
        super.onWriteFinished(pages);

        PdfLayoutCallback callback = layoutCallback;
        // The pages param will be null if not successfully written
        if (pages != null && pages.length > 0) {
            String fileLoc = new File(callback.outputDir, callback.fileName).getAbsolutePath();
            PdfPrintTask originRequest = callback.holder.jobHandle.originRequest;
            printSuccessful(originRequest, fileLoc);
        } else {
            // A null or empty page list counts as failure, so the print job is cancelled and no
            // dialog appears.
            callback.holder.jobHandle.cancel();
        }
    }

    private void printSuccessful(PdfPrintTask request, String fileLoc) {
        PrintSession owner = request.owner;
        // The subject is stored on the session as its message title even when the dialog is not
        // shown.
        owner.messageTitle = request.subject;
        StringBuilder msg = new StringBuilder().append(request.keywords);
        // The body joins the document name, "?" and the keywords through StringConcat.
        String body = StringConcat.concat(request.documentName, "?", msg);
        int sdk = Build.VERSION.SDK_INT;
        AppActivity activity = owner.activity;
        // On API 23-29 the dialog is only shown when the permission check passes
        if (sdk < Build.VERSION_CODES.M || sdk > Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // For example, API 28 without the storage permission shows nothing, while API 21 or
            // API 30 shows the dialog without any check.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(request.author);
            builder.setMessage(body);
            builder.setPositiveButton(request.producer, new OpenFileClickListener(activity, fileLoc));
            builder.setNegativeButton(request.creator, new DismissClickListener());
            builder.create().show();
        }
    }
}

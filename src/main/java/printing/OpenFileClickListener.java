package printing;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dortatix.sdk.AppActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import paths.FileRootConfig;

import text.StringConcat;

import logging.MessageFormatter;

/**
 * Opens the PDF at filePath through a content URI under the app's ".fileprovider" authority.
 */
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
        // For a missing or unreadable file the dialog is just dismissed.
        if (!file.canRead()) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        String authority = activity.getPackageName().concat(".fileprovider");
        FileRootConfig provider = FileProvider.getPathStrategy(activity, authority);

        String canonicalPath;
        try {
            // The canonical form resolves symlinks and "..", so the root check compares real
            // paths.
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // Pick the longest configured root that contains the file
        Map.Entry root = null;
        // A strict comparison means that on equal lengths the first root found is kept.
        for (Map.Entry entry : (Set<Map.Entry>) provider.roots.entrySet()) {
            String rootPath = ((File) entry.getValue()).getPath();
            if (FileRootConfig.belongsToRoot(canonicalPath, rootPath)
                    && (root == null || rootPath.length() > ((File) root.getValue()).getPath().length())) {
                root = entry;
            }
        }
        if (root == null) {
            throw new IllegalArgumentException(StringConcat.concat("Failed to find configured root that contains ",
                    canonicalPath));
        }
        String rootPath = ((File) root.getValue()).getPath();
        // Root "/data/files" and file "/data/files/pdf/a.pdf" give "pdf/a.pdf"; a root ending in
        // "/" needs no extra character skipped.
        String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
                : canonicalPath.substring(rootPath.length() + 1);
        // The root key is fully encoded, while "/" stays literal in the relative part, so key
        // "docs" gives "docs/pdf/a.pdf".
        String encodedPath = Uri.encode((String) root.getKey()) + "/" + Uri.encode(relativePath, "/");
        Uri uri = new Uri.Builder().scheme("content").authority(provider.authority).encodedPath(encodedPath).build();
        String mime = "application/pdf";

        intent.setDataAndType(uri, mime);
        // The read grant lets the chosen viewer open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String title = "Open File";
        Intent intentChooser = Intent.createChooser(intent, title);
        try {
            activity.startActivity(intentChooser);
        } catch (ActivityNotFoundException e) {
            Log.e("appsdk", MessageFormatter.with("fileChooser error", e));
        }
    }
}

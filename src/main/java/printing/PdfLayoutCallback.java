/*
 * Runs once print layout finishes. It prepares the output file in the given directory and asks the
 * adapter to write all pages into it. The PrintWriteCallback it passes links back to this object,
 * so the write result can reach the directory, file name and holder. If the directory is null or
 * exists but is unreadable, or the file cannot be opened writable, nothing is written and no write
 * callback follows.
 */
package printing;

import handlers.PrintHolder;

import pdf.PdfPrinter;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;

import logging.MessageFormatter;

public final class PdfLayoutCallback extends PrintDocumentAdapter.LayoutResultCallback {
    public final PdfPrinter printer;
    public final File outputDir;
    public final String fileName;
    public final PrintDocumentAdapter printAdapter;
    public final PrintHolder holder;

    public PdfLayoutCallback(
            PdfPrinter printer,
            File outputDir,
            String fileName,
            PrintDocumentAdapter printAdapter,
            PrintHolder holder) {
        this.printer = printer;
        this.outputDir = outputDir;
        this.fileName = fileName;
        this.printAdapter = printAdapter;
        this.holder = holder;
    }

    @Override
    public final void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        File dir = outputDir;
        ParcelFileDescriptor destination;
        // Goes ahead when the directory is missing, so it is created, or when it exists and is
        // readable.
        if (dir != null && (!dir.exists() || dir.canRead())) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String name = fileName;
            File file = new File(dir, name);
            try {
                // An existing file is kept as is; any exception below, including the failed write
                // check, leaves no destination.
                file.createNewFile();
                destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
                if (!file.canWrite()) {
                    throw new Exception("Cannot write file ".concat(name));
                }
            } catch (Exception e) {
                Log.e("appsdk", MessageFormatter.with("[PdfPrint] (getOutputFile) Failed to open ParcelFileDescriptor", e));
                destination = null;
            }
        } else {
            destination = null;
        }
        if (destination != null) {
            // ALL_PAGES asks for the whole document regardless of the layout info.
            PageRange[] pageRanges = {PageRange.ALL_PAGES};
            PrintWriteCallback writeCallback = new PrintWriteCallback(this);

            // A fresh signal that is never cancelled here, so only the adapter can stop the write.
            CancellationSignal cancellationSignal = new CancellationSignal();
            printAdapter.onWrite(pageRanges, destination, cancellationSignal, writeCallback);
        }
    }
}

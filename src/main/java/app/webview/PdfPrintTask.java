/*
 * Prints the owner's document to a PDF file as an A4, 600 by 600 dpi, margin-free page layout. run
 * checks the storage permission and the output location, then asks the owner's printManager for an
 * adapter. It starts the adapter's layout directly with a PdfLayoutCallback, which carries the
 * printer, file, name and holder onward. Each early exit calls finish on the job handle, so the
 * caller hears of the end either way.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import com.dortatix.sdk.AppActivity;

import handlers.PrintHolder;
import androidx.core.content.ContextCompat;
import pdf.PdfPrinter;
import callbacks.PrintJobHandle;
import printing.PdfLayoutCallback;

import java.io.File;

public final class PdfPrintTask implements Runnable {

  public final PrintSession owner;
  public final File file;
  public final String documentName;
  public final String subject;
  public final String author;
  public final String keywords;
  public final String creator;
  public final String producer;

  public PdfPrintTask(PrintSession owner, File file, String documentName, String subject, String author, String keywords, String creator, String producer) {
    this.owner = owner;
    this.file = file;
    this.documentName = documentName;
    this.subject = subject;
    this.author = author;
    this.keywords = keywords;
    this.creator = creator;
    this.producer = producer;
  }

  @Override public void run() {
    PrintSession ref = owner;
    AppActivity ctx = ref.activity;
    PrintJobHandle jobHandle = new PrintJobHandle(this);

    // The WRITE_EXTERNAL_STORAGE grant is required only on API 23 to 29; without it the job ends
    // before any printing.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      jobHandle.finish();
      return;
    }

    String jobId = ctx.getPackageName() + " Document";
    PrintAttributes attributes = new PrintAttributes.Builder()
      .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
      .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
      .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
      .build();

    PdfPrinter printer = new PdfPrinter(attributes);
    PrintDocumentAdapter adapter = ref.printManager.createPrintDocumentAdapter(jobId);

    PrintHolder holder = new PrintHolder(12, jobHandle);

    // file is used as a directory: it must exist or be created, and it must be writable; otherwise
    // the job ends.
    if(file != null && (file.exists() || file.mkdirs()) && file.canWrite()) {
      // onLayout is driven directly, with null old attributes, cancellation signal and extras.
      adapter.onLayout(null, attributes, null, new PdfLayoutCallback(printer, file, documentName, adapter, holder), null);
    } else {
      jobHandle.finish();
    }
  }

}

package callbacks;

import app.webview.PdfPrintTask;

/**
 * The job of one window.print call: finish() (no storage permission) and cancel() (nothing written)
 * record its uid as failed, which isDownloadPDFFromHTMLResolved then reads as -1.
 */
public final class PrintJobHandle {
    public final PdfPrintTask originRequest;

    public PrintJobHandle(PdfPrintTask originRequest) {
        this.originRequest = originRequest;
    }

    public void finish() {
        originRequest.owner.failedDownloads.add(originRequest.subject);
    }

    public void cancel() {
        finish();
    }
}

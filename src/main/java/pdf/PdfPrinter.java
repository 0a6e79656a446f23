package pdf;

import android.print.PrintAttributes;

/**
 * The page set-up a PDF print runs with (A4, 600 dpi, no margins), handed to its layout step.
 */
public final class PdfPrinter {
    public final PrintAttributes attributes;

    public PdfPrinter(PrintAttributes attributes) {
        this.attributes = attributes;
    }
}

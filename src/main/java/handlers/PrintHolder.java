package handlers;

import callbacks.PrintJobHandle;

/**
 * Carries a PDF print's job handle from its start to the layout and write steps.
 */
public final class PrintHolder {
    public final int kind;
    public final PrintJobHandle jobHandle;

    public PrintHolder(int kind, PrintJobHandle jobHandle) {
        this.kind = kind;
        this.jobHandle = jobHandle;
    }
}

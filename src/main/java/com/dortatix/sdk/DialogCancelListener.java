/*
 * A cancel listener whose onCancel does nothing, so cancelling a dialog triggers no action.
 */
package com.dortatix.sdk;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
  @Override
  public final void onCancel(DialogInterface dialog) {}
}

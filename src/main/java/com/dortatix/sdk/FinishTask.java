/*
 * When run, this JSON task hands the inherited lastJson to an optional CallbackRegistry and then
 * finishes the given activity.
 */
package com.dortatix.sdk;

import app.webview.JsonTask;

public final class FinishTask extends JsonTask {
  public final AppActivity activity;
  
  public final CallbackRegistry callback;
  
  public final CompletionHandle completion;
  
  public FinishTask(AppActivity activity, CallbackRegistry callback, CompletionHandle completion) {
    this.activity = activity;
    this.callback = callback;
    this.completion = completion;
  }
  
  @Override
  public final void run() {
    CallbackRegistry callbackRegistry = this.callback;
    if (callbackRegistry != null)
      callbackRegistry.dispatch(this.lastJson); 
    CompletionHandle completionHandle = this.completion;
    if (completionHandle != null)
      completionHandle.getClass(); 
    // Finishing comes last, so the registry's callback receives the JSON while the activity is
    // still alive; a null registry skips the dispatch but the activity still finishes.
    this.activity.finish();
  }
}

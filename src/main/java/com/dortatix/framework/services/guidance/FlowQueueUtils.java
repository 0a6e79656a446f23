/*
 * Static helpers that read or change the head Entry of a flow queue without removing it, except
 * pollSkippedEntry, which removes the head. Each method first guards against a null or empty queue
 * and returns a fallback such as null, "", 0, -1 or false, and most of them log an error when they
 * do. After that guard, element() reads the head, so it cannot throw. isTextMatchesCurrentEntry
 * combines the head's name with its shouldUseContain flag to decide whether a piece of on-screen
 * text belongs to the current step.
 */
package com.dortatix.framework.services.guidance;

import android.util.Log;

import java.util.ArrayList;
import java.util.Queue;

import logging.MessageFormatter;

public class FlowQueueUtils {

  /**
   * A null peek result covers an empty queue, so element() below will not throw
   * NoSuchElementException.
   */
  public static Entry getCurrentEntry(Queue<Entry> flowQueue) {
    if(null == flowQueue || null == flowQueue.peek()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getCurrentEntry) element not found returning null"));
      return null;
    }

    return flowQueue.element();
  }

  /**
   * An empty queue yields "" rather than null, so callers can compare the result without a null
   * check.
   */
  public static String getCurrentEntryName(Queue<Entry> flowQueue) {
    if(null == flowQueue || 0 == flowQueue.size()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getCurrentEntryName) element not found returning empty string"));
      return "";
    }

    return flowQueue.element().getName();
  }

  public static Entry.EntryState getCurrentEntryState(Queue<Entry> flowQueue) {
    if(null == flowQueue || 0 == flowQueue.size()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getCurrentEntryState) element not found returning null"));
      return null;
    }

    return flowQueue.element().getState();
  }

  public static Entry.EntryType getCurrentEntryType(Queue<Entry> flowQueue) {
    if(null == flowQueue || 0 == flowQueue.size()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getCurrentEntryType) element not found returning null"));
      return null;
    }

    return flowQueue.element().getType();
  }

  public static boolean getCurrentHasNextButton(Queue<Entry> flowQueue) {
    if(null == flowQueue || 0 == flowQueue.size()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getCurrentHasNextButton) element not found returning false"));
      return false;
    }

    return flowQueue.element().hasNextButton();
  }

    public static String getCurrentInstructions(Queue<Entry> flowQueue) {
        if(null == flowQueue || 0 == flowQueue.size()) {
            Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getCurrentInstructions) element not found returning empty string"));
            return "";
        }

        return flowQueue.element().getText();
    }

  /**
   * An empty queue reports 0 attempts, the same value a step with no scrolls left reports.
   */
  public static int getCurrentScrollAttempts(Queue<Entry> flowQueue) {
    if(null == flowQueue || 0 == flowQueue.size()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getCurrentScrollAttempts) element not found returning 0"));
      return 0;
    }

    return flowQueue.element().getScrollAttempts();
  }

  /**
   * The -1 fallback is the same value Entry.isOrderedSwitch logs as not configured.
   */
  public static int getEntryOrderNumber(Queue<Entry> flowQueue) {
    if(null == flowQueue || null == flowQueue.peek()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getEntryOrderNumber) element not found returning -1"));
      return -1;
    }
    return flowQueue.element().getEntryOrderNumber();
  }

  /**
   * An empty queue gives 0, which is a valid position, whereas an out-of-range stored value comes
   * back from Entry as -1.
   */
  public static int getInstructionBoxPosition(Queue<Entry> flowQueue) {
    if(null == flowQueue || null == flowQueue.peek()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getInstructionBoxPosition) element not found returning false"));
      return 0;
    }

    return flowQueue.element().getInstructionBoxPosition();
  }

  public static int getNumOfParents(Queue<Entry> flowQueue) {
    if(null == flowQueue || null == flowQueue.peek()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getNumOfParents) element not found returning false"));
      return 0;
    }

    return flowQueue.element().getNumOfParents();
  }

  /**
   * Returns null both for an empty queue and for a head with no list. An empty list is returned as
   * it is.
   */
  public static ArrayList<String> getSkippableTexts(Queue<Entry> flowQueue) {
    if(null == flowQueue || 0 == flowQueue.size() || flowQueue.element().getSkippableTexts() == null) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (getSkippableTexts) doesn't contains skippableTexts"));
      return null;
    }

    return flowQueue.element().getSkippableTexts();
  }

  public static boolean isFirstStep(Queue<Entry> flowQueue) {
    return (null != flowQueue && 0 != flowQueue.size() && flowQueue.element().isFirstStep());
  }

  /**
   * True only when the head has a next button and that button was marked performed; a step without
   * a button always reads false.
   */
  public static boolean isNextButtonPerformed(Queue<Entry> flowQueue) {
    return (null != flowQueue && 0 != flowQueue.size() && flowQueue.element().hasNextButton() &&
        flowQueue.element().isNextButtonPerformed());

  }

  public static boolean isOrderedSwitch(Queue<Entry> flowQueue) {
    if(null == flowQueue || null == flowQueue.peek()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (isOrderedSwitch) element not found returning false"));
      return false;
    }

    return flowQueue.element().isOrderedSwitch();
  }

  public static boolean isSkippableStep(Queue<Entry> flowQueue) {
    if(null == flowQueue || null == flowQueue.peek()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (isSkippableStep) element not found returning false"));
      return false;
    }

    return flowQueue.element().isSkippableStep();
  }

  /**
   * With contain matching, name "Wi-Fi" matches the text "Open wi-fi settings". With exact
   * matching only "wi-fi" in any case matches. A null textToCheck never matches in either mode.
   */
  public static boolean isTextMatchesCurrentEntry(Queue<Entry> flowQueue, String textToCheck) {
    if(null == flowQueue || 0 == flowQueue.size()) {
      return false;
    }

    boolean result;
    // The size check above ensures this is the head's real name, not the "" fallback.
    String currentEntryName = FlowQueueUtils.getCurrentEntryName(flowQueue);
    if(FlowQueueUtils.shouldUseContain(flowQueue)) {
      // should search on entry in whole text
      result = (null != textToCheck &&
              (textToCheck.toLowerCase().contains(currentEntryName.toLowerCase()) ||
                      textToCheck.equalsIgnoreCase(currentEntryName)));
    } else {
      result = currentEntryName.equalsIgnoreCase(textToCheck);
    }

    return result;
  }

  /**
   * Removes the head whatever its type or state; deciding whether the step may be skipped is left
   * to the caller.
   */
  public static Entry pollSkippedEntry(Queue<Entry> flowQueue) {
    if(null == flowQueue || 0 == flowQueue.size()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (pollSkippedEntry) element not found returning null"));
      return null;
    }

    return flowQueue.poll();
  }

  /**
   * The flag is set only on entries that have a next button, and any exception is logged and not
   * rethrown.
   */
  public static void setIsNextButtonPerformed(Queue<Entry> flowQueue, boolean isPerformed) {
    try {
      if(null != flowQueue && 0 != flowQueue.size()) {
        if (flowQueue.element().hasNextButton()) {
          flowQueue.element().setIsNextButtonPerformed(isPerformed);
        }
      }
    } catch (Exception e) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (setIsNextButtonPerformed) Exception: " + e));
    }
  }

  public static boolean shouldForceMaxWidth(Queue<Entry> flowQueue) {
    if(null == flowQueue || null == flowQueue.peek()) {
      Log.e("mce", MessageFormatter.format("[" + FlowQueueUtils.class.getSimpleName() + "] (shouldForceMaxWidth) element not found returning false"));
      return false;
    }

    return flowQueue.element().shouldForceMaxWidth();
  }

  /**
   * Returns false for a null or empty queue without logging, which makes isTextMatchesCurrentEntry
   * fall back to exact matching.
   */
  public static boolean shouldUseContain(Queue<Entry> flowQueue) {
    return (null != flowQueue && 0 != flowQueue.size() && flowQueue.element().shouldUseContain());
  }
}

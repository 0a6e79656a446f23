/*
 * Holds one step of a guided flow: the name to match on screen, its instruction text, the UI
 * element type, and flags for matching, skipping, ordering and layout. Most fields are fixed at
 * construction, but state, scroll attempts and the next-performed flag change while the step runs.
 * It is Parcelable, so writeToParcel and the Parcel constructor must keep the same field order.
 * FlowQueueUtils reads these values from the head of a queue of entries.
 */
package com.dortatix.framework.services.guidance;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import logging.MessageFormatter;

public class Entry implements Parcelable {

  /**
   * New entries start in SEARCHING, and only setState moves them to FOUND.
   */
  public enum EntryState {SEARCHING, FOUND}

  /**
   * The type alone decides isOrderedSwitch, and together with the skippable-text list it decides
   * isSkippableStep.
   */
  public enum EntryType { TextView, Switch, ListView, SeekBar, Button, TextViewAndSwitch, SkippableSwitch, LGSwitch,
    LGSkippableSwitch, ImageButton, FullScreen, OrderedSwitch, SkippableTextViewAndSwitch }


  private final String mName;
  private EntryState mState;
  private final String mText;
  private final int mEntryNumber;
  private EntryType mType;
  private int mScrollAttempts;
  private boolean mHasNextButton;
  private boolean mElementContainEntryName;
  private boolean mIsNextPerformed;
  private boolean mIsFirstStep;
  private boolean mShouldForceMaxWidth;
  /**
   * Stays null when the constructor gets no array, and isSkippableStep treats null as not
   * skippable.
   */
  private ArrayList<String> mSkippableTexts;
  private int mEntryOrderNumber; // for steps that need to be performed in a configured order
  private int mNumOfParents;
  /**
   * Meant as a percentage from 0 to 100; getInstructionBoxPosition reports anything outside that
   * range as -1.
   */
  private int mInstructionBoxPosition;


  /**
   * State always starts at SEARCHING, scroll attempts start at 10 and the next-performed flag
   * starts false. A JSONException from reading skippableTexts stops construction and propagates to
   * the caller.
   */
  public Entry(String name, String text, int number, EntryType type, boolean hasNextButton,
               JSONArray skippableTexts, boolean elementContainEntryName,
    boolean isFirstStep, int entryOrderNumber, boolean shouldForceMaxWidth,
      int numOfParents, int instructionBoxPosition) throws JSONException {
    mName = name;
    mState = EntryState.SEARCHING;
    mScrollAttempts = 10;
    mText = text;
    mEntryNumber = number;
    mType = type;
    mHasNextButton = hasNextButton;
    mElementContainEntryName = elementContainEntryName;
    mIsFirstStep = isFirstStep;
    mEntryOrderNumber = entryOrderNumber;
    mShouldForceMaxWidth = shouldForceMaxWidth;

    // A null array leaves the list null. An empty array gives an empty but non-null list, which
    // still counts as skippable for the skippable types.
    if(null != skippableTexts) {
      mSkippableTexts = new ArrayList<>();

      for (int j = 0; j < skippableTexts.length(); j++) {
        mSkippableTexts.add(skippableTexts.getString(j));
      }
    }

    mNumOfParents = numOfParents;
    mInstructionBoxPosition = instructionBoxPosition;
  }

  public int getEntryNumber() {
    return mEntryNumber;
  }

  public int getEntryOrderNumber() {
    return mEntryOrderNumber;
  }

  /**
   * For example, 150 and -5 both return -1, while 0, 50 and 100 come back unchanged.
   */
  public int getInstructionBoxPosition() {
    if(mInstructionBoxPosition > 100 || mInstructionBoxPosition < 0) {
      // invalid percent
      return -1;
    }

    return mInstructionBoxPosition;
  }

  public String getName() {
    return mName;
  }

  public int getNumOfParents() {
    return mNumOfParents;
  }

  public int getScrollAttempts() {
    return mScrollAttempts;
  }

  public ArrayList<String> getSkippableTexts() {
    return mSkippableTexts;
  }

  public EntryState getState() {
    return mState;
  }

  public String getText() {
    return mText;
  }

  public EntryType getType() {
    return mType;
  }

  public boolean hasNextButton() {
    return mHasNextButton;
  }

  public boolean isFirstStep() {
    return mIsFirstStep;
  }

  public boolean isNextButtonPerformed() {
    return mIsNextPerformed;
  }

  /**
   * An order number of -1 is only logged; the result still depends on the type alone.
   */
  public boolean isOrderedSwitch() {
    if(-1 == mEntryOrderNumber) {
      Log.e("mce", MessageFormatter.format("[Entry] (isOrderedSwitch) called when mEntryOrderNumber is not configured!"));
    }

    return mType.equals(EntryType.OrderedSwitch);
  }

  /**
   * Both a non-null text list and one of four types are needed. A SkippableSwitch with no texts
   * returns false, and a Switch with texts also returns false.
   */
  public boolean isSkippableStep() {
    return (null != mSkippableTexts && (mType.equals(EntryType.LGSkippableSwitch) ||
            mType.equals(EntryType.SkippableSwitch) || mType.equals(EntryType.SkippableTextViewAndSwitch) ||
            mType.equals(EntryType.OrderedSwitch)));
  }

  public void setIsNextButtonPerformed(boolean isPerformed) {
    mIsNextPerformed = isPerformed;
  }

  public void setScrollAttempts(int newAttempts) {
    mScrollAttempts = newAttempts;
  }

  public void setState(EntryState newState) {
    mState = newState;
  }

  public boolean shouldForceMaxWidth() {
    return mShouldForceMaxWidth;
  }

  public boolean shouldUseContain() {
    return mElementContainEntryName;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so the content flags are 0.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Every field is written. Entry(Parcel) must read them back in this same order.
    dest.writeString(mName);
    dest.writeString(mText);
    dest.writeInt(mEntryNumber);
    dest.writeInt(mScrollAttempts);
    // The enums are written as Serializable and cast back on read; adding, renaming or removing a
    // constant changes how parcels already written read back.
    dest.writeSerializable(mState);
    dest.writeSerializable(mType);
    // Booleans are stored as 1 or 0, and the Parcel constructor reads any non-zero value as true.
    dest.writeInt(mHasNextButton ? 1 : 0);
    dest.writeInt(mElementContainEntryName ? 1 : 0);
    dest.writeInt(mIsNextPerformed ? 1 : 0);
    dest.writeInt(mIsFirstStep ? 1 : 0);
    dest.writeInt(mShouldForceMaxWidth ? 1 : 0);
    dest.writeStringList(mSkippableTexts);
    dest.writeInt(mEntryOrderNumber);
    dest.writeInt(mNumOfParents);
    dest.writeInt(mInstructionBoxPosition);
  }

  /**
   * Lets Android rebuild an Entry from a Parcel through the Parcel constructor, and allocate typed
   * arrays for lists of entries.
   */
  public static final Creator<Entry> CREATOR = new Creator<Entry>() {
      public Entry createFromParcel(Parcel in) {
        return new Entry(in);
      }

      public Entry[] newArray(int size) {
        return new Entry[size];
      }
    };

  /**
   * Reads every field in the order writeToParcel writes them; a null list stays null.
   */
  public Entry(Parcel in) {
    mName = in.readString();
    mText = in.readString();
    mEntryNumber = in.readInt();
    mScrollAttempts = in.readInt();
    mState = (EntryState) in.readSerializable();
    mType = (EntryType) in.readSerializable();
    mHasNextButton = in.readInt() != 0;
    mElementContainEntryName = in.readInt() != 0;
    mIsNextPerformed = in.readInt() != 0;
    mIsFirstStep = in.readInt() != 0;
    mShouldForceMaxWidth = in.readInt() != 0;
    mSkippableTexts = in.createStringArrayList();
    mEntryOrderNumber = in.readInt();
    mNumOfParents = in.readInt();
    mInstructionBoxPosition = in.readInt();
  }
}

/*
 * Holds the colors, texts and sizes of one guide dialog, read once from JSON with a default for
 * every key, and exposes them through getters. The id is an IPC.FinishGuideViewType ordinal. When
 * it equals GuideCompleted's ordinal, the header, body and button texts use completion defaults;
 * otherwise they use the wrong-turn defaults. All fields are final, so a dialog's settings are
 * fixed once it is built.
 */
package com.dortatix.framework.services.guidance;

import org.json.JSONObject;

public class GuideDialogParams {

    private final int mId;

    private final String mBackgroundColor;

    private final String mHeaderText;
    private final String mHeaderTextColor;
    private final int mHeaderTextSize;

    private final String mInstructionsText;
    private final String mInstructionsTextColor;
    private final int mInstructionsTextSize;

    private final String mButton1Text;
    private final String mButton1TextColor;
    private final String mButton1BackgroundColor;
    private final int mButton1TextSize;

    private final String mButton2Text;
    private final String mButton2TextColor;
    private final String mButton2BackgroundColor;
    private final int mButton2TextSize;


    /**
     * A null object is treated as empty, so every field then takes its default.
     */
    public GuideDialogParams(int id, JSONObject jsonObject) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        mId = id;
        // The texts are chosen by comparing ordinals, so any id other than GuideCompleted's, for
        // example Oops, gets the wrong-turn defaults.
        boolean isGuideCompletedDialog = id == IPC.FinishGuideViewType.GuideCompleted.ordinal();

        mBackgroundColor = jsonObject.optString("backgroundColor", "#FEFEFE");
        mHeaderText = jsonObject.optString("headerText", isGuideCompletedDialog ? "Guide completed" : "Oops!");
        mHeaderTextColor = jsonObject.optString("headerTextColor", "#000000");
        mHeaderTextSize = jsonObject.optInt("headerTextSize", 20);
        mInstructionsText = jsonObject.optString("instructionsText", isGuideCompletedDialog ? "" : "Looks like you took a wrong turn.\n" +
                "Let's get you back on track.");
        mInstructionsTextColor = jsonObject.optString("instructionsTextColor", "#000000");
        // The body text size is read from the key alertInstructionsTextSize, with a default of 16.
        mInstructionsTextSize = jsonObject.optInt("alertInstructionsTextSize", 16);
        // By default, button 1 has white text on #0057B8 and button 2 has the inverse colors.
        mButton1Text = jsonObject.optString("button1Text", isGuideCompletedDialog ? "Return to Device Help" : "Return to guide");
        mButton1TextColor = jsonObject.optString("button1TextColor", "#FFFFFF");
        mButton1BackgroundColor = jsonObject.optString("button1BackgroundColor", "#0057B8");
        mButton1TextSize = jsonObject.optInt("button1TextSize", 16);
        mButton2Text = jsonObject.optString("button2Text", isGuideCompletedDialog ? "Exit here on this screen" : "Exit");
        mButton2TextColor = jsonObject.optString("button2TextColor", "#0057B8");
        mButton2BackgroundColor = jsonObject.optString("button2BackgroundColor", "#FFFFFF");
        mButton2TextSize = jsonObject.optInt("button2TextSize", 16);
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getButton1BackgroundColor() {
        return mButton1BackgroundColor;
    }

    public String getButton1Text() {
        return mButton1Text;
    }

    public String getButton1TextColor() {
        return mButton1TextColor;
    }

    public int getButton1TextSize() {
        return mButton1TextSize;
    }

    public String getButton2BackgroundColor() {
        return mButton2BackgroundColor;
    }

    public String getButton2Text() {
        return mButton2Text;
    }

    public String getButton2TextColor() {
        return mButton2TextColor;
    }

    public int getButton2TextSize() {
        return mButton2TextSize;
    }

    public String getHeaderText() {
        return mHeaderText;
    }

    public String getHeaderTextColor() {
        return mHeaderTextColor;
    }

    public int getHeaderTextSize() {
        return mHeaderTextSize;
    }

    /**
     * Returns the FinishGuideViewType ordinal passed to the constructor.
     */
    public int getId() {
        return mId;
    }

    public String getInstructionsText() {
        return mInstructionsText;
    }

    public String getInstructionsTextColor() {
        return mInstructionsTextColor;
    }

    public int getInstructionsTextSize() {
        return mInstructionsTextSize;
    }


}

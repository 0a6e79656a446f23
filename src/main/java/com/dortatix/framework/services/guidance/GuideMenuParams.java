/*
 * Holds the text, color and size of the guide menu's exit button and the color and size of its
 * instructions menu, read once from JSON with a default per key, and exposes them through getters.
 */
package com.dortatix.framework.services.guidance;

import org.json.JSONObject;

public class GuideMenuParams {

    private final String mExitMenuButtonText;

    private final String mExitMenuButtonColor;

    private final int mExitMenuButtonTextSize;

    private final String mInstructionsMenuColor;

    private final int mInstructionsMenuTextSize;

    /**
     * jsonObject must not be null. GuideSessionParams passes an empty object when the menu params
     * are missing, so every default then applies.
     */
    public GuideMenuParams(JSONObject jsonObject) {
        mExitMenuButtonText = jsonObject.optString("exitMenuButtonText", "EXIT GUIDE MODE");
        mExitMenuButtonColor = jsonObject.optString("exitMenuButtonColor", "#0057B8");
        mExitMenuButtonTextSize = jsonObject.optInt("exitMenuButtonTextSize", 14);
        mInstructionsMenuColor = jsonObject.optString("instructionsMenuColor", "#5A5A5A");
        mInstructionsMenuTextSize = jsonObject.optInt("instructionsMenuTextSize", 14);
    }

    public String getExitMenuButtonColor() {
        return mExitMenuButtonColor;
    }

    public String getExitMenuButtonText() {
        return mExitMenuButtonText;
    }

    public int getExitMenuButtonTextSize() {
        return mExitMenuButtonTextSize;
    }

    public String getInstructionsMenuColor() {
        return mInstructionsMenuColor;
    }

    public int getInstructionsMenuTextSize() {
        return mInstructionsMenuTextSize;
    }
}

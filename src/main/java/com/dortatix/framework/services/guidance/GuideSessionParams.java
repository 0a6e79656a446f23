/*
 * Collects what a guide session needs: instruction entries, step timeout, focus border color, menu
 * and dialog styling, font path, allowed packages, cutout inset and a restart flag. Guidance sends
 * it to the accessibility service as a Parcelable broadcast extra. The public constructor resolves
 * defaults: missing menu or dialog JSON becomes an empty object, so each params object falls back
 * to its own defaults, and the allowed package list starts with the Settings app's package.
 * setIsRestart is the only mutator, and runGuideMe calls it before the broadcast.
 */
package com.dortatix.framework.services.guidance;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideSessionParams implements Parcelable {
    /**
     * Ordered instruction entries produced by Guidance.getGuideInstructions.
     */
    private ArrayList<Entry> mGuideSession;
    /**
     * Set only by the Parcel constructor; the public constructor leaves it at 0.
     */
    private int mId;
    private String mFocusedAreaBorderColor;
    private GuideMenuParams mGuideMenuParams;
    private GuideDialogParams mOopsDialogParams;
    private GuideDialogParams mGuideCompletedDialogParams;
    private String mFontPath;
    /**
     * Packages the guide may run in, with no duplicates; the first element is the resolved
     * Settings package.
     */
    private ArrayList<String> mSupportedPackageNames;
    private boolean mShowInstructionBoxOnGuideEnd;
    private boolean mIsRestart;
    private int mDisplayCutoutHeight;
    /**
     * Per-step timeout as passed by Guidance, which defaults it to 30000.
     */
    private int mStepTimeout;

    private static final String DEFAULT_SETTINGS_PACKAGE_NAME = "com.android.settings";

    public GuideSessionParams(Context context, int stepTimeout, String focusedAreaBorderColor,
                              ArrayList<Entry> guideSession, JSONObject guideMenuParamsJson,
                              JSONObject oopsClickParamsJson, JSONObject guideCompleteDialogParamsJson,
                              String fontPath, JSONArray supportedPackageNames,
                              boolean showInstructionBoxOnGuideEnd, int displayCutoutHeight) throws JSONException {
        if (guideMenuParamsJson == null) {
            guideMenuParamsJson = new JSONObject();
        }


        if (oopsClickParamsJson == null) {
            oopsClickParamsJson = new JSONObject();
        }

        if (guideCompleteDialogParamsJson == null) {
            guideCompleteDialogParamsJson = new JSONObject();
        }

        mGuideSession = guideSession;
        mStepTimeout = stepTimeout;
        mFocusedAreaBorderColor = focusedAreaBorderColor;
        mGuideMenuParams = new GuideMenuParams(guideMenuParamsJson);
        // Each dialog gets its FinishGuideViewType ordinal, which selects its default texts in
        // GuideDialogParams.
        mOopsDialogParams = new GuideDialogParams(IPC.FinishGuideViewType.Oops.ordinal(), oopsClickParamsJson);
        mGuideCompletedDialogParams = new GuideDialogParams(IPC.FinishGuideViewType.GuideCompleted.ordinal(), guideCompleteDialogParamsJson);
        mFontPath = fontPath;
        mShowInstructionBoxOnGuideEnd = showInstructionBoxOnGuideEnd;

        // The Settings package goes first, then each supplied name that is not yet present. For
        // example, starting from [settingsPkg], the input [a, b, a, settingsPkg] gives
        // [settingsPkg, a, b].
        mSupportedPackageNames = new ArrayList<>();
        mSupportedPackageNames.add(querySettingPkgName(context));
        for (int i = 0; supportedPackageNames != null && i < supportedPackageNames.length(); i++) {
            String packageName = supportedPackageNames.getString(i);
            if (!mSupportedPackageNames.contains(packageName)) {
                mSupportedPackageNames.add(packageName);
            }
        }

        mDisplayCutoutHeight = displayCutoutHeight;
    }

    /**
     * Asks the package manager which activities handle the Settings action and returns the package
     * of the first match.
     */
    private String querySettingPkgName(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.size() == 0) {
            // fall back to default one in case the search fail and found nothing.
            return DEFAULT_SETTINGS_PACKAGE_NAME;
        }
        return info.get(0).activityInfo.packageName;
    }

    /**
     * Used by CREATOR. It reads values in the same order writeToParcel writes them, so the two
     * must change together.
     */
    private GuideSessionParams(Parcel in) {
        mId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.mId);
    }

    public static final Parcelable.Creator<GuideSessionParams> CREATOR = new Parcelable.Creator<GuideSessionParams>() {
        @Override
        public GuideSessionParams createFromParcel(Parcel source) {
            return new GuideSessionParams(source);
        }

        @Override
        public GuideSessionParams[] newArray(int size) {
            return new GuideSessionParams[size];
        }
    };

    public int getDisplayCutoutHeight() {
        return mDisplayCutoutHeight;
    }

    public String getFocusedAreaBorderColor() {
        return mFocusedAreaBorderColor;
    }

    public String getFontPath() {
        return mFontPath;
    }

    public GuideDialogParams getGuideCompletedDialogParams() {
        return mGuideCompletedDialogParams;
    }

    public GuideMenuParams getGuideMenuParams() {
        return mGuideMenuParams;
    }

    public ArrayList<Entry> getGuideSession() {
        return mGuideSession;
    }

    public GuideDialogParams getOopsDialogParams() {
        return mOopsDialogParams;
    }

    public int getStepTimeout() {
        return mStepTimeout;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this object.
     */
    public ArrayList<String> getSupportedPackageNames() {
        return mSupportedPackageNames;
    }

    public boolean isRestart() {
        return mIsRestart;
    }

    /**
     * Guidance.runGuideMe calls this for restart sessions, before the params are broadcast.
     */
    public void setIsRestart(boolean isRestart) {
        this.mIsRestart = isRestart;
    }

    public boolean shouldShowInstructionsBoxOnGuideDone() {
        return mShowInstructionBoxOnGuideEnd;
    }
}

/*
 * Starts a guided walkthrough inside a chosen system app through an accessibility service, then
 * reports the steps the user went through. runGuideMe checks the API level and the accessibility
 * permission, maps the JSON "baseline" to a launch intent, and builds a GuideSessionParams from
 * the JSON: instruction entries filtered by OS version, allowed packages, menu and dialog styling,
 * and the cutout inset. It then launches the target app, starts InternalAccessibilityService,
 * registers a finish callback and broadcasts the session params locally. After the early
 * rejections, the promise is settled only from that callback: it is resolved with the result, or
 * it receives a guideEvent and is reused by a restart run. setServiceName and setServiceMethodsMap
 * expose runGuideMe and runSampleGuideMe to the Service base class by name.
 */
package com.dortatix.framework.services.guidance;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.DisplayCutout;

import strings.StringJoins;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;

import logging.MessageFormatter;

public class Guidance extends Service {

    /**
     * Returns the supportedPackageNames array with every element of deviceSupportedPackages
     * appended after its own entries. A missing array on either key counts as empty. Duplicates
     * are kept here; GuideSessionParams removes them when it builds its list.
     */
    private JSONArray addPackagesFromDevicePackages(JSONObject guideParams) throws JSONException {

        JSONArray supportedPackageNames = guideParams.optJSONArray("supportedPackageNames");
        if (supportedPackageNames == null) {
            supportedPackageNames = new JSONArray();
        }

        JSONArray jsonDevicePackagesList = guideParams.optJSONArray("deviceSupportedPackages");
        if (jsonDevicePackagesList != null) {
            for (int i = 0; i < jsonDevicePackagesList.length(); i++) {
                supportedPackageNames.put(jsonDevicePackagesList.get(i));
            }
        }
        return supportedPackageNames;
    }

    /**
     * Accepts only the baselines that getIntentToStartFromBaseLine has a dedicated branch for, and
     * refuses null and any other constant.
     */
    private boolean checkIfBaseLineExists(IPC.Baseline baseLineName) {
        if (baseLineName == null) {
            return false;
        }

        switch (baseLineName) {
            case Browser:
            case Phone:
            case Messages:
            case Settings:
                break;
            // FileManager passes only when Build.MANUFACTURER matches the literal below, because
            // its launch branch uses that maker's fixed file-app package.
            case FileManager:
                if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    Log.e("mce", MessageFormatter.format("[Guidance] (checkIfBaseLineExists) Cannot open file manager for device other than samsung"));
                    return false;
                }
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Reads every session setting from guideParams and passes them to GuideSessionParams.
     * "instructions" is required: a missing key throws JSONException, which runGuideMe turns into
     * a rejection. Other keys have defaults, for example stepTimeout 30 * 1000 = 30000 and
     * focusedAreaColor #2196F3. Missing menu or dialog objects arrive as null and are replaced
     * with empty objects inside GuideSessionParams.
     */
    private GuideSessionParams createGuideSessionParams(JSONObject guideParams) throws JSONException {
        // session
        JSONArray jsonGuideSession = guideParams.getJSONArray("instructions");
        ArrayList<Entry> guideSession = getGuideInstructions(jsonGuideSession);
        // supported package names
        JSONArray supportedPackageNames = addPackagesFromDevicePackages(guideParams);
        int timeout = guideParams.optInt("stepTimeout", 30 * 1000);

        // focusedAreaColor
        String focusedAreaColor = guideParams.optString("focusedAreaColor", "#2196F3");
        String fontPath = guideParams.optString("fontPath");

        JSONObject guideMenuParamsJson = guideParams.optJSONObject("menuParams");
        JSONObject oopsClickParamsJson = guideParams.optJSONObject("oopsClickDialogParams");
        JSONObject guideCompleteDialogParamsJson = guideParams.optJSONObject("guideCompleteDialogParams");
        boolean showInstructionsBoxOnGuideEnd = guideParams.optBoolean("showInstructionsBoxOnGuideEnd", false);
        int displayCutoutHeight = 0;
        // On API 28 and later, the top safe inset of the current activity's display cutout is used
        // as the cutout height. With no current activity, no cutout or an older release, it stays
        // 0. getRootWindowInsets is null for a view that is not attached, so the catch keeps any
        // such failure at 0 rather than failing the session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Activity currentActivity = FrameworkHostService.currentActivity;
                if (currentActivity != null) {
                    DisplayCutout displayCutout = currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (displayCutout != null) {
                        displayCutoutHeight = displayCutout.getSafeInsetTop();
                    }
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Guidance] (createGuideSessionParams) Exception while reading displayCutout rects:", e)));
                displayCutoutHeight = 0;
            }
        }
        return new GuideSessionParams(mContext, timeout, focusedAreaColor, guideSession, guideMenuParamsJson, oopsClickParamsJson,
                guideCompleteDialogParamsJson, fontPath, supportedPackageNames, showInstructionsBoxOnGuideEnd, displayCutoutHeight);
    }

    /**
     * Looks up the platform dimension status_bar_height by name and converts it to pixels.
     * getIdentifier returns 0 when the resource is absent, so the method returns 0 in that case.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }


    /**
     * Still mapped to the RUN request; it resolves at once with the string notSupported and starts
     * nothing.
     */
    @Deprecated
    public Promise runSampleGuideMe() {
        return Promise.ofString("notSupported");
    }

    /**
     * Entry point for a fresh session: it uses a new promise and does not mark the session as a
     * restart.
     */
    public Promise runGuideMe(JSONObject guideParams) {
        return runGuideMe(guideParams, new Promise(), false);
    }

    /**
     * Builds the performed-steps JSON for a session by calling the given instance's private
     * getPerformedSteps; the finish callback below uses it with Guidance.this.
     */
    public static JSONArray getPerformedStepsFor(Guidance self, ArrayList<Entry> guideSession) {
        return self.getPerformedSteps(guideSession);
    }

    /**
     * Prepares the guide session params and starts the guide session.
     * @param isRestartSession marks the started session as a restart of the current guide.
     */
    public Promise runGuideMe(JSONObject guideParams, final Promise promise, boolean isRestartSession) {
        // Requires API 22 (LOLLIPOP_MR1) or newer and an enabled accessibility service; if either
        // is missing, the promise is rejected before any JSON is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            promise.reject("notSupported");
            return promise;
        }

        if (!PermissionManager.hasAccessibilityServiceEnabled(mContext.getApplicationContext())) {
            promise.reject("missingPermission");
            return promise;
        }

        GuideSessionParams guideSessionParams;
        IPC.Baseline baseLineEnum;
        try {
            // The baseline string must exactly match an IPC.Baseline constant name. getString
            // throws when the key is missing and valueOf throws for an unknown name; both reach
            // the catch, which logs and rejects.
            String baseLineName = guideParams.getString("baseline");
            baseLineEnum = IPC.Baseline.valueOf(baseLineName);
            if (!checkIfBaseLineExists(baseLineEnum)) {
                promise.reject(null);
                return promise;
            }

            guideSessionParams = createGuideSessionParams(guideParams);
            // Only the restart path sets the flag; a fresh session keeps GuideSessionParams'
            // default of false.
            if (isRestartSession) {
                guideSessionParams.setIsRestart(true);
            }
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Guidance] (runGuideMe) failed to get test params, Exception: ", e), new Object[0], "mce", promise, null);
            return promise;
        }

        // A null intent here comes only from an exception inside getIntentToStartFromBaseLine,
        // because a null launch intent there falls back to Settings.
        Intent intent = getIntentToStartFromBaseLine(baseLineEnum);
        if (intent == null) {
            promise.reject("notSupported");
            return promise;
        }

        // Starts the target app in a new, cleared task that is kept out of recents and history, so
        // the guide begins on a fresh task of that app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityForResult.startActivityForResult(mContext, intent, null);
        mContext.startService(new Intent(mContext.getApplicationContext(), InternalAccessibilityService.class));

        // The finish callback is registered before the session broadcast below, so it is set by
        // the time the service receives the session.
        InternalAccessibilityService.initOnGuideFinishCallback(new InternalAccessibilityService.GuideMeCallback() {
            @Override
            public void onGuideFinished(boolean completed, ArrayList<Entry> guideSession, IPC.FinishGuideReason reason, IPC.FinishGuideViewType type, IPC.FinishGuideSelectedAction finishGuideSelectedAction) {
                // Builds the result. performedSteps and finishGuideReason are always attempted;
                // promptedFinishView and finishGuideSelectedAction are added only when they are
                // not null. A failure is logged, and the partly filled object is still delivered
                // from the finally block.
                JSONObject object = new JSONObject();
                try {

                    object.put("performedSteps", getPerformedStepsFor(Guidance.this, guideSession));
                    object.put("finishGuideReason", reason.name());

                    if (type != null) {
                        object.put("promptedFinishView", type.name());
                    }

                    if (finishGuideSelectedAction != null) {
                        object.put("finishGuideSelectedAction", finishGuideSelectedAction.name());
                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[Guidance] (onGuideFinished) failed to build guide result: " + e));
                } finally {
                    // When the user chose RestartGuide, the promise stays open: the result is
                    // wrapped as {name: guideEvent, data: result} and sent through dispatchLatest.
                    // Any other action, or none, resolves the promise with the result.
                    if (IPC.FinishGuideSelectedAction.RestartGuide.equals(finishGuideSelectedAction)) {

                        JSONObject guideEvent = new JSONObject();
                        try {
                            guideEvent.put("name", "guideEvent");
                            guideEvent.put("data", object);
                        } catch (JSONException e) {
                            Log.e("mce", MessageFormatter.format(StringJoins.join("[Guidance] (onGuideFinished) failed to build guide event: ", e)));
                        }
                        promise.dispatchLatest(guideEvent);
                    } else {
                        promise.resolve(object);
                    }
                }

            }

            @Override
            public void restartCurrentGuide() {
                // Runs again with the original guideParams and the same promise, with
                // isRestartSession true, so the caller receives restart events and the final
                // result on one promise.
                runGuideMe(guideParams, promise, true);
            }
        });

        // The session params travel as a Parcelable extra on a local broadcast. sendBroadcast
        // returns false when no receiver matches the action; this is only logged, and the promise
        // then stays pending.
        boolean isBroadcastSent = LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("action.accessibility.service.startSession")
                        .putExtra("sessionParams", guideSessionParams));
        Log.e("mce", MessageFormatter.format("[Guidance] (runGuideMe) isBroadcastSent: " + isBroadcastSent));

        return promise;
    }

    /**
     * Turns the instruction array into Entry objects and keeps, for each "order" number, either a
     * default step (no operatingSystemVersion) or a step written for this device's major release.
     * The major version is Build.VERSION.RELEASE up to the first dot: "11.0" gives 11 and "9"
     * gives 9. If parsing fails, the version stays at 6.
     */
    private ArrayList<Entry> getGuideInstructions(JSONArray guideParams) throws JSONException {

        int deviceOSVersion = 6;
        try {
            String releaseVersion = Build.VERSION.RELEASE;
            if (releaseVersion.contains(".")) {
                releaseVersion = releaseVersion.substring(0, releaseVersion.indexOf("."));
            }
            deviceOSVersion = Integer.parseInt(releaseVersion);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Guidance] (getGuideInstructions) failed to get device os version ", e)));
        }
        ArrayList<Entry> guideInstructionsList = new ArrayList<>();
        for (int i = 0; i < guideParams.length(); i++) {
            // isFirst follows the array index, not the kept list, so if element 0 is skipped, no
            // Entry is marked first.
            boolean isFirst = i == 0;

            JSONObject guideStepParams;
            guideStepParams = guideParams.getJSONObject(i);

            int operatingSystemVersion = guideStepParams.optInt("operatingSystemVersion", 0);
            int entryNum = guideStepParams.getInt("order");
            // Example with device version 11 and two steps of order 3, one default and one for
            // version 11: the version 11 step wins in either order. If the default comes first, it
            // is added, then removed by the check below when the OS step arrives. If the OS step
            // comes first, the later default finds order 3 taken and is skipped. Steps for any
            // other version are always dropped, and a second default with the same order is
            // skipped.
            if ((operatingSystemVersion != 0 && operatingSystemVersion != deviceOSVersion) || (operatingSystemVersion == 0 && isEntryNumberExist(guideInstructionsList, entryNum))) {
                // skip if : step is for another os version | this is the default step but an os specific step already replaced it
                continue;
            }
            if (operatingSystemVersion == deviceOSVersion && isEntryNumberExist(guideInstructionsList, entryNum)) {
                removeEntryFromList(guideInstructionsList, entryNum);
            }

            // entryName, order and instruction are required and throw if absent, which fails the
            // whole session; the other keys default, with -1 for entryOrderNumber and
            // instructionBoxPosition.
            String entryName = guideStepParams.getString("entryName");
            String entryType = guideStepParams.optString("entryType");
            int entryNumberForElementsContainText = guideStepParams.optInt("entryOrderNumber", -1);
            boolean elementContainsEntryName = guideStepParams.optBoolean("elementContainEntryName", false);
            String instructionText = guideStepParams.getString("instruction");
            JSONArray skipStepIfTextExists = guideStepParams.optJSONArray("skipWhereText");
            boolean hasNextButton = guideStepParams.optBoolean("hasNextButton", false);
            boolean forceMaxWidth = guideStepParams.optBoolean("forceMaxWidth", false);
            int numberOfParents = guideStepParams.optInt("numberOfParents", 0);
            int instructionBoxPosition = guideStepParams.optInt("instructionBoxPosition", -1);
            Entry guideInstruction = new Entry(entryName, instructionText, entryNum, getEntryType(entryType), hasNextButton,
                    skipStepIfTextExists, elementContainsEntryName, isFirst, entryNumberForElementsContainText, forceMaxWidth, numberOfParents, instructionBoxPosition);
            guideInstructionsList.add(guideInstruction);
        }
        return guideInstructionsList;
    }

    /**
     * Maps a type name to Entry.EntryType and falls back to TextView for null or for any name that
     * is not a constant, since valueOf throws in that case.
     */
    private Entry.EntryType getEntryType(String entryType) {
        Entry.EntryType entryTypeValue;

        try {
            entryTypeValue = entryType == null ? Entry.EntryType.TextView : Entry.EntryType.valueOf(entryType);
        } catch (Exception e) {
            entryTypeValue = Entry.EntryType.TextView;
        }
        return entryTypeValue;
    }

    /**
     * Builds the launch intent: a fixed browser package, the default dialer, the default SMS app,
     * a fixed file-manager package, or the system Settings screen. A branch that yields null falls
     * back to Settings; only a null baseline or an exception returns null.
     */
    private Intent getIntentToStartFromBaseLine(IPC.Baseline baseLineEnum) {
        if (baseLineEnum == null) {
            Log.e("mce", MessageFormatter.format("[Guidance] (getIntentToStartFromBaseLine) baseLineEnum is null, rejecting promise "));
            return null;
        }

        Intent intent;
        try {
            switch (baseLineEnum) {
                case Browser:
                    String chromePackageName = "com.android.chrome";
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(chromePackageName);
                    break;
                case Phone:
                    // Below API 23 there is no default-dialer query, so this case ends in the
                    // Settings fallback below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
                        String dialerPackageName = telecomManager.getDefaultDialerPackage();
                        intent = mContext.getPackageManager().getLaunchIntentForPackage(dialerPackageName);
                    } else {
                        intent = null;
                    }
                    break;
                case Messages:
                    String smsPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(smsPackageName);
                    break;
                case FileManager:
                    String myFilesPackage = "com.sec.android.app.myfiles";
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(myFilesPackage);
                    break;
                case Settings:
                default:
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    break;
            }

            if (intent == null) {
                Log.e("mce", MessageFormatter.format("[Guidance] (getIntentToStartFromBaseLine) got null intent, returning settings intent as default"));
                intent = new Intent(Settings.ACTION_SETTINGS);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Guidance] (getIntentToStartFromBaseLine) failed to convert baseLine to intent, rejecting promise: ", e)));
            return null;
        }
        return intent;
    }

    /**
     * Linear scan that reports whether any Entry already has the given order number.
     */
    private boolean isEntryNumberExist(ArrayList<Entry> guideInstructionsList, int entryNum) {
        for (Entry entry : guideInstructionsList) {
            if (entry.getEntryNumber() == entryNum) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every Entry with that order number, not just the first, and returns the same list it
     * was given.
     */
    private ArrayList<Entry> removeEntryFromList(ArrayList<Entry> guideInstructionsList, int entryNum) {
        Iterator<Entry> iterator = guideInstructionsList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getEntryNumber() == entryNum) {
                iterator.remove();
            }
        }
        return guideInstructionsList;
    }

    /**
     * Serializes each Entry as {entryName, order, hasNextButton, isSkippableStep} in session
     * order. An entry that fails is logged and left out, so the array can be shorter than the
     * session.
     */
    private JSONArray getPerformedSteps(ArrayList<Entry> guideSession) {
        JSONArray performedSteps = new JSONArray();
        for (Entry guideEntry : guideSession) {
            JSONObject step = new JSONObject();
            try {
                step.put("entryName", guideEntry.getName());
                step.put("order", guideEntry.getEntryNumber());
                step.put("hasNextButton", guideEntry.hasNextButton());
                step.put("isSkippableStep", guideEntry.isSkippableStep());
                performedSteps.put(step);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Guidance] (getPerformedSteps) failed to build guide result: ", e)));
            }
        }

        return performedSteps;
    }

    @Override
    public void setServiceName() {
        mServiceName = "guidance";
    }

    /**
     * Maps the RUN and RUN_GUIDE_ME requests to method names and records each method's parameter
     * names and types. runGuideMe is described with one JSONObject parameter named instructions,
     * which matches the one-argument overload.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.request.RUN, "runSampleGuideMe");
        mServiceMethodsMap.put(IPC.request.RUN_GUIDE_ME, "runGuideMe");

        mNativeMethodParamNames.put("runSampleGuideMe", new String[] {});
        mNativeMethodParamNames.put("runGuideMe", new String[] {"instructions"});

        mNativeMethodParamTypes.put("runSampleGuideMe", new Class[] {});
        mNativeMethodParamTypes.put("runGuideMe", new Class[] {JSONObject.class});
    }
}

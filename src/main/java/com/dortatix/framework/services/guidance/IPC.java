/*
 * Shared vocabulary for passing guide data: string keys name the fields of step and guide
 * payloads, and enums tell why a guide ended, what the user chose next, which closing view appears
 * and which baseline app a guide targets. Request codes and a session-start action string complete
 * the set.
 */
package com.dortatix.framework.services.guidance;

public class IPC {
    /**
     * Reasons a guide can stop, from normal completion through user interruptions to a timeout or
     * a missing permission.
     */
    public enum FinishGuideReason {
        GuideCompleted,
        MistakenlyClicked,
        OtherAppInterrupt,
        BackButton,
        HomeOrRecentAppsPressed,
        Timeout,
        MenuExitButton,
        MissingPermission,
    }
    /**
     * The choice the user makes after a guide finishes.
     */
    public enum FinishGuideSelectedAction {
        ExitHere,
        ReturnToApp,
        RestartGuide,
    }

    // Type of the final view shown when a guide finishes
    public enum FinishGuideViewType {
        GuideCompleted,
        Oops,
        None,
    }

    /**
     * Keys for the fields of one guide step inside a payload.
     */
    public static class StepConstants {
        public static final String ENTRY_ORDER_NUMBER = "entryOrderNumber";
        public static final String ORDER = "order";
        public static final String NUMBER_OF_PARENTS = "numberOfParents";
        public static final String OPERATING_SYSTEM_VERSION = "operatingSystemVersion";
        public static final String IS_SKIPPABLE_STEP = "isSkippableStep";
        public static final String SKIP_WHERE_TEXT = "skipWhereText";
        public static final String ENTRY_NAME = "entryName";
        public static final String ENTRY_TYPE = "entryType";
        public static final String ELEMENT_CONTAIN_ENTRY_NAME = "elementContainEntryName";
        public static final String FINISH_GUIDE = "finishGuide";
        public static final String INSTRUCTION = "instruction";
        public static final String INSTRUCTION_BOX_POSITION = "instructionBoxPosition";
        public static final String HAS_NEXT_BUTTON = "hasNextButton";
        public static final String FORCE_MAX_WIDTH = "forceMaxWidth";
    }
    /**
     * Keys for guide-level and session-level fields.
     */
    public static class GuideConstants{
        public static final String GUIDE_EVENT = "guideEvent";
        public static final String DATA = "data";
        /**
         * The value equals the name of Baseline.Settings, so Baseline.valueOf on it yields that
         * constant.
         */
        public static final String Settings = "Settings";
        public static final String SESSION_PARAMS = "sessionParams";
        public static final String MENU_PARAMS = "menuParams";
        public static final String GUIDE_COMPLETE_DIALOG_PARAMS = "guideCompleteDialogParams";
        public static final String OOPS_CLICK_DIALOG_PARAMS = "oopsClickDialogParams";
        public static final String BASELINE = "baseline";
        public static final String NAME = "name";
        public static final String PERFORMED_STEPS = "performedSteps";
        public static final String STEP_TIMEOUT = "stepTimeout";
        public static final String FINISH_GUIDE_REASON = "finishGuideReason";
        public static final String FINISH_GUIDE_SELECTED_ACTION = "finishGuideSelectedAction";
        public static final String PROMPTED_FINISH_VIEW = "promptedFinishView";
        public static final String FOCUSED_AREA_COLOR = "focusedAreaColor";
        public static final String SUPPORTED_PACKAGE_NAMES = "supportedPackageNames";
        public static final String SHOW_INSTRUCTIONS_BOX_ON_GUIDE_END =  "showInstructionsBoxOnGuideEnd";
        public static final String FONT_PATH =  "fontPath";
        public static final String INSTRUCTIONS = "instructions";
        public static final String DEVICE_SUPPORTED_PACKAGES = "deviceSupportedPackages";
        /**
         * The key string is "displayCutoutHeight", not the constant's name, so payloads must use
         * that spelling.
         */
        public static final String DISPLAY_CUTOUT = "displayCutoutHeight";
    }

    public enum Baseline {
        Settings,
        Phone,
        Messages,
        FileManager,
        Browser,
    }
    /**
     * Boxed Integer codes, 0 and 1, that unbox to int where a primitive is needed.
     */
    public static class request{
        public final static Integer RUN = 0;
        public final static Integer RUN_GUIDE_ME = 1;
    }
    public static class GuideActions{
        /**
         * The action string used to start a session.
         */
        public final static String START_SESSION = "action.accessibility.service.startSession";
    }
}

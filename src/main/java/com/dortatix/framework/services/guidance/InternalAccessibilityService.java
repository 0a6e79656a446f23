/*
 * Runs an on-screen, step-by-step guide over other apps as an accessibility service. A local
 * broadcast carrying GuideSessionParams starts a session: its steps become a queue of Entry
 * objects whose head is the current step, event delivery is switched on, and a receiver for
 * closing system dialogs is registered. Each accessibility event either matches a click against
 * the head step (handleUserClickEvent) or searches the active window for that step's node
 * (isNodeExists), which draws a see-through spotlight overlay, a draggable instructions menu and,
 * for some steps, a Next button. Finished steps move into performedSteps, and a completion or
 * "Oops" dialog is shown when the queue ends or a click misses. closeCurrentGuide removes every
 * overlay, brings the host activity forward and reports to the static GuideMeCallback, while a
 * per-step scheduled timer closes the guide on timeout from the main thread.
 */
package com.dortatix.framework.services.guidance;

import com.dortatix.framework.R;

import compat.ReceiverCompat;

import options.ActivityStartOptions;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.framework.services.guidance.Entry.EntryType;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;


import logging.MessageFormatter;


/**
 * Session state lives in instance fields that are read and written from event callbacks, overlay
 * listeners and main-looper posts; only the callback and the broadcast manager are static.
 */
public class InternalAccessibilityService extends AccessibilityService {

    private static final boolean mIsLGDevice = Build.MANUFACTURER.equalsIgnoreCase("lge") || Build.MANUFACTURER.equalsIgnoreCase("lg");
    /**
     * Manufacturer check that turns on a switch lookup by view id in isNodeExists and lets Switch
     * steps take the on/off click branch in handleUserClickEvent.
     */
    private static final boolean mIsMotorolaDevice = Build.MANUFACTURER.equalsIgnoreCase("motorola");
    /**
     * A release at least this many pixels from the press point makes the overlay touch listeners
     * consume the gesture, so a drag of the menu or Next button is not also handled as a tap.
     */
    private static final float MIN_SWIPE_DISTANCE = 15f;
    /**
     * Static, so one callback serves every instance of the service until initOnGuideFinishCallback
     * replaces it; the exception path in closeCurrentGuide sets it to null, and after that results
     * are not reported.
     */
    private static GuideMeCallback mGuideMeCallback;
    /**
     * Created lazily from the first context passed in, then reused for registering and
     * unregistering the start-session receiver.
     */
    private static LocalBroadcastManager localBroadcastManager = null;
    /**
     * Seeded from the session params; when it is 0, initTransparentView measures it after the
     * first layout as screen height minus overlay height, and the spotlight's top strip is
     * shortened by it.
     */
    private int mDisplayCutoutHeight = 0;
    private GuideSessionParams mSessionParams;
    /**
     * The head is the step being guided; null means no session, and hasActiveSession also treats
     * an empty queue as inactive. Overlay listeners check for null to remove themselves once the
     * session is gone.
     */
    private Queue<Entry> mGuideMeFlowQueue;
    /**
     * Steps the user has completed, in order; the same list object is handed to the callback when
     * the guide ends.
     */
    private ArrayList<Entry> performedSteps;
    /**
     * A new single-thread scheduler is made each time a step timer is armed; a pending timeout
     * only fires if this field still refers to the executor that scheduled it.
     */
    private ScheduledExecutorService guideTimer = null;
    /**
     * True when the spotlight sits in the upper part of the screen; the menu and Next button are
     * laid out from this flag so they stay clear of the highlighted area.
     */
    private boolean mIsFocusedAreaInTop = false;
    /**
     * Set when a click did not match the step and the Oops dialog is shown; while set,
     * onAccessibilityEvent drops every event. It is reset when a new session starts and selects
     * the finish reason in performButtonClickAction.
     */
    private boolean isMistakenlyClicked = false;
    /**
     * Set when a step with a Next button is shown; event handling then only watches for a return
     * to the host activity. It is cleared when the head step no longer has a Next button, and in
     * cleanUp.
     */
    private boolean mShouldStopListenToEvents = false;
    /**
     * Window overlays: the spotlight, the draggable menu, the finish dialog and the Next button.
     * Each is added through WindowManager and passed to GuideViewsUtils.eliminateView in cleanUp.
     */
    private FrameLayout mGuideLayout;
    private View mMenuGuideLayout;
    private FrameLayout mFinishGuideLayout;
    private View mNextButtonLayout;
    /**
     * A step removed from the queue because its switch already showed a skippable state; a later
     * click whose content description equals its name is accepted without polling the queue.
     */
    private Entry mSkippedEntry = null;
    /**
     * Passed to configureTransparentView to use the node's raw top instead of subtracting the
     * cutout. Landscape and ImageButton or FullScreen steps set it, and only a portrait
     * configuration change clears it.
     */
    boolean ignoreDisplayCutoutSubtraction = false;

    /**
     * Starts a session. An intent without extras is ignored. Event delivery is switched on first,
     * then the previous queue and timer are dropped, performedSteps is replaced, the new queue is
     * built and the receiver for home and recents is registered.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {

                startListenToEvents();
                isMistakenlyClicked = false;
                mSessionParams = intent.getParcelableExtra("sessionParams");
                // A non-zero value from the params is used as-is; 0 leaves the measurement to
                // initTransparentView.
                mDisplayCutoutHeight = mSessionParams.getDisplayCutoutHeight();
                // Only the queue and timer of the old session are reset here; the overlay fields
                // keep their current views.
                if (hasActiveSession()) {
                    deleteSession();
                }
                try {
                    if (performedSteps != null) {
                        performedSteps.clear();
                    }
                    // A fresh list per session, so steps from an earlier guide are never reported
                    // with this one.
                    performedSteps = new ArrayList<>();
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (onReceive) - failed to init performedSteps array " + e));
                }
                try {
                    // The guide session is copied into a LinkedList, so polling steps leaves the
                    // params list untouched. If this throws, the queue keeps its earlier value,
                    // which is null or empty at this point, so the session stays inactive.
                    mGuideMeFlowQueue = new LinkedList<>(mSessionParams.getGuideSession());
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (onReceive) - Exception: " + e));
                }
                try {
                    // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the user opens home or recent
                    // apps. The receiver is registered on every session start and unregistered in
                    // cleanUp; on versions above TIRAMISU it is registered through
                    // ReceiverCompat.registerExported.
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(homeRecentAppsReceiver, intentFilter);
                    } else {
                        ReceiverCompat.registerExported(InternalAccessibilityService.this, homeRecentAppsReceiver, intentFilter);
                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (onReceive) Failed to register receiver2 " + e));
                }
            }
        }
    };

    /**
     * Ends the guide as soon as the system closes its dialogs, that is on a home or recents press,
     * reporting HomeOrRecentAppsPressed. Because the third argument is true, the reported result
     * is always unsuccessful.
     */
    private final BroadcastReceiver homeRecentAppsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equalsIgnoreCase(action)) {
                closeCurrentGuide(false, false, true, IPC.FinishGuideReason.HomeOrRecentAppsPressed, IPC.FinishGuideViewType.None, null);
            }
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events only matter while the queue has steps and no Oops dialog is showing.
        if (!hasActiveSession()) return;
        // Stays "error" when the event has no package name, since the toString call then throws
        // and is ignored; that value is checked against the supported list like any other name.
        String packageName = "error";
        if (isMistakenlyClicked) {
            return;
        }
        try {
            packageName = event.getPackageName().toString();
        } catch (Exception ignored) {
        }
        // Clicks are matched only for steps without a Next button. A true result means the click
        // was consumed, either by the Oops dialog or by closing the guide. On false, handling goes
        // on to the node search, so after a matched click the next step is looked up within the
        // same event.
        if ((event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) && !FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
            if (handleUserClickEvent(event.getText(), event.getContentDescription(), packageName, mSkippedEntry)) {
                return;
            }
        }
        // In Next-button mode the node search is paused; the only thing watched is the user
        // landing back on the host activity, which closes the guide as a back press.
        if (mShouldStopListenToEvents) {
            if (isUserReturnedToApp(event)) {
                closeCurrentGuide(false, false, false, IPC.FinishGuideReason.BackButton, IPC.FinishGuideViewType.None, null);
            }
            return;
        }
        try {
            // The head step's node is on screen and now drawn. The step is marked FOUND, which
            // also stops the skippable checks in isNodeExists from skipping it later, and its
            // scroll budget is reset.
            if (isNodeExists(FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue), FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue))) {
                try {
                    mGuideMeFlowQueue.element().setScrollAttempts(0);
                    mGuideMeFlowQueue.element().setState(Entry.EntryState.FOUND);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (onAccessibilityEvent) failed to access entry" + e));
                }
                // A timer that was shut down is re-armed. Otherwise, with a timeout set (-1 means
                // none), the old timer is cancelled and a new one armed, so each event that finds
                // the node pushes the deadline back: with a 30000 ms timeout the guide closes 30 s
                // after the last such event.
                if (guideTimer != null && guideTimer.isShutdown()) {
                    this.guideTimer = startSessionTimer(guideTimer, mSessionParams.getStepTimeout()); // restart guide timer
                } else if (mSessionParams.getStepTimeout() != -1) {
                    guideTimer = closeSessionTimer(guideTimer);
                    if (hasActiveSession()) {
                        this.guideTimer = startSessionTimer(guideTimer, mSessionParams.getStepTimeout());
                    }
                }
            } else {
                // Node not found. The branches are tried in order: scroll while the step has
                // scroll attempts left (a successful scroll uses one), then end the guide if the
                // user left the supported packages, then check for a return to the host activity,
                // and otherwise only hide the spotlight.
                if (FlowQueueUtils.getCurrentScrollAttempts(mGuideMeFlowQueue) > 0 && scrollView(event.getSource())) {
                    mGuideMeFlowQueue.element().setScrollAttempts(mGuideMeFlowQueue.element().getScrollAttempts() - 1);
                } else if (isUserOutsideOfGuide(packageName)) {
                    closeCurrentGuide(false, false, false, IPC.FinishGuideReason.OtherAppInterrupt, IPC.FinishGuideViewType.None, null);
                } else if (isUserReturnedToApp(event) && mSessionParams.isRestart()) {
                    Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] Ignoring event of isUserReturnedToApp due to restart of current guide"));
                    mSessionParams.setIsRestart(false);
                } else if (isUserReturnedToApp(event)) {
                    closeCurrentGuide(false, false, false, IPC.FinishGuideReason.BackButton, IPC.FinishGuideViewType.None, null);
                } else {
                    // Nothing is matched, so the spotlight is hidden rather than left over a stale
                    // position.
                    GuideViewsUtils.hideFocusedArea(mGuideLayout);
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (onAccessibilityEvent) Exception: " + e));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ignoreDisplayCutoutSubtraction = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ignoreDisplayCutoutSubtraction = false;
        }
    }

    @Override
    public void onInterrupt() {
        Log.w("mce", MessageFormatter.format("[InternalAccessibilityService] (onInterrupt) Service interrupted"));
        // Drops the session and removes all overlays without calling the callback.
        cleanUp();
    }

    @Override
    public void onServiceConnected() {
        // Also called from onCreate; the unregister-then-register in initBroadcastReceiver keeps a
        // single registration when both run.
        initBroadcastReceiver(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBroadcastReceiver(this);
    }

    @Override
    public void onDestroy() {
        Log.d("mce", MessageFormatter.format("[InternalAccessibilityService] (onDestroy) Service destroyed"));
        super.onDestroy();
        // The start-session receiver is unregistered before cleanUp, so no new session can begin
        // while the service tears down; the callback is not notified here.
        try {
            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
            }
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (cleanUp) Failed to unregister receiver " + e));
        }
        cleanUp();
    }

    /**
     * Unregisters before registering, so repeated calls leave exactly one registration of the
     * start-session receiver for "action.accessibility.service.startSession".
     */
    public void initBroadcastReceiver(Context context) {
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
        try {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            localBroadcastManager.registerReceiver(broadcastReceiver,
                    new IntentFilter("action.accessibility.service.startSession")
            );
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (onStartCommand) Exception: " + e));
        }
    }

    /**
     * Inflates the menu, adds it as a floating window at the position given by
     * getFloatingViewLayoutParams, applies the session font and texts, and wires exit, collapse
     * and drag handlers. The view is returned even when adding it failed, and the caller stores it
     * in mMenuGuideLayout.
     */
    private View addGuideMeMenu(Context context, GuideMenuParams menuParams) {
        //To update the layout of guide
        int instructionBoxPosition = FlowQueueUtils.getInstructionBoxPosition(mGuideMeFlowQueue);
        View mFloatingView = LayoutInflater.from(context).inflate(R.layout.ui_guid_me_menu_guide, null);
        WindowManager mWindowManager = null;
        WindowManager.LayoutParams params = GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop, instructionBoxPosition);
        try {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (mWindowManager != null) {
                mWindowManager.addView(mFloatingView, params);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (addGuideMeMenu) failed to add floating view " + e));
        }
        // Captured for the touch listener, which moves the window by updating the same params
        // object passed to addView.
        WindowManager finalMWindowManager = mWindowManager;

        View collapsedView = mFloatingView.findViewById(R.id.collapse_view);
        View expandedView = mFloatingView.findViewById(R.id.expanded_container);
        Typeface mTypeFace = null;
        try {
            // Loaded from the app assets at the path the session gives; on failure the typeface
            // stays null and is passed on as null.
            mTypeFace = Typeface.createFromAsset(getAssets(), mSessionParams.getFontPath());
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (addGuideMeMenu) failed to get font " + e));
        }

        TextView exitMenuBtn = mFloatingView.findViewById(R.id.exit_menu_btn);
        GuideViewsUtils.setViewParams(exitMenuBtn, menuParams.getExitMenuButtonText(), menuParams.getExitMenuButtonTextSize(), menuParams.getExitMenuButtonColor(), null, mTypeFace);
        TextView instructionsTextView = mFloatingView.findViewById(R.id.guide_instructions);
        GuideViewsUtils.setViewParams(instructionsTextView, FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue), menuParams.getInstructionsMenuTextSize(), menuParams.getInstructionsMenuColor(), null, mTypeFace);

        exitMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //finish guide menu
                closeCurrentGuide(false, false, false, IPC.FinishGuideReason.MenuExitButton, IPC.FinishGuideViewType.None, null);
            }
        });

        //collapse the menu, or remove it from the window when there is no session
        RelativeLayout collapseLayout = mFloatingView.findViewById(R.id.collapse_layout);

        // Collapses the expanded menu. Once the session is gone, a tap removes the menu container
        // instead, so a menu left over from a finished guide removes itself on use.
        collapseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Removing the view from the window
                if (mGuideMeFlowQueue == null) {
                    View floatingView = mFloatingView.findViewById(R.id.menu_container);
                    GuideViewsUtils.eliminateView(getApplicationContext(), floatingView);
                    return;
                }
                collapsedView.setVisibility(View.VISIBLE);
                expandedView.setVisibility(View.GONE);
            }
        });

        //Drag and move menu
        View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
            // Window y at the press and raw touch y at the press; each move sets the window y to
            // the first plus the finger's travel since the press.
            private int initialY;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same self-removal as the collapse handler when touched after the session ended.
                if (mGuideMeFlowQueue == null) {
                    View floatingView = mFloatingView.findViewById(R.id.menu_container);
                    GuideViewsUtils.eliminateView(getApplicationContext(), floatingView);
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            initialY = ((WindowManager.LayoutParams) mFloatingView.getLayoutParams()).y;
                            initialTouchY = event.getRawY();
                        } catch (Exception e) {
                            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (onTouch) Exception: " + e));
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Signed travel since the press. When the release is under 10 px below the
                        // press point and the menu is collapsed, it expands; the return value then
                        // decides whether the touch counts as a drag.
                        int persistY = (int) (event.getRawY() - initialTouchY);
                        if (persistY < 10 && (mFloatingView == null || collapsedView.getVisibility() == View.VISIBLE)) {
                            collapsedView.setVisibility(View.GONE);
                            expandedView.setVisibility(View.VISIBLE);
                        }
                        return Math.abs(event.getRawY() - initialTouchY) >= MIN_SWIPE_DISTANCE;

                    case MotionEvent.ACTION_MOVE:
                        // Example: pressed with the window at y 400 and the finger at raw y 900, a
                        // move to raw y 1000 sets y to 500.
                        params.y = initialY + ((int) (event.getRawY() - initialTouchY));
                        if (finalMWindowManager != null) {
                            finalMWindowManager.updateViewLayout(mFloatingView, params);
                        }
                        return true;
                }
                return false;
            }
        };
        collapsedView.setOnTouchListener(mViewTouchListener);
        expandedView.setOnTouchListener(mViewTouchListener);
        return mFloatingView;
    }

    /**
     * Inflates the Next button and adds it as a floating window placed beside the menu. A tap goes
     * through the click listener, and a short press-release through the touch listener, both to
     * handleNextButtonClick; longer moves drag it vertically.
     */
    private View addNextButtonView(Context context) {
        View nextButtonView = LayoutInflater.from(context).inflate(R.layout.ui_guide_next_btn_animation, null);
        try {
            WindowManager mWindowManager;
            Button nextButton = nextButtonView.findViewById(R.id.guide_next_btn);
            nextButton.setVisibility(View.VISIBLE);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleNextButtonClick(context, nextButton, v);
                }
            });
            // The button has no measured height before it is attached, so 200 px is used when
            // getHeight returns 0.
            int height = nextButton.getHeight() > 0 ? nextButton.getHeight() : 200;

            WindowManager.LayoutParams params = GuideViewsUtils.getFloatingViewLayoutParams(this, height, mIsFocusedAreaInTop, -1);
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (mWindowManager != null) {
                // The button is placed next to the menu's y. With a 2000 px screen, a menu at y
                // 300 (upper half) puts the button at 320; a menu at y 1500 that is 400 px tall
                // puts it at 1080.
                if (mMenuGuideLayout != null) {
                    int screenHeight = GuideViewsUtils.getScreenHeight(context);
                    int menuParamY = ((WindowManager.LayoutParams) mMenuGuideLayout.getLayoutParams()).y;
                    if (menuParamY < screenHeight / 2) {
                        params.y = menuParamY + 20;
                    } else {
                        params.y = menuParamY - mMenuGuideLayout.getHeight() - 20;
                    }
                }

                mWindowManager.addView(nextButtonView, params);
            }
            WindowManager finalMWindowManager = mWindowManager;
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                private int initialY;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Removes the button once the session has ended instead of dragging it.
                    if (mGuideMeFlowQueue == null) {
                        GuideViewsUtils.eliminateView(getApplicationContext(), v);
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            try {
                                initialY = ((WindowManager.LayoutParams) nextButtonView.getLayoutParams()).y;
                                initialTouchY = event.getRawY();
                            } catch (Exception e) {
                                Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (addNextButtonView) (onTouch) Exception: " + e));
                            }
                            return true;

                        case MotionEvent.ACTION_UP:
                            int persistY = (int) (event.getRawY() - initialTouchY);
                            // A release within 10 px above or below the press point counts as a
                            // tap and advances the guide directly.
                            if (persistY < 10 && persistY > -10) {
                                handleNextButtonClick(context, nextButton, v);
                            }
                            return Math.abs(event.getRawY() - initialTouchY) >= MIN_SWIPE_DISTANCE;
                        case MotionEvent.ACTION_MOVE:
                            params.y = initialY + ((int) (event.getRawY() - initialTouchY));
                            if (finalMWindowManager != null) {
                                finalMWindowManager.updateViewLayout(nextButtonView, params);
                            }
                            return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (addNextButtonView) failed to add floating view " + e));
        }
        return nextButtonView;
    }

    /**
     * Starts the activity held in FrameworkHostService.currentActivity by its class, with
     * SINGLE_TOP and CLEAR_TOP so an existing instance at the top of its task is reused rather
     * than another one stacked. The start goes through a PendingIntent sent from the service.
     */
    private void bringAppToFront() {
        Intent notificationIntent = new Intent(getApplicationContext(), FrameworkHostService.currentActivity.getClass());

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int pendingIntentFlag = 0;
        // From API S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is set there;
        // older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, pendingIntentFlag);
        } else {
            // Above TIRAMISU the start carries ActivityOptions adjusted by
            // ActivityStartOptions.allowBackgroundStart.
            ActivityOptions options = ActivityOptions.makeBasic();
            ActivityStartOptions.allowBackgroundStart(options);
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, pendingIntentFlag, options.toBundle());
        }

        try {
            contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (bringAppToFront) failed to bring app to front " + "Exception: " + e));
        }
    }

    /**
     * Climbs up to three ancestors and searches each one's whole subtree for a Switch, so a label
     * counts when a switch sits in the same row or one of up to two enclosing containers. Reaching
     * the root makes getParent fail on null, which ends the climb through the catch.
     */
    private boolean checkIfNodeIsTextAndSwitch(AccessibilityNodeInfo nodeInfo) {
        AccessibilityNodeInfo parentNode = nodeInfo;
        for (int i = 0; i < 3; i++) {
            try {
                parentNode = parentNode.getParent();
                AccessibilityNodeInfo switchNode = findSwitchNodeRecursive(parentNode, 0);
                if (switchNode != null) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (checkIfNodeIsTextAndSwitch) Exception: " + e));
                break;
            }
        }
        return false;
    }

    /**
     * Ends the session without reporting it. The queue is nulled first, so overlay listeners that
     * run afterwards see no session; event delivery is switched off, all four overlays are
     * removed, Next-button mode is cleared and the home/recents receiver is unregistered.
     * performedSteps, isMistakenlyClicked and the callback are left unchanged.
     */
    private void cleanUp() {
        deleteSession();
        stopListenToEvents();
        mFinishGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mFinishGuideLayout);
        mMenuGuideLayout = GuideViewsUtils.eliminateView(this, mMenuGuideLayout);
        mNextButtonLayout = GuideViewsUtils.eliminateView(this, mNextButtonLayout);
        mGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mGuideLayout);
        mShouldStopListenToEvents = false;
        try {
            if (homeRecentAppsReceiver != null) {
                // Unregistering a receiver that is not registered throws, for example on a second
                // cleanUp; that is caught and logged.
                unregisterReceiver(homeRecentAppsReceiver);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (cleanUp) Failed to unregister receiver2 " + e));
        }
    }

    /**
     * The parameter isMistakenlyClicked shadows the field of the same name. The reported success
     * is true only when the guide completed with no timeout and no mistaken click.
     */
    private void closeCurrentGuide(boolean isGuideCompletedSuccessfully, boolean isInterruptedByTimeout,
                                   boolean isMistakenlyClicked, IPC.FinishGuideReason finishGuideReason,
                                   IPC.FinishGuideViewType finishGuideViewType,
                                   IPC.FinishGuideSelectedAction finishGuideSelectedAction) {
        try {
            // Overlays and the session are removed before the host activity is brought forward and
            // before the callback runs, so the callback sees no live session here.
            cleanUp();
            guideTimer = closeSessionTimer(guideTimer);
            bringAppToFront();
            if (mGuideMeCallback != null) {
                mGuideMeCallback.onGuideFinished((isGuideCompletedSuccessfully && !isInterruptedByTimeout && !isMistakenlyClicked), performedSteps, finishGuideReason, finishGuideViewType, finishGuideSelectedAction);
            }
            stopListenToEvents();
        } catch (Exception e) {
            // On failure the session is dropped, failure is reported once, and the static callback
            // is cleared, so later guides report nothing until initOnGuideFinishCallback is called
            // again.
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (closeCurrentGuide) Exception " + e));
            deleteSession();
            if (mGuideMeCallback != null) {
                mGuideMeCallback.onGuideFinished(false, performedSteps, finishGuideReason, finishGuideViewType, finishGuideSelectedAction);
                mGuideMeCallback = null;
            }
        }
    }

    /**
     * shutdownNow cancels the pending timeout. The result is always null, and callers assign it
     * back to the field, which is how the identity check in startSessionTimer learns the timer was
     * closed.
     */
    private ScheduledExecutorService closeSessionTimer(ScheduledExecutorService guideTimer) {
        if (guideTimer != null) {
            guideTimer.shutdownNow();
            guideTimer = null;
        }
        return guideTimer;
    }

    /**
     * Re-lays out an existing spotlight for new bounds. Four strips surround a middle cut-out: a
     * full-width top strip, then left, middle and right on one row. With left 100, top 600, width
     * 400, height 80, a TextView step, cutout 80 and a 1080 px screen: height 105, middle 460, top
     * 510, left 70 and right 550.
     */
    private void configureTransparentView(FrameLayout mLayout, Rect boundsRect, boolean isTVPlaceHolderNeeded, EntryType entryType, boolean ignoreDisplayCutoutHeight) {
        if (mLayout == null) return;
        try {
            int screenWidth = GuideViewsUtils.getScreenWidth(this);
            int focusedViewTopPosition = boundsRect.top;
            // List views use their exact height; every other type gets 25 px extra.
            int focusedViewHeight = entryType.equals(EntryType.ListView)
                    ? boundsRect.height()
                    : boundsRect.height() + 25;
            // Switch rows of the LGSwitch types widen the cut-out to 1.8 times the node width,
            // others to 1.15 times; the extra width is split evenly to both sides through
            // spotLightView.
            int widthSpotLightView = (int) ((entryType.equals(EntryType.LGSwitch) || entryType.equals(EntryType.LGSkippableSwitch))
                    ? boundsRect.width() * 1.8
                    : boundsRect.width() * 1.15);
            // Buttons get 20 px of vertical padding, which both heightens the row and raises the
            // top strip by 20.
            int verticalSpotLightPadding = entryType.equals(EntryType.Button) ? 20 : 0;
            int spotLightView = (widthSpotLightView - boundsRect.width()) / 2;

            int pos = boundsRect.left;
            RelativeLayout topView = mLayout.findViewById(R.id.tr_topView);
            topView.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(RelativeLayout.LayoutParams.MATCH_PARENT,
                    ignoreDisplayCutoutHeight ? focusedViewTopPosition : focusedViewTopPosition - mDisplayCutoutHeight - 10 - verticalSpotLightPadding));

            RelativeLayout MiddleTopView = mLayout.findViewById(R.id.strTopMiddleView);
            MiddleTopView.setVisibility(View.VISIBLE);
            // When a full-width placeholder is needed, the middle takes the whole row and the side
            // strips get zero width.
            MiddleTopView.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(isTVPlaceHolderNeeded
                            ? RelativeLayout.LayoutParams.MATCH_PARENT : widthSpotLightView,
                    focusedViewHeight + verticalSpotLightPadding));

            RelativeLayout topRightView = mLayout.findViewById(R.id.trRightView);
            topRightView.setVisibility(View.VISIBLE);
            topRightView.setLayoutParams(GuideViewsUtils
                    .getLayoutParamsForSize(isTVPlaceHolderNeeded
                                    ? 0
                                    : screenWidth - widthSpotLightView - pos + spotLightView,
                            focusedViewHeight + verticalSpotLightPadding));

            RelativeLayout topLeftView = mLayout.findViewById(R.id.trLeftView);
            topLeftView.setVisibility(View.VISIBLE);
            topLeftView.setLayoutParams(GuideViewsUtils
                    .getLayoutParamsForSize(isTVPlaceHolderNeeded
                                    ? 0
                                    : pos - spotLightView,
                            focusedViewHeight + verticalSpotLightPadding));

            // The menu text follows the new head step, since this path runs again after the queue
            // has advanced.
            GuideViewsUtils.updateMenuInstructions(mMenuGuideLayout, FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue));
            int instructionBoxPosition = FlowQueueUtils.getInstructionBoxPosition(mGuideMeFlowQueue);
            // The menu and Next button are moved only when the spotlight crosses between the upper
            // and lower part, so they get new params once per crossing rather than on every event.
            if (GuideViewsUtils.isFocusedAreaInTop(this, focusedViewHeight, focusedViewTopPosition) && !mIsFocusedAreaInTop) {
                mIsFocusedAreaInTop = true;
                GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, 0, true, instructionBoxPosition));
                if (mNextButtonLayout != null) {
                    GuideViewsUtils.reorderViewToFront(this, mNextButtonLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, mNextButtonLayout.getHeight(), mIsFocusedAreaInTop, -1));
                }
            } else if (!GuideViewsUtils.isFocusedAreaInTop(this, focusedViewHeight, focusedViewTopPosition) && mIsFocusedAreaInTop) {
                mIsFocusedAreaInTop = false;
                GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, 0, false, instructionBoxPosition));
                if (mNextButtonLayout != null) {
                    GuideViewsUtils.reorderViewToFront(this, mNextButtonLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, mNextButtonLayout.getHeight(), mIsFocusedAreaInTop, -1));
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (configureTransparentView) Exception: " + e));
        }
    }

    /**
     * Clears the queue and its timer but leaves the overlays alone; cleanUp removes those.
     */
    private void deleteSession() {
        if (mGuideMeFlowQueue != null) {
            mGuideMeFlowQueue.clear();
            mGuideMeFlowQueue = null;
        }
        guideTimer = closeSessionTimer(guideTimer);
    }

    private AccessibilityNodeInfo findAndGetSwitchNode(List<AccessibilityNodeInfo> rootInActiveWindow) {
        if (rootInActiveWindow == null) return null;
        for (AccessibilityNodeInfo nodeInfo : rootInActiveWindow) {
            if (nodeInfo != null && EntryType.Switch.name().equalsIgnoreCase(nodeInfo.getClass().getSimpleName())) {
                return nodeInfo;
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search returning the first node whose class name equals
     * android.widget.Switch, or null when none is found or the start node is null.
     */
    private AccessibilityNodeInfo findSwitchNodeRecursive(AccessibilityNodeInfo nodeInfo, int depth) {
        if (nodeInfo == null) {
            return null;
        }
        if (nodeInfo.getClassName() != null && nodeInfo.getClassName().equals(android.widget.Switch.class.getName())) {
            return nodeInfo;
        }
        for (int i = 0; i < nodeInfo.getChildCount(); i++) {
            AccessibilityNodeInfo child = nodeInfo.getChild(i);
            AccessibilityNodeInfo result = findSwitchNodeRecursive(child, depth + 1);
            if (result != null && result.getClassName() != null && result.getClassName().equals(android.widget.Switch.class.getName())) {
                return result;
            }
        }

        return null;
    }

    /**
     * Walks up to three ancestors like checkIfNodeIsTextAndSwitch and reads the first switch found
     * at each level. From API R it returns the state description or text when one equals "on" or
     * "off" ignoring case; before R it returns the switch text when non-null. Otherwise it moves
     * up a level, and returns null at the end.
     */
    private String getSwitchState(AccessibilityNodeInfo nodeInfo) {
        ArrayList<String> textAndStateArray = new ArrayList<>();
        AccessibilityNodeInfo parentNode = nodeInfo;
        for (int i = 0; i < 3; i++) {
            try {
                parentNode = parentNode.getParent();
                AccessibilityNodeInfo switchNode = findSwitchNodeRecursive(parentNode, 0);
                if (switchNode != null) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            textAndStateArray.add(switchNode.getStateDescription().toString());
                        } catch (Exception e) {
                            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (getSwitchState) failed to getStateDescription: " + e));
                        }

                        try {
                            textAndStateArray.add(switchNode.getText().toString());
                        } catch (Exception e) {
                            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (getSwitchState) failed to getText: " + e));
                        }
                        for (String text : textAndStateArray) {
                            if ((text != null && text.equalsIgnoreCase("on")) || text.equalsIgnoreCase("off")) {
                                return text;
                            }
                        }

                    } else {
                        if (switchNode.getText() != null) {
                            return switchNode.getText().toString();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (getSwitchState) Exception: " + e));
                break;
            }
        }
        return null;
    }

    /**
     * Runs only while the head step has a Next button. The step moves to performedSteps; if the
     * new head has none, the menu expands, the Next button is removed and full event handling
     * resumes. Then either the completion dialog is shown (head named "finishGuide" or queue
     * empty) or the new head is searched for and drawn right away.
     */
    private void handleNextButtonClick(Context context, Button nextButton, View v) {
        try {
            if (FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
                performedSteps.add(mGuideMeFlowQueue.poll());
                if (!FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
                    GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, true);
                    nextButton.setVisibility(View.GONE);
                    mNextButtonLayout = GuideViewsUtils.eliminateView(context, mNextButtonLayout);
                    mShouldStopListenToEvents = false;
                }
                if (FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue).equalsIgnoreCase("finishGuide") || mGuideMeFlowQueue.size() == 0) {
                    mFinishGuideLayout = initFinishGuideView(mSessionParams.getGuideCompletedDialogParams());
                } else {
                    isNodeExists(FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue), FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue));
                }
            }
            // A tap that arrives after the session ended only removes the tapped view.
            if (mGuideMeFlowQueue == null) {
                GuideViewsUtils.eliminateView(getApplicationContext(), v);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (handleNextButtonClick) Exception: " + e));
        }
    }

    /**
     * Returns true when the click was consumed. First the clicked name is taken from the event in
     * a way that depends on the step type; then a match advances the queue, and a miss, including
     * a step type that yields no name, shows the Oops dialog.
     */
    private boolean handleUserClickEvent(List<CharSequence> charSequenceList, CharSequence contentDescription, String packageName, Entry skippedEntry) {
        String name = null;
        boolean skipped = false;
        EntryType currentEntryType = FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue);
        // A click in any package outside the supported list, other than the service's own, ends
        // the guide at once.
        if (getPackageName().equalsIgnoreCase(packageName)) {
            return false;
        }
        if (!mSessionParams.getSupportedPackageNames().contains(packageName)) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (handleUserClickEvent) Detected click outside to settings app, Destroying session, " + packageName));
            closeCurrentGuide(false, false, false, IPC.FinishGuideReason.OtherAppInterrupt, IPC.FinishGuideViewType.None, null);
            return true;
        }
        // A click on a step skipped earlier is matched against that entry's name via the content
        // description.
        if (skippedEntry != null && (EntryType.SkippableSwitch.equals(skippedEntry.getType()) || EntryType.SkippableTextViewAndSwitch.equals(skippedEntry.getType())) && contentDescription != null) {
            name = contentDescription.toString();
            skipped = true;
        } else if ((EntryType.LGSkippableSwitch.equals(currentEntryType) || EntryType.SkippableSwitch.equals(currentEntryType) || EntryType.SkippableTextViewAndSwitch.equals(currentEntryType)) && charSequenceList != null && charSequenceList.size() > 0) {
            boolean found = false; // Initialize a flag
            for (CharSequence entry : charSequenceList) {
                if (entry.toString().equalsIgnoreCase("on") || entry.toString().equalsIgnoreCase("off")) {
                    found = true; // Set the flag to true if a match is found
                    break; // Exit the loop early since we found a match
                }
            }
            if (found) {
                name = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
            } else {
                // No "on" or "off" found, use the first entry from the charSequenceList
                name = charSequenceList.get(0).toString();
            }
        } else if ((EntryType.TextView.equals(currentEntryType) || EntryType.Button.equals(currentEntryType)) && charSequenceList != null && charSequenceList.size() > 0) {
            name = charSequenceList.get(0).toString();
        } else if ((EntryType.Switch.equals(currentEntryType) || EntryType.SeekBar.equals(currentEntryType)) && contentDescription != null) {
            name = contentDescription.toString();
        } else if (EntryType.ListView.equals(currentEntryType) || EntryType.FullScreen.equals(currentEntryType)) {
            name = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
        } else if (((EntryType.OrderedSwitch.equals(currentEntryType) || EntryType.TextViewAndSwitch.equals(currentEntryType) || EntryType.LGSwitch.equals(currentEntryType)) || (mIsMotorolaDevice && EntryType.Switch.equals(currentEntryType))) && charSequenceList != null && charSequenceList.size() > 0) {
            if (charSequenceList.get(0).toString().equalsIgnoreCase("on") || charSequenceList.get(0).toString().equalsIgnoreCase("off")) {
                name = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
            } else {
                name = charSequenceList.get(0).toString();
            }
        } else if (EntryType.ImageButton.equals(currentEntryType) && charSequenceList != null && charSequenceList.size() > 0) {
            name = charSequenceList.get(0).toString();
        }
        try {
            // A match on a normal step polls it into performedSteps. A match while handling a
            // skipped entry only clears mSkippedEntry, because that step already left the queue.
            if (name != null && ((FlowQueueUtils.isTextMatchesCurrentEntry(mGuideMeFlowQueue, name)) || (skipped && skippedEntry.getName().equalsIgnoreCase(name)))) {

                GuideViewsUtils.hideFocusedArea(mGuideLayout);
                if (!skipped) {
                    performedSteps.add(mGuideMeFlowQueue.poll());
                } else {
                    this.mSkippedEntry = null;
                }
            } else {
                // Wrong target: the Oops dialog is shown and the flag makes onAccessibilityEvent
                // ignore events until a button on it is chosen.
                mFinishGuideLayout = initFinishGuideView(mSessionParams.getOopsDialogParams());
                isMistakenlyClicked = true;
                return true;
            }
            // After a matched click, an empty queue or a head named "finishGuide" means the guide
            // is done, so the completion dialog replaces the spotlight flow.
            if (FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue).equalsIgnoreCase("finishGuide") || mGuideMeFlowQueue.size() == 0) {
                mFinishGuideLayout = initFinishGuideView(mSessionParams.getGuideCompletedDialogParams());
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (handleUserClickEvent) Exception : " + e));
        }
        return false;
    }

    private boolean hasActiveSession() {
        return mGuideMeFlowQueue != null && mGuideMeFlowQueue.size() > 0;
    }

    /**
     * Builds a full-screen, touchable dialog window from dialogParams and returns it for the
     * caller to store in mFinishGuideLayout; a dialog already on screen is removed first, so at
     * most one is shown. The layout is returned unattached when WindowManager is unavailable.
     */
    private FrameLayout initFinishGuideView(GuideDialogParams dialogParams) {

        if (mFinishGuideLayout != null && mFinishGuideLayout.isAttachedToWindow()) {
            mFinishGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mFinishGuideLayout);
        }
        // One-element holder so the click listeners below can write the chosen action.
        IPC.FinishGuideSelectedAction[] finishGuideSelectedAction = new IPC.FinishGuideSelectedAction[1];
        // Arms the step timer so the dialog closes the guide after the step timeout; a timeout of
        // -1 leaves the field null.
        guideTimer = startSessionTimer(guideTimer, mSessionParams.getStepTimeout()); // prevent the user for staying too long in this window
        FrameLayout mLayout = new FrameLayout(this);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;

        LayoutInflater.from(this).inflate(R.layout.ui_guide_finish_guide, mLayout);

        Drawable back = ContextCompat.getDrawable(this, R.drawable.ui_guide_background);
        if (back != null) {
            back = DrawableCompat.wrap(back);
            DrawableCompat.setTint(back, Color.parseColor(dialogParams.getBackgroundColor()));
        }

        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (mWindowManager != null) {
            Typeface mTypeFace = null;
            try {
                mTypeFace = Typeface.createFromAsset(getAssets(), mSessionParams.getFontPath());
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (initFinishGuideView) failed to get font " + e));
            }

            TextView headerText = mLayout.findViewById(R.id.tr_dialog_title_text);
            GuideViewsUtils.setViewParams(headerText, dialogParams.getHeaderText(), dialogParams.getHeaderTextSize(), dialogParams.getHeaderTextColor(), null, mTypeFace);

            TextView instuctionsText = mLayout.findViewById(R.id.tr_dialog_instuctions_Text);
            GuideViewsUtils.setViewParams(instuctionsText, dialogParams.getInstructionsText(), dialogParams.getInstructionsTextSize(), dialogParams.getInstructionsTextColor(), null, mTypeFace);

            Button button1 = mLayout.findViewById(R.id.tr_dialog_btn_1);
            GuideViewsUtils.setViewParams(button1, dialogParams.getButton1Text(), dialogParams.getButton1TextSize(), dialogParams.getButton1TextColor(), dialogParams.getButton1BackgroundColor(), mTypeFace);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Button meaning depends on which dialog this is, matched by the ordinal of
                    // FinishGuideViewType: on GuideCompleted button 1 returns to the app and
                    // button 2 exits in place; on Oops button 1 restarts and button 2 returns to
                    // the app. Any other id ignores the tap.
                    if (dialogParams.getId() == IPC.FinishGuideViewType.GuideCompleted.ordinal()) {
                        finishGuideSelectedAction[0] = IPC.FinishGuideSelectedAction.ReturnToApp;
                    } else if (dialogParams.getId() == IPC.FinishGuideViewType.Oops.ordinal()) {
                        finishGuideSelectedAction[0] = IPC.FinishGuideSelectedAction.RestartGuide;
                    } else {
                        return;
                    }
                    performButtonClickAction(finishGuideSelectedAction[0], IPC.FinishGuideViewType.values()[dialogParams.getId()]);
                }
            });
            Button button2 = mLayout.findViewById(R.id.tr_dialog_btn_2);
            GuideViewsUtils.setViewParams(button2, dialogParams.getButton2Text(), dialogParams.getButton2TextSize(), dialogParams.getButton2TextColor(), dialogParams.getButton2BackgroundColor(), mTypeFace);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogParams.getId() == IPC.FinishGuideViewType.GuideCompleted.ordinal()) {
                        finishGuideSelectedAction[0] = IPC.FinishGuideSelectedAction.ExitHere;
                    } else if (dialogParams.getId() == IPC.FinishGuideViewType.Oops.ordinal()) {
                        finishGuideSelectedAction[0] = IPC.FinishGuideSelectedAction.ReturnToApp;
                    } else {
                        return;
                    }
                    performButtonClickAction(finishGuideSelectedAction[0], IPC.FinishGuideViewType.values()[dialogParams.getId()]);
                }
            });

            mWindowManager.addView(mLayout, params);
            // The menu and Next button are handed to reorderViewToFront with fresh floating params
            // after the dialog is added; the menu only when the session asks for it.
            if (mSessionParams.shouldShowInstructionsBoxOnGuideDone()) {
                int instructionBoxPosition = FlowQueueUtils.getInstructionBoxPosition(mGuideMeFlowQueue);
                GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout,
                        GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop, instructionBoxPosition));
            }
            if (mNextButtonLayout != null) {
                GuideViewsUtils.reorderViewToFront(this, mNextButtonLayout,
                        GuideViewsUtils.getFloatingViewLayoutParams(this, mNextButtonLayout.getHeight(), mIsFocusedAreaInTop, -1));
            }

        }
        return mLayout;
    }

    /**
     * Builds and adds the spotlight overlay for a node's screen bounds with a fixed 30 px margin
     * around the node. NOT_TOUCHABLE and NOT_FOCUSABLE let touches and focus pass through to the
     * app underneath, so the user taps the real control inside the cut-out.
     */
    private FrameLayout initTransparentView(Rect boundsRect, boolean isTVPlaceHolderNeeded) {
        int screenWidth = GuideViewsUtils.getScreenWidth(this);
        FrameLayout mLayout = new FrameLayout(this);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;

        LayoutInflater.from(this).inflate(R.layout.ui_guide_transparent_view, mLayout);

        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (mWindowManager != null) {
            int pos = boundsRect.top;
            int height = boundsRect.height();
            int width = boundsRect.width();
            int spotLightView = 30;
            int paddingLeft = boundsRect.left;

            RelativeLayout topView = mLayout.findViewById(R.id.tr_topView);
            // For example, top 600 and cutout 80 give a 510 px top strip. The middle view is the
            // node plus 30 px. With left 100 and width 400 on a 1080 px screen, the views are left
            // 85, middle 430 and right 565.
            topView.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(RelativeLayout.LayoutParams.MATCH_PARENT, pos - mDisplayCutoutHeight - 10));

            RelativeLayout topMiddleView = mLayout.findViewById(R.id.strTopMiddleView);
            topMiddleView.setVisibility(View.VISIBLE);
            topMiddleView.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize((isTVPlaceHolderNeeded) ? RelativeLayout.LayoutParams.MATCH_PARENT : width + spotLightView, height + spotLightView));

            RelativeLayout topRightView = mLayout.findViewById(R.id.trRightView);
            topRightView.setVisibility(View.VISIBLE);
            topRightView.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize((isTVPlaceHolderNeeded) ? 0 : screenWidth - (width + spotLightView) - (paddingLeft - spotLightView / 2), height + spotLightView));

            RelativeLayout topLeftView = mLayout.findViewById(R.id.trLeftView);
            topLeftView.setVisibility(View.VISIBLE);
            topLeftView.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize((isTVPlaceHolderNeeded) ? 0 : paddingLeft - spotLightView / 2, height + spotLightView));

            try {
                ImageView focusedArea = mLayout.findViewById(R.id.trCenterView);
                Drawable background = focusedArea.getBackground();
                // The highlighted frame takes the session's border color; a parse failure only
                // leaves the default color.
                background.setTint(Color.parseColor(mSessionParams.getFocusedAreaBorderColor()));
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (initTransparentView) failed to set focusedArea color " + e));
            }

            // Computed before the window is added, so the menu created right after in isNodeExists
            // uses the matching placement.
            mIsFocusedAreaInTop = GuideViewsUtils.isFocusedAreaInTop(this, height, pos);
            mWindowManager.addView(mLayout, params);
            // With no cutout known, the height is measured once after the first layout: a 2400 px
            // screen and a 2320 px overlay give 80, and the top strip is redone with it. The
            // listener removes itself, so it runs once.
            if (mDisplayCutoutHeight == 0) {
                ViewTreeObserver observer = mLayout.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mDisplayCutoutHeight = GuideViewsUtils.getScreenHeight(InternalAccessibilityService.this) - mLayout.getHeight();
                            topView.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(RelativeLayout.LayoutParams.MATCH_PARENT, pos - mDisplayCutoutHeight - 10));
                        }
                    });
                }
            }
        }
        return mLayout;
    }

    /**
     * Searches the active window for the head step's node by its name and, on a match, draws or
     * moves the overlays and returns true. Each step type has its own way of picking the node, its
     * text and its bounds. Skippable steps whose switch already shows a skippable state are
     * removed from the queue into mSkippedEntry with a false result. NoSuchMethodException from
     * the reflective lookup goes to the caller.
     */
    private boolean isNodeExists(String name, EntryType entryType) throws NoSuchMethodException {
        if (name == null) {
            return false;
        }
        AccessibilityNodeInfo rootNodeInfo = getRootInActiveWindow();
        if (rootNodeInfo == null) {
            return false;
        }
        boolean isButton = false;
        boolean isSwitchFound = false;
        boolean isTextAndSwitch = false;
        boolean isFullScreen = false;
        boolean isListView = false;
        boolean isSwitchTextMatches = false;
        // Candidate nodes whose text or content description contains the name; the loop below runs
        // only when this, or the id lookup that may replace it, returns at least one node, and
        // that includes the FullScreen step.
        List<AccessibilityNodeInfo> nodes = rootNodeInfo.findAccessibilityNodeInfosByText(name);
        if (!isNodeListContainSwitch(nodes)) {
            //Motorola: fall back to looking the switches up by view id
            if (mIsMotorolaDevice && EntryType.Switch.equals(entryType)) {
                nodes = rootNodeInfo.findAccessibilityNodeInfosByViewId("com.android.settings:id/switchWidget");
                nodes.addAll(rootNodeInfo.findAccessibilityNodeInfosByViewId("android:id/switch_widget"));
            }
        }
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            // Re-read for every candidate, because most branches below pre-increment it to take
            // the bounds from one more ancestor than the step asks for.
            int parentLevels = FlowQueueUtils.getNumOfParents(mGuideMeFlowQueue);
            AccessibilityNodeInfo accessibilityNodeInfo = nodes.get(i);
            Rect nodeBoundsInScreen = new Rect();
            String nodeText = null;
            if (EntryType.TextView.equals(entryType) && accessibilityNodeInfo.getText() != null) {
                nodeText = accessibilityNodeInfo.getText().toString();
                nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, ++parentLevels);

            } else if (EntryType.Switch.equals(entryType) && accessibilityNodeInfo.getContentDescription() != null) {
                nodeText = accessibilityNodeInfo.getContentDescription().toString();
                nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, ++parentLevels);

            } else if (EntryType.Switch.equals(entryType) && mIsMotorolaDevice) {
                nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, ++parentLevels);
                isSwitchFound = true;
                nodeText = "";
            } else if (EntryType.Button.equals(entryType) && accessibilityNodeInfo.getText() != null) {
                nodeText = accessibilityNodeInfo.getText().toString();
                nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, parentLevels);
                isButton = true;
            } else if (EntryType.ListView.equals(entryType) && accessibilityNodeInfo.getText() != null) {
                nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, ++parentLevels);
                // A list highlight runs from 20 px above the item down to 95% of the screen
                // height: on a 2000 px screen, bottom 1900.
                nodeBoundsInScreen.bottom = (int) (GuideViewsUtils.getScreenHeight(this) * 0.95);
                nodeBoundsInScreen.top -= 20;
                nodeText = accessibilityNodeInfo.getText().toString();
                isListView = true;
            } else if (EntryType.TextViewAndSwitch.equals(entryType) && accessibilityNodeInfo.getText() != null
                    && checkIfNodeIsTextAndSwitch(accessibilityNodeInfo)) {
                nodeText = accessibilityNodeInfo.getText().toString();
                isSwitchTextMatches = !nodeText.isEmpty() && (nodeText.equalsIgnoreCase("on") || nodeText.equalsIgnoreCase("off"));
                nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, ++parentLevels);
                isTextAndSwitch = true;

            } else if (EntryType.SkippableSwitch.equals(entryType)) {
                // A step is skipped only if its state text matches a skippable text and it has not
                // yet been marked FOUND, so a switch the user just toggled while the step was
                // shown does not skip it.
                if (FlowQueueUtils.isSkippableStep(mGuideMeFlowQueue)) {
                    ArrayList<String> skippableTexts = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
                    if (skippableTexts == null) {
                        Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] SkippableSwitch found, but not provided any skippableText"));
                        return false;
                    }
                    Object stateDescObject = null;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Class<?> nodeClass = accessibilityNodeInfo.getClass();
                        // Read through reflection only on API R and later; if the method is
                        // missing, the exception leaves this method.
                        Method getStateDescriptionMethod = nodeClass.getDeclaredMethod("getStateDescription");
                        try {
                            stateDescObject = getStateDescriptionMethod.invoke(accessibilityNodeInfo);
                        } catch (Exception e) {
                            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (isNodeExists) failed to invoke getStateDescription(): " + e));
                        }
                    }
                    String finalNodeText = null;
                    if (accessibilityNodeInfo.getText() != null) {
                        finalNodeText = accessibilityNodeInfo.getText().toString();
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        finalNodeText = stateDescObject != null ? stateDescObject.toString() : null;
                    }

                    for (String skippableText : skippableTexts) {
                        if (skippableText.equalsIgnoreCase(finalNodeText) && !Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue))) {

                            mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
                            return false;
                        }
                    }
                    if (accessibilityNodeInfo.getContentDescription() != null) {
                        nodeText = accessibilityNodeInfo.getContentDescription().toString();
                        nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, parentLevels);
                    }
                }
            } else if (EntryType.SkippableTextViewAndSwitch.equals(entryType)) {
                if (FlowQueueUtils.isSkippableStep(mGuideMeFlowQueue)) {
                    ArrayList<String> skippableTexts = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
                    if (skippableTexts == null) {
                        Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] SkippableTextViewAndSwitch found, but not provided any skippableText"));
                        return false;
                    }
                    String switchState = getSwitchState(accessibilityNodeInfo);
                    if (switchState != null) {
                        for (String skippableText : skippableTexts) {
                            if (skippableText.equalsIgnoreCase(switchState) && !Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue))) {

                                mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
                                return false;
                            }

                        }
                    }
                    if (accessibilityNodeInfo.getContentDescription() != null) {
                        nodeText = accessibilityNodeInfo.getContentDescription().toString();
                        nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, parentLevels);
                    } else if (accessibilityNodeInfo.getText() != null) {
                        nodeText = accessibilityNodeInfo.getText().toString();
                        nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, parentLevels);
                    }
                }
            } else if (EntryType.LGSwitch.equals(entryType) || EntryType.LGSkippableSwitch.equals(entryType)) {
                try {
                    // Switch rows are found by the settings "contents" id; each row whose parent
                    // contains the name supplies its switch. The loop goes on over every row, so
                    // the last matching row decides the bounds.
                    List<AccessibilityNodeInfo> nodesList = rootNodeInfo.findAccessibilityNodeInfosByViewId("com.android.settings:id/contents");
                    if (nodesList.size() > 0) {
                        for (AccessibilityNodeInfo node : nodesList) {
                            List<AccessibilityNodeInfo> containsList = node.getParent().findAccessibilityNodeInfosByText(name);
                            if (containsList.size() > 0) {
                                accessibilityNodeInfo = findSwitchNodeRecursive(node.getParent(), 0);
                                if (accessibilityNodeInfo != null) {
                                    isSwitchFound = true;
                                    nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, parentLevels + 1);

                                    if (EntryType.LGSkippableSwitch.equals(entryType)) {
                                        boolean found = false; // Initialize a flag
                                        ArrayList<String> skippableTexts = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
                                        if (skippableTexts == null) {
                                            Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] LGSkippableStep found, but not provided any skippableText"));
                                            return false;
                                        }
                                        for (String skippableText : skippableTexts) {
                                            if (accessibilityNodeInfo.getText() != null && skippableText.equalsIgnoreCase(accessibilityNodeInfo.getText().toString()) && !Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue))) {
                                                found = true; // Set the flag to true if a match is found
                                                break; // Exit the loop early since we found a match
                                            }

                                        }
                                        if (!found) {
                                            if (accessibilityNodeInfo.getText() != null) {
                                                nodeText = accessibilityNodeInfo.getText().toString();
                                            }
                                        } else {
                                            mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
                                            return false;
                                        }
                                    }
                                    isSwitchFound = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (isNodeExists) Exception: " + e));
                }
            } else if (EntryType.SeekBar.equals(entryType) && isSeekBarNode(accessibilityNodeInfo) && accessibilityNodeInfo.getContentDescription() != null) {
                nodeText = accessibilityNodeInfo.getContentDescription().toString();
                nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, ++parentLevels);
            } else if (EntryType.ImageButton.equals(entryType) && accessibilityNodeInfo.getContentDescription() != null) {
                // Bounds are moved up by the cutout when the top is positive: top 200 and cutout
                // 80 give 120. The flag set here stays on for later steps until a portrait
                // configuration change.
                ignoreDisplayCutoutSubtraction = true;
                nodeText = accessibilityNodeInfo.getContentDescription().toString();
                nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, parentLevels);
                int top = nodeBoundsInScreen.top;
                if (top > 0) {
                    nodeBoundsInScreen.bottom -= mDisplayCutoutHeight;
                    nodeBoundsInScreen.top = (top - mDisplayCutoutHeight);
                }
            } else if (EntryType.FullScreen.equals(entryType)) {
                ignoreDisplayCutoutSubtraction = true;
                // The whole window is highlighted, less the navigation bar and 20 px at the
                // bottom; nodeText is null because isFullScreen alone decides the match.
                rootNodeInfo.getBoundsInScreen(nodeBoundsInScreen);
                int navigationBarSize = GuideViewsUtils.getNavigationBarSize(this).y;
                nodeBoundsInScreen.bottom = nodeBoundsInScreen.bottom - navigationBarSize - 20;
                nodeText = null;
                isTextAndSwitch = true;
                isFullScreen = true;
            } else if (EntryType.OrderedSwitch.equals(entryType) && FlowQueueUtils.isOrderedSwitch(mGuideMeFlowQueue)) {
                try {
                    // Picks the switch at the step's order number among all switch widgets in the
                    // window; a number past the end only logs.
                    List<AccessibilityNodeInfo> nodesList = rootNodeInfo.findAccessibilityNodeInfosByViewId("android:id/switch_widget");
                    int entryOrderIndex = FlowQueueUtils.getEntryOrderNumber(mGuideMeFlowQueue);
                    if (nodesList.size() > entryOrderIndex) {
                        accessibilityNodeInfo = nodesList.get(entryOrderIndex);
                        nodeBoundsInScreen = GuideViewsUtils.getBoundsOfNode(accessibilityNodeInfo, ++parentLevels);
                        if (FlowQueueUtils.isSkippableStep(mGuideMeFlowQueue)) {
                            boolean found = false; // Initialize a flag
                            ArrayList<String> skippableTexts = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
                            if (skippableTexts == null) {
                                Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] Skippable OrderedSwitch, but not provided any skippableText"));
                                return false;
                            }
                            for (String skippableText : skippableTexts) {
                                if (accessibilityNodeInfo.getText() != null && skippableText.equalsIgnoreCase(accessibilityNodeInfo.getText().toString()) && !Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue))) {
                                    found = true; // Set the flag to true if a match is found
                                    break; // Exit the loop early since we found a match
                                }

                            }
                            if (!found) {
                                if (accessibilityNodeInfo.getText() != null) {
                                    nodeText = accessibilityNodeInfo.getText().toString();
                                }
                            } else {
                                mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
                                return false;
                            }
                        }
                        isSwitchFound = true;
                    } else {
                        Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (isNodeExists) the index of switch doesn't exists"));
                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[InternalAccessibilityService] (isNodeExists) OrderedSwitch Exception: " + e));
                }
            }
            // Either the text matches the step or one of the type flags vouches for the node.
            if (((FlowQueueUtils.isTextMatchesCurrentEntry(mGuideMeFlowQueue, nodeText)) || isSwitchTextMatches || isSwitchFound || isFullScreen)) {
                int instructionBoxPosition = FlowQueueUtils.getInstructionBoxPosition(mGuideMeFlowQueue);
                GuideViewsUtils.updateMenuPosition(this, mMenuGuideLayout, instructionBoxPosition, mIsFocusedAreaInTop);

                // A Next-button step is set up only once: the Next button is added, the spotlight
                // removed, the menu collapsed, and event handling goes into Next-button mode until
                // the button is used.
                if (FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
                    if (mNextButtonLayout == null && !FlowQueueUtils.isNextButtonPerformed(mGuideMeFlowQueue)) {
                        FlowQueueUtils.setIsNextButtonPerformed(mGuideMeFlowQueue, true);
                        mShouldStopListenToEvents = true;
                        GuideViewsUtils.updateMenuInstructions(mMenuGuideLayout, FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue));
                        mNextButtonLayout = addNextButtonView(this);
                        mGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mGuideLayout);
                        GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, false);
                    }
                } else {

                    // Candidates taller than 500 px are passed over, except for list and
                    // full-screen steps, so the search goes on to the next match.
                    if (nodeBoundsInScreen.height() > 500 && !isListView && !isFullScreen) {
                        continue;
                    }
                    // A short node lying below the screen is scrolled into view when
                    // bringNodeToScreen fails.
                    if (nodeBoundsInScreen.height() < 75 && nodeBoundsInScreen.top + 10 > GuideViewsUtils.getScreenHeight(this) && !GuideViewsUtils.bringNodeToScreen(accessibilityNodeInfo)) {
                        scrollView(accessibilityNodeInfo);
                    }

                    boolean isTVPlaceHolderNeeded = FlowQueueUtils.shouldForceMaxWidth(mGuideMeFlowQueue) || GuideViewsUtils.isWidthMatchParentRequired(GuideViewsUtils.isViewHoldsSwitch(getRootInActiveWindow(), name), isButton, isSwitchFound, isTextAndSwitch, nodeBoundsInScreen.width(), GuideViewsUtils.getScreenWidth(getApplicationContext()));

                    // The first match in a session creates the spotlight and, if needed, the menu;
                    // later matches only re-lay out the existing spotlight.
                    if (mGuideLayout == null) {
                        mGuideMeFlowQueue.element().setState(Entry.EntryState.FOUND);
                        mGuideLayout = initTransparentView(nodeBoundsInScreen, isTVPlaceHolderNeeded);
                        if (mMenuGuideLayout == null) {
                            mMenuGuideLayout = addGuideMeMenu(this, mSessionParams.getGuideMenuParams());
                        } else {
                            GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout, GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop, instructionBoxPosition));
                        }

                        GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, false);
                    } else {
                        configureTransparentView(mGuideLayout, nodeBoundsInScreen, isTVPlaceHolderNeeded, entryType, ignoreDisplayCutoutSubtraction);
                    }

                }
                return true;
            }
        }

        return false;
    }

    /**
     * Compares each node object's Java class simple name with the name of EntryType.Switch,
     * ignoring case; null nodes and a null list count as no switch.
     */
    private boolean isNodeListContainSwitch(List<AccessibilityNodeInfo> nodes) {
        if (nodes == null) return false;
        for (AccessibilityNodeInfo nodeInfo : nodes) {
            if (nodeInfo != null && EntryType.Switch.name().equalsIgnoreCase(nodeInfo.getClass().getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any class name containing "SeekBar" matches, so subclasses with a prefix in their name count
     * as well.
     */
    private boolean isSeekBarNode(AccessibilityNodeInfo accessibilityNodeInfo) {
        if (accessibilityNodeInfo == null) return false;
        return accessibilityNodeInfo.getClassName() != null && accessibilityNodeInfo.getClassName().toString().contains(EntryType.SeekBar.name());
    }

    /**
     * True only when the package is neither in the supported list nor this app's own, so overlay
     * events from the service never end the guide.
     */
    private boolean isUserOutsideOfGuide(String packageName) {
        return !mSessionParams.getSupportedPackageNames().contains(packageName) && !getPackageName().equalsIgnoreCase(packageName);
    }

    /**
     * Compares the event's class name with the host activity's class name, ignoring case; an event
     * without a class name gives false.
     */
    private boolean isUserReturnedToApp(AccessibilityEvent event) {
        String mActivityName = event.getClassName() != null ? event.getClassName().toString() : null;
        return FrameworkHostService.currentActivity.getClass().getName().equalsIgnoreCase(mActivityName);
    }

    private static void logViewHierarchy(AccessibilityNodeInfo nodeInfo, int depth) {
        if (nodeInfo == null) {
            return;
        }

        StringBuilder indentation = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indentation.append("--");
        }

        String nodeInfoText = Objects.toString(nodeInfo.getText());
        String nodeInfoContentDesc = Objects.toString(nodeInfo.getContentDescription());
        String viewClassName = Objects.toString(nodeInfo.getClassName());

        for (int i = 0; i < nodeInfo.getChildCount(); i++) {
            AccessibilityNodeInfo child = nodeInfo.getChild(i);
            logViewHierarchy(child, depth + 1); // Recursive call to explore child nodes
        }
    }

    private void performButtonClickAction(IPC.FinishGuideSelectedAction finishGuideSelectedAction, IPC.FinishGuideViewType finishGuideViewType) {
        switch (finishGuideSelectedAction) {
            case ReturnToApp:
                // The result and reason follow the mistaken-click flag: false and
                // MistakenlyClicked after an Oops, true and GuideCompleted after a completed
                // guide.
                closeCurrentGuide(!isMistakenlyClicked, false, isMistakenlyClicked, isMistakenlyClicked ? IPC.FinishGuideReason.MistakenlyClicked : IPC.FinishGuideReason.GuideCompleted, finishGuideViewType, IPC.FinishGuideSelectedAction.ReturnToApp);
                break;
            case RestartGuide:
                // The guide is closed first, and only then is the callback asked to restart, so
                // the restart sends a new start broadcast into a service with no session.
                closeCurrentGuide(false, false, true, IPC.FinishGuideReason.MistakenlyClicked, finishGuideViewType, IPC.FinishGuideSelectedAction.RestartGuide);
                if (mGuideMeCallback != null) {
                    mGuideMeCallback.restartCurrentGuide();
                }

                break;
            case ExitHere:
                // Reports success and removes everything, but unlike closeCurrentGuide it does not
                // bring the host activity forward, so the user stays in the current app.
                if (mGuideMeCallback != null) {
                    mGuideMeCallback.onGuideFinished(true, performedSteps, IPC.FinishGuideReason.GuideCompleted, finishGuideViewType, IPC.FinishGuideSelectedAction.ExitHere);
                }
                cleanUp();
                break;
        }
    }

    private int screenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            return screenSize.y;
        }
        return -1;
    }

    /**
     * Depth-first search that scrolls the first scrollable node forward and stops there. A
     * scrollable node whose scroll fails returns false without trying its children.
     */
    private boolean scrollView(AccessibilityNodeInfo parentNode) {
        if (parentNode == null) return false;
        if (parentNode.isScrollable()) {
            return parentNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        } else {
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                if (scrollView(parentNode.getChild(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null without scheduling when timeoutMs is -1. Otherwise the given executor is shut
     * down and a new one fires once after timeoutMs. The timeout is posted to the main looper so
     * the guide closes on the thread that owns the views, and only if this executor is still the
     * current one.
     */
    private ScheduledExecutorService startSessionTimer(ScheduledExecutorService guideTimer, int timeoutMs) {
        if (timeoutMs == -1) {
            return null;
        }
        if (guideTimer != null) {
            guideTimer.shutdownNow();
        }
        guideTimer = Executors.newSingleThreadScheduledExecutor();
        final ScheduledExecutorService scheduledTimer = guideTimer;
        guideTimer.schedule(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // close the guide once the step timed out, unless this timer was replaced or closed
                        if (InternalAccessibilityService.this.guideTimer == scheduledTimer) {
                            closeCurrentGuide(false, true, false, IPC.FinishGuideReason.Timeout, IPC.FinishGuideViewType.None, null);
                        }
                    }
                });
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        return guideTimer;
    }

    private void startListenToEvents() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // setServiceInfo replaces the whole configuration. View-id reporting is needed for the
        // findAccessibilityNodeInfosByViewId lookups, and including unimportant views exposes more
        // nodes to the text searches.
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED | AccessibilityEvent.TYPE_VIEW_SELECTED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        // Devices below a fixed total-RAM threshold batch events at 100 ms; all others get them
        // without delay.
        info.notificationTimeout = getDeviceTotalRAM() < 3.67001600e9f ? 100 : 0;
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        setServiceInfo(info);
    }

    private void stopListenToEvents() {
        // No event types are requested, so no events arrive between sessions until
        // startListenToEvents runs again.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.feedbackType = 0;
        info.eventTypes = 0;
        info.flags = 0;
        info.notificationTimeout = 0;
        setServiceInfo(info);
    }

    //API to get the total ram of the device.
    public long getDeviceTotalRAM() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Total device memory in bytes as reported by ActivityManager.
        return mi.totalMem;
    }

    public static void initOnGuideFinishCallback(GuideMeCallback callback) {
        // Replaces any earlier callback; every later guide result goes to this one.
        mGuideMeCallback = callback;
    }

    /**
     * onGuideFinished gets the service's own performedSteps list, not a copy; restartCurrentGuide
     * is called right after an Oops restart has closed the guide.
     */
    public abstract static class GuideMeCallback {
        public abstract void onGuideFinished(boolean isSuccess, ArrayList<Entry> performedSteps, IPC.FinishGuideReason finishGuideReason, IPC.FinishGuideViewType finishGuideViewType, IPC.FinishGuideSelectedAction finishGuideSelectedAction);

        public abstract void restartCurrentGuide();
    }
}

/*
 * Runs an interactive check of a device's physical buttons. A configured sequence of button codes
 * is shown one illustration at a time, and each real press, on-screen Fail choice or "no button"
 * choice advances through it. internalOnTestStart reads the JSON parameters, sizes the parallel
 * per-position arrays, registers a screen-off receiver for the power button and schedules a
 * timeout, and then updateInstruction drives the display. Presses arrive through onKeyDown, the
 * predictive back callback, the screen-off receiver and onUserLeaveHint (Home and Recent Apps),
 * and all of them share numOfCurrentButton and the keyPressed, missedKeys and failedKeys arrays.
 * internalTestDone reports a result once, whether the timer or finishTest reaches it first, and
 * then cleans up and closes the activity.
 */
package com.dortatix.diagnostics.KeyPadTests;

import compat.ActivityOptionsHelper;

import logging.MessageFormatter;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.diagnostics.libraries.ui.navigation.predictiveback.PredictiveBackHelper;
import com.dortatix.diagnostics.libraries.ui.navigation.predictiveback.PredictiveBackManager;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import svg.SvgResource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;



import org.json.JSONObject;

public class KeypadPhysicalButtonsTest extends TestLibraryActivity implements DiagnosticsInterface {

    private Context ctx;

    private boolean m_testParam2; //testParam02 - if true finish the test on the first failed button

    private boolean m_bPowerIsPressed; //to know when Power button has been pressed - screen will be OFF when this key down

    private PowerManager.WakeLock m_wakelock; //we must use WakeLock to keep screen on during this test

    private String[] keysArray;//to keep all keys names

    /**
     * Each entry is a button code from 0 to 8 as drawn by updateInstruction (0 Back, 1 Volume Up,
     * 2 Volume Down, 3 Camera, 4 Menu, 5 Search, 6 Recent Apps, 7 Home, 8 Power), and position i
     * pairs with label keysArray[i].
     */
    private int[] buttonsOrder; //to keep the order of the keys

    /**
     * Index of the step being asked for into buttonsOrder and the per-position arrays; it can move
     * past the last position, which is how the finish checks detect the end.
     */
    private int numOfCurrentButton = 0; //to know which button we are now on it

    /**
     * Static, so it is shared by every instance of this activity; it is created in
     * internalOnTestStart to hold the timeout task and shut down in cleanup, which also cancels
     * that task.
     */
    private static ScheduledExecutorService timer;
    private boolean[] missedKeys;     /* Boolean to keep the buttons that pressed and missed*/
    private boolean[] keyPressed;     /* Boolean to keep the buttons that pressed and does not missed*/
    private boolean[] failedKeys;     /* Boolean to keep the button that failed for the error*/
    /**
     * Set to true by the Fail choice, DPAD_LEFT and terminateUpdate, and by finishTest when any
     * position is in failedKeys; nothing resets it, so once set the outcome is a failure.
     */
    private boolean testfaile = false;
    /**
     * Guards internalTestDone so that only the first caller, on the UI thread or the timer thread,
     * reports a result.
     */
    private boolean terminated = false;
    private TextView update;
    /**
     * True for positions whose button the device reports it lacks (camera or search, see
     * checkTheNoButtons); such positions are skipped, left out of the progress count and not
     * listed as not pressed.
     */
    private boolean[] missedKeys_auto;
    /**
     * Keys read from the start message; the labels value and the order value are comma lists that
     * must line up position by position.
     */
    private static final String JSON_TestParamKeysLabels = "testParam01";
    private static final String JSON_testParam02 = "testParam02";
    private static final String JSON_TestParamNoButton = "testParam04";
    private static final String JSON_TestParamFail = "testParam05";
    private static final String JSON_TestParamNoPressedButton = "testParam06";
    private static final String JSON_TestParamKeysOrder = "testParam07";
    private static final String JSON_TestTitle = "testTitle";
    private static final String JSON_TestInstructions = "testInstructions";
    private static final String JSON_TestTimeouts = "timeout";
    /**
     * The default labels pair position by position with DEFAULT_TestParamKeysOrder: position 0 is
     * "Home Key" with code 7, position 1 is "Camera Key" with code 3, and so on.
     */
    private static final String DEFAULT_TestParamKeysLabels = "Home Key, Camera Key, Back Key, Recent App Key, Menu Key, Power Button, Search Key, Volume Up, Volume Down";
    private static final String DEFAULT_TestParamNoButton = "Select from the below if pressing the button does not work";
    private static final String DEFAULT_TestParamFail = "Fail";
    private static final String DEFAULT_TestParamNoPressedButton = "No button";
    private static final String DEFAULT_TestParamKeysOrder = "7,3,0,6,4,8,5,1,2";
    private static final String DEFAULT_JSON_TestParam02 = "True";
    /**
     * Seconds before testTimerRunnable reports a timeout failure.
     */
    private static final String DEFAULT_JSON_TestTimeouts = "120";
    private static final String DEFAULT_JSON_TestTitle = "Physical Buttons Test";
    private static final String DEFAULT_JSON_TestInstructions = "Press the device physical button below.\nNote: at any time you can press any physical button to recognize it automatically.";


    /**
     * Number of positions, taken from the label count; every per-position array has this length,
     * and buttonsOrder must be at least as long.
     */
    private int NUMBER_OF_MAX_PRESSED_BUTTONS;
    /**
     * Positions the user is expected to handle: the position count less the auto-missed ones. With
     * the nine defaults on a device without camera and search keys this is 9 - 2 = 7, the
     * denominator that updateUI shows.
     */
    private int remainButtons;     //The total buttons that the tablet have

    /**
     * Second illustration, swapped for each step by changeButtonSVG and sized in
     * onWindowFocusChanged.
     */
    private ImageView deviceImage;

    /**
     * Last recognition toast, kept so that checkedButton can cancel it before showing the next one
     * instead of letting toasts queue.
     */
    private Toast toast;

    private PredictiveBackManager mBackManager = null;

    /**
     * Scheduled on timer for the configured timeout; when it fires, the test ends as failed with
     * the timeout reason, whatever has been pressed. It runs on the executor's thread, and
     * internalTestDone is synchronized for that reason.
     */
    private final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            internalTestDone(false, true);
        }
    };
    private TextView buttomIns;
    private Button fail;
    private Button skip;
    /**
     * Set by testResult once the index has passed the end, so later clicks on Fail or No button do
     * nothing.
     */
    private boolean isTestFinish = false;
    private boolean bTestFinished;

    /**
     * Fills the base class title and instructions from string resources; internalOnTestStart calls
     * this first and then overrides them from JSON.
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.keypad_physical_test_header);
        m_testInsturcionsStr = getString(R.string.keypad_physical_test_instructions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keypad_physical_button_test);

        m_bBlockOnPauseBackKeyPressed = true;

        // Kept so that the receiver and the toasts use this activity as context.
        ctx = this;

        // Setup predictive back handling.
        mBackManager = new PredictiveBackManager();
        // The predictive back callback goes to handleBackPressed, so a back gesture is counted
        // like a Back key press.
        mBackManager.setup(this, new PredictiveBackHelper.CustomBackHandler() {
            @Override
            public void onCustomBackPressed() {
                handleBackPressed();
            }
        });

        // A missing or unreadable header icon is only logged, and the rest of onCreate continues.
        try {
            ImageView imgView = (ImageView) findViewById(R.id.displayIconPhysicalButtonKeypad);
            SvgResource resource = m_ResourceLoader.GetSVGResourceFromDevice("iconkeypad.svg");
            Drawable drawable = resource.toDrawable();
            imgView.setImageDrawable(drawable);
            imgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[KeypadPhysicalButtonsTest] (OnCreate) layout Exception: ", e)));
        }

        buttomIns = findViewById(R.id.ask_the_user);
        update = findViewById(R.id.update);
        fail = findViewById(R.id.fail_button);
        skip = findViewById(R.id.no_button);
        deviceImage = findViewById(R.id.displayIconPhysicalButtonKeypad2);
        // Created on the UI thread, so a message sent from another thread runs updateInstruction
        // on the UI thread; terminateUpdate relies on this.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateInstruction();
            }
        };
        // Called after all views are found; internalOnTestStart uses buttomIns, fail, skip and the
        // header views.
        mDiagnosticsProxy.ready();
    }

    @Override
    public void onDestroy() {
        if (mBackManager != null) {
            mBackManager.cleanup(this);
        }
        super.onDestroy();
    }

    /**
     * Follows the Back key rule in onKeyDown. When Back is the current step and not yet credited,
     * it is credited and the sequence advances; when another button is current, later Back
     * positions are credited by checkedButton. It does nothing before the test starts, while
     * buttonsOrder is still null.
     */
    private void handleBackPressed() {
        if (buttonsOrder == null) {
            return;
        }
        if (buttonsOrder[numOfCurrentButton] == 0) {
            if (!keyPressed[numOfCurrentButton]) {
                keyPressed[numOfCurrentButton] = true;
                numOfCurrentButton++;
                if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    finishTest();
                }
                updateInstruction();
            }
        } else {
            checkedButton(0);
        }
    }

    /**
     * Loads the named SVG from device resources into the second illustration; on failure it logs
     * the error and leaves the previous image in place.
     */
    private void changeButtonSVG(String svg) {
        try {
            SvgResource resource = m_ResourceLoader.GetSVGResourceFromDevice(svg);
            Drawable drawable = resource.toDrawable();
            deviceImage.setImageDrawable(drawable);
            deviceImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[KeypadPhysicalButtonsTest] (changeButtonSVG) Exception: ", e)));
        }
    }

    /**
     * Marks positions whose button KeyCharacterMap says the device lacks, checking only Camera
     * (code 3) and Search (code 5), and returns how many it marked. Every position with that code
     * counts, so a code listed twice is counted twice. With the default order on a device that has
     * neither key, it marks positions 1 and 6 and returns 2. missedKeys_auto must be allocated
     * first.
     */
    private int checkTheNoButtons() {

        int countAuto = 0;

        boolean deviceHasCameraKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
        boolean deviceHasSearchKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);

        if (!deviceHasCameraKey) {
            for (int i = 0; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
                if (buttonsOrder[i] == 3) {
                    missedKeys_auto[i] = true;
                    countAuto++;
                }
            }
        }
        if (!deviceHasSearchKey) {
            for (int i = 0; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
                if (buttonsOrder[i] == 5) {
                    missedKeys_auto[i] = true;
                    countAuto++;
                }
            }
        }
        return countAuto;
    }

    //update instruction parameters
    private Handler handler;

    /**
     * Shows the illustration for the current code, then either refreshes the counter or, if that
     * position is already credited or auto-missed, advances and calls itself, so a run of handled
     * positions is skipped in one call. Once the index reaches the position count it calls
     * finishTest. With the default order on a device without a camera key, after Home is credited,
     * index 1 (Camera) is skipped and Back at index 2 is shown. A code outside 0 to 8 keeps the
     * previous illustration.
     */
    private void updateInstruction() {
        if (numOfCurrentButton < NUMBER_OF_MAX_PRESSED_BUTTONS) {
            switch (buttonsOrder[numOfCurrentButton]) {
                case 0:
                    changeButtonSVG("ill_physical_back.svg");
                    break;
                case 1:
                    changeButtonSVG("ill_physical_volume_up.svg");
                    break;
                case 2:
                    changeButtonSVG("ill_physical_volume_down.svg");
                    break;
                case 3:
                    changeButtonSVG("ill_physical_camera.svg");
                    break;
                case 4:
                    changeButtonSVG("ill_physical_menu.svg");
                    break;
                case 5:
                    changeButtonSVG("ill_physical_search.svg");
                    break;
                case 6:
                    changeButtonSVG("ill_physical_recent_apps.svg");
                    break;
                case 7:
                    changeButtonSVG("ill_physical_home.svg");
                    break;
                case 8:
                    changeButtonSVG("ill_physical_power.svg");
                    break;
            }
            if (!keyPressed[numOfCurrentButton] && (!missedKeys_auto[numOfCurrentButton]))
                updateUI();
            else {
                numOfCurrentButton++;
                updateInstruction();
            }
        } else
            finishTest();
    }


    /**
     * Passes only if no position is in failedKeys; positions marked as "no button" or auto-missed
     * do not fail the test. The result goes through internalTestDone, which ignores every call
     * after the first.
     */
    private void finishTest() {

        for (int i = 0; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
            if (failedKeys[i]) {
                testfaile = true;
            }
        }
        //pass the test only if no button was marked as failed
        internalTestDone(!testfaile, false);
    }

    /**
     * Ends the test as aborted with the reason "Back key pressed"; internalOnTestCancel reports it
     * and closes the activity.
     */
    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }
    /**
     * The three options menu callbacks add no items and report every call as handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Credits an out-of-order press. It scans from the current position to the end and marks every
     * not-yet-credited position with this code, showing a toast with that position's label and
     * refreshing the counter. The current index does not move, and updateInstruction skips the
     * credited positions when it reaches them. With the default order and Home current, a Volume
     * Up press marks position 7 and shows "Pressing the Volume Up was recognized".
     */
    public void checkedButton(int button) {
        for (int i = numOfCurrentButton; i < keyPressed.length; i++) {
            if (button == buttonsOrder[i] && !keyPressed[i]) {
                keyPressed[i] = true;

                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(ctx, "Pressing the " + keysArray[i] + " was recognized", Toast.LENGTH_SHORT);
                toast.show();

                updateUI();
            }
        }
    }



    /**
     * Maps each hardware key to a button code. For the current code it credits the position,
     * advances and updates the display; for another code, Volume, Back, Camera, Menu and Search
     * hand off to checkedButton. DPAD_LEFT acts as the Fail choice and DPAD_RIGHT as the "no
     * button" choice. Before the test starts every key is consumed, and afterwards true is
     * returned except in the Home, Recent Apps and repeated Back cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (buttonsOrder != null) {
            // Volume keys are ignored while the current position is already credited.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!keyPressed[numOfCurrentButton]) {
                    if (buttonsOrder[numOfCurrentButton] == 1) {

                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;
                        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    } else {
                        checkedButton(1);
                    }


                }
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (!keyPressed[numOfCurrentButton]) {
                    if (buttonsOrder[numOfCurrentButton] == 2) {

                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;
                        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    } else {
                        checkedButton(2);
                    }

                }
            }
            // A second Back press while Back is current and already credited goes to the default
            // key handling instead of being counted.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (buttonsOrder[numOfCurrentButton] == 0) {

                if (!keyPressed[numOfCurrentButton]) {

                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;
                        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    } else {
                        return super.onKeyDown(keyCode, event);
                    }
                } else {
                    checkedButton(0);
                }
            }
            // Unlike the other keys, Camera is handled without checking whether the current
            // position is already credited.
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {

                if (buttonsOrder[numOfCurrentButton] == 3) {
                    keyPressed[numOfCurrentButton] = true;
                    numOfCurrentButton++;
                    if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                        finishTest();
                    }

                    updateInstruction();
                } else {
                    checkedButton(3);
                }
            }
            // Home and Recent Apps return false so the event is not consumed here; when the press
            // takes the user out of the activity, onUserLeaveHint counts it instead.
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                if (!keyPressed[numOfCurrentButton]) {
                    if (buttonsOrder[numOfCurrentButton] == 7) {
                        keyPressed[numOfCurrentButton] = true;

                        numOfCurrentButton++;
                        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    }
                    return false;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
                if (!keyPressed[numOfCurrentButton]) {
                    if (buttonsOrder[numOfCurrentButton] == 6) {

                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;
                        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    }
                    return false;
                }
            }

            // Menu and Search end the test as soon as the index reaches the position count, and
            // Menu refreshes the display after both of its branches.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (!keyPressed[numOfCurrentButton]) {

                    if (buttonsOrder[numOfCurrentButton] == 4) {

                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;
                        if (numOfCurrentButton >= NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }


                    } else {
                        checkedButton(4);
                    }
                    updateInstruction();
                }
            }

            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                if (!keyPressed[numOfCurrentButton]) {
                    if (buttonsOrder[numOfCurrentButton] == 5) {

                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;
                        if (numOfCurrentButton >= NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    } else {
                        checkedButton(5);
                    }
                }
            }

            // Works like the Fail choice in testResult: the current position is failed and
            // skipped, and with testParam02 true the test ends at once.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                failedKeys[numOfCurrentButton] = true;

                if (numOfCurrentButton != NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    numOfCurrentButton++;
                }
                testfaile = true;
                if (m_testParam2) {
                    finishTest();
                } else if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    finishTest();
                } else {
                    updateInstruction();
                }
            }
            // Works like the "no button" choice: the current position is recorded as missing,
            // which does not fail the test.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                missedKeys[numOfCurrentButton] = true;
                numOfCurrentButton++;
                if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    finishTest();
                } else {
                    updateInstruction();
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs when the activity comes back, for example after bringAppToFront. If the index is past
     * the end and no result has been reported yet (internalTestDone sets
     * m_bIsOnPauseCalledAfterTestDone), the test is finished; the display is then refreshed for
     * the current step.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (buttonsOrder == null) {
            return;
        }
        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS && !m_bIsOnPauseCalledAfterTestDone)
        {
            bTestFinished = true;
            finishTest();
        }
        updateInstruction();
    }

    /**
     * Leaving the activity is how Home and Recent Apps presses are detected. If the current code
     * is 7 (Home) or 6 (Recent Apps), it is credited and the index advances, whatever caused the
     * departure, and once the test has started the app is brought back to the front.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        bTestFinished = false;

        // we validate buttonsOrder not to be null to avoid a crash after pressing home button
        if (buttonsOrder != null) {
            // The length check is needed because the index can already be past the last position.
            if ((buttonsOrder.length > numOfCurrentButton) &&
                    (buttonsOrder[numOfCurrentButton] == 7 || buttonsOrder[numOfCurrentButton] == 6)) {
                keyPressed[numOfCurrentButton] = true;
                numOfCurrentButton++;
            }
            bringAppToFront();
        }
    }

    /**
     * Relaunches this activity through a PendingIntent; SINGLE_TOP with CLEAR_TOP delivers the
     * intent to the running instance instead of stacking a new one. Android 12 and later require a
     * mutability flag, hence FLAG_IMMUTABLE. Above Android 13 the request also carries options
     * prepared by ActivityOptionsHelper. A failed send is only logged.
     */
    private void bringAppToFront() {

        Intent bringToFront = new Intent(getApplicationContext(), KeypadPhysicalButtonsTest.class);
        bringToFront.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, bringToFront, flag);
        }
        else{
            ActivityOptions options = ActivityOptions.makeBasic();
            ActivityOptionsHelper.configure(options);
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    bringToFront, flag,options.toBundle());
        }

        try {
            pendingIntent.send();
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[KeypadPhysicalButtonsTest] (bringAppToFront) failed to bring app to front Exception: ", e)));
        }
    }


    /**
     * Detects the power button through the screen turning off. A wake lock with
     * ACQUIRE_CAUSES_WAKEUP switches the screen back on, and the press is credited as code 8 if
     * Power is current or handed to checkedButton otherwise. m_bPowerIsPressed is set only when
     * Power was the current step; after that, later screen-off events are ignored entirely,
     * wake-up included. The lock is released at the end, and ON_AFTER_RELEASE keeps the screen on
     * briefly afterwards.
     */
    BroadcastReceiver powerButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                if (!m_bPowerIsPressed) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                    m_wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TEST");
                    m_wakelock.acquire();
                    AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);

                    if (buttonsOrder[numOfCurrentButton] == 8) {
                        m_bPowerIsPressed = true;
                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;
                        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    } else {
                        checkedButton(8);
                    }


                    finishWakeLocker();

                }

            }
        }
    };

    /**
     * Releases the last wake lock acquired by the receiver, if any.
     */
    public void finishWakeLocker() {
        if (m_wakelock != null) {
            m_wakelock.release();
        }
    }

    /**
     * Fails the current position and advances, ending the test when testParam02 is true or the
     * index has passed the end. It then posts an empty message so that the handler runs
     * updateInstruction on the UI thread.
     */
    private final Runnable terminateUpdate = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            failedKeys[numOfCurrentButton] = true;
            numOfCurrentButton++;
            testfaile = true;
            if (m_testParam2) {
                finishTest();
            }
            if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                finishTest();
            }
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Closes the activity if the illustration view was never found. On gaining focus it sizes the
     * illustration to a square a quarter of the screen height, for example 500 by 500 pixels on a
     * screen 2000 pixels high.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (deviceImage == null) {
            finish();
        }
        if(hasFocus) {
            int imageSize = (int) ((Screen.getScreenHeight(this)) * 0.25);
            if (deviceImage != null) {
                deviceImage.getLayoutParams().height = imageSize;
                deviceImage.getLayoutParams().width = imageSize;
            }
        }
    }

    /**
     * Stops the timeout and unregisters the screen-off receiver. Unregistering a receiver that is
     * not registered throws; the exception is caught and logged, so a cancel or skip before the
     * test starts still completes.
     */
    private void cleanup(){
        if(timer != null) {
            timer.shutdownNow();
        }
        try
        {
            ctx.unregisterReceiver(powerButtonReceiver);
        }
        catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[KeypadPhysicalButtonsTest] (cleanup) failed to unregister receiver ", e)));
        }
    }
    /**
     * Order matters here. The defaults, receiver and timer are set up first; then the order and
     * labels are parsed, the per-position arrays allocated and unavailable keys marked, and only
     * then is the first step shown. Each JSON value falls back to its default when it is missing
     * or unreadable.
     */
    @Override
    public void internalOnTestStart(JSONObject message) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(message);
        OverrideTexts();

        m_cancelMsg = "";
        ctx.registerReceiver(powerButtonReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        m_bIsOnPauseCalledAfterTestDone = false;

        timer = Executors.newSingleThreadScheduledExecutor();

        try {
            // The title comes from the start message, while the instructions come from
            // m_jsonTestParams.
            m_testTitleStr = message.getString(JSON_TestTitle);
        } catch (Exception e) {
            m_testTitleStr = DEFAULT_JSON_TestTitle;
        }
        ((TextView) findViewById(R.id.physicalButtonkKeyPadHeader)).setText(m_testTitleStr);

        try {
            m_testInsturcionsStr = m_jsonTestParams.getString(JSON_TestInstructions);
        } catch (Exception e) {
            m_testInsturcionsStr = DEFAULT_JSON_TestInstructions;
        }

        ((TextView) findViewById(R.id.physicalButtonkeyPadInstuctionsK)).setText(m_testInsturcionsStr);

        try{
            // The timeout is in seconds; a missing or non-numeric value gives 120.
            timer.schedule(testTimerRunnable, message.getInt(JSON_TestTimeouts), TimeUnit.SECONDS);
        }
        catch (Exception e){
            timer.schedule(testTimerRunnable, Long.parseLong(DEFAULT_JSON_TestTimeouts), TimeUnit.SECONDS);
        }


        String keysLabels = DEFAULT_TestParamKeysLabels;

        try {
            keysLabels = message.getString(JSON_TestParamKeysLabels);
        } catch (Exception e) {
        }

        try {
            m_testParam2 = message.getBoolean(JSON_testParam02);
        } catch (Exception e) {
            m_testParam2 = Boolean.parseBoolean(DEFAULT_JSON_TestParam02);
        }

        try {
            buttomIns.setText(message.getString(JSON_TestParamNoButton));
        } catch (Exception e) {
            buttomIns.setText(DEFAULT_TestParamNoButton);
        }

        try {
            fail.setText(message.getString(JSON_TestParamFail));
        } catch (Exception e) {
            fail.setText(DEFAULT_TestParamFail);
        }

        try {
            skip.setText(message.getString(JSON_TestParamNoPressedButton));
        } catch (Exception e) {
            skip.setText(DEFAULT_TestParamNoPressedButton);
        }

        String keysOrder = DEFAULT_TestParamKeysOrder;

        try {
            keysOrder = message.getString(JSON_TestParamKeysOrder);
        } catch (Exception e) {
        }

        // Order entries go through Integer.parseInt, so they must be plain integers without
        // spaces. The limit of 10 caps the split at ten pieces, with the last piece taking the
        // rest of the string.
        String[] str_keysOrder = keysOrder.split(",", 10);
        buttonsOrder = new int[str_keysOrder.length];

        for (int i = 0; i < str_keysOrder.length; i++) {
            buttonsOrder[i] = Integer.parseInt(str_keysOrder[i]);
        }

        // Labels are separated by a comma and a space. Their count sets
        // NUMBER_OF_MAX_PRESSED_BUTTONS, so buttonsOrder must have at least that many entries,
        // with entry i paired with label i.
        keysArray = keysLabels.split(", ", 10);

        NUMBER_OF_MAX_PRESSED_BUTTONS = keysArray.length;
        missedKeys = new boolean[NUMBER_OF_MAX_PRESSED_BUTTONS];
        missedKeys_auto = new boolean[NUMBER_OF_MAX_PRESSED_BUTTONS];
        failedKeys = new boolean[NUMBER_OF_MAX_PRESSED_BUTTONS];
        keyPressed = new boolean[NUMBER_OF_MAX_PRESSED_BUTTONS];

        //Avoid false negative when keys are missing
        remainButtons = NUMBER_OF_MAX_PRESSED_BUTTONS;
        int auto = checkTheNoButtons();  //to know if any button missing automatically and avoid false negative
        remainButtons -= auto;

        updateInstruction();
    }

    /**
     * Reports ABORTED with m_cancelMsg, which is empty unless the Back key set it, and then closes
     * the activity.
     */
    @Override
    public void internalOnTestCancel() {
        cleanup();

        DiagnosticsResultBuilder result = new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg);
        mDiagnosticsProxy.done(result);
        KeypadPhysicalButtonsTest.this.finish();
    }

    /**
     * Reports SKIPPED with the library's standard reason after the same cleanup.
     */
    @Override
    public void internalOnTestSkip() {
        cleanup();
        DiagnosticsResultBuilder result = new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON);
        mDiagnosticsProxy.done(result);
        KeypadPhysicalButtonsTest.this.finish();
    }

    /**
     * synchronized together with the terminated flag lets the first call win, whether it comes
     * from the timer thread or the UI thread; later calls do nothing. A failure reason lists the
     * buttons not pressed, except on a timeout, which uses the standard timeout reason.
     */
    @Override
    public synchronized void internalTestDone(boolean pass, boolean timeout) {
        if(terminated == false) {
            terminated = true;
            cleanup();
            m_bIsOnPauseCalledAfterTestDone = true;

            if (pass) {
                DiagnosticsResultBuilder result = new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.PASS)
                        .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON);
                mDiagnosticsProxy.done(result);
            } else {
                String notPressedButtons = NotPressedButtons(failedKeys);
                Log.d("mce", MessageFormatter.format(MessageFormatter.concat("[KeypadPhysicalButtonsTest] (internalTestDone) notPressedButtons: ", notPressedButtons)));
                if (timeout) {
                    DiagnosticsResultBuilder result = new DiagnosticsResultBuilder()
                            .result(DiagnosticsResultBuilder.Results.FAIL)
                            .reason(DiagnosticsResultBuilder.TEST_TIMEOUT_REASON);
                    mDiagnosticsProxy.done(result);
                } else {

                // Drops the trailing ", " that NotPressedButtons leaves after the last label.
                if (notPressedButtons.endsWith(", ")) {
                    notPressedButtons = notPressedButtons.substring(0, notPressedButtons.length() - 2);
                }

                DiagnosticsResultBuilder result = new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.FAIL)
                        .reason("Test Failed buttons not pressed: " + notPressedButtons);
                mDiagnosticsProxy.done(result);
                Log.d("mce", MessageFormatter.format("[KeypadPhysicalButtonsTest] (internalTestDone) Test Failed buttons not pressed: " + notPressedButtons));
                }
            }

            /* end activity */
            KeypadPhysicalButtonsTest.this.finish();

        }

    }

    /**
     * Sets the header and instructions from m_jsonTestParams. If the title key is missing, the
     * exception skips the instructions too, and both texts stay as they were.
     */
    public void OverrideTexts() {
        try {
            /* try to get data from incoming json object */
            ((TextView) findViewById(R.id.physicalButtonkKeyPadHeader)).setText(m_jsonTestParams.getString(JSON_TestTitle));
            ((TextView) findViewById(R.id.physicalButtonkeyPadInstuctionsK)).setText(m_jsonTestParams.getString(JSON_TestInstructions));
        } catch (Exception e) {
        }
    }

    /**
     * Counts positions that are credited or marked missing, excluding auto-missed ones, and shows
     * the current label with that count over remainButtons. With the default labels, camera and
     * search missing, Home credited and Back current, it shows "Back Key (1/7)". It indexes
     * keysArray with the current position, so that position must be in range.
     */
    public void updateUI() {
        int counter = 0;
        for (int i = 0; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
            if ((keyPressed[i] || missedKeys[i]) && !(missedKeys_auto[i]))
                counter++;
        }
        String str = keysArray[numOfCurrentButton] + " (" + counter + "/" + remainButtons + ")";
        update.setText(str);

    }

    /**
     * Click handler for the Fail and No button views, which are told apart by the view tag "Fail"
     * or "noButton". Fail records a failure for the current position and, with testParam02 true,
     * ends the test at once; "noButton" records the button as missing and moves on.
     */
    public void testResult(View view) {
        if (view != null) {
            String result = view.getTag().toString();

            if (result.equals("Fail") && !isTestFinish) {
                failedKeys[numOfCurrentButton] = true;
                if (numOfCurrentButton != NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    numOfCurrentButton++;
                }
                testfaile = true;
                if (m_testParam2) {
                    finishTest();
                } else if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    finishTest();
                    isTestFinish = true;
                } else {
                    updateInstruction();
                }
            }
            if (result.equals("noButton") && !isTestFinish) {
                missedKeys[numOfCurrentButton] = true;
                numOfCurrentButton++;
                if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    isTestFinish = true;
                    finishTest();

                } else {
                    updateInstruction();
                }
            }
        }
    }

    /**
     * Builds the comma-and-space list used in the failure reason. Positions already passed are
     * listed when flagged in arr, and positions from the current one onward are listed unless
     * credited or auto-missed. With the default labels, Home credited and Fail chosen on Camera
     * Key, it yields "Camera Key, Back Key, Recent App Key, Menu Key, Power Button, Search Key,
     * Volume Up, Volume Down, " on a device that has a search key.
     */
    public String NotPressedButtons(boolean[] arr) {
        String text = "";

        for (int i = 0; i < numOfCurrentButton; i++) {
            if (arr[i] == true)
                text += keysArray[i] + ", ";
        }

        for (int i = numOfCurrentButton; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
            if (!(keyPressed[i] || missedKeys_auto[i]))
                text += keysArray[i] + ", ";
        }

        return text;
    }
}

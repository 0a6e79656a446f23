/*
 * Static helpers for a guide overlay that works through accessibility: they find and measure
 * on-screen nodes, work out where a floating instruction window goes, and add, move, reorder or
 * remove views through the WindowManager. Screen sizes come from the Screen library, and the
 * navigation bar size is found by comparing the usable size with the real size. Layout choices
 * such as width mode, child order and right-side placement depend only on the flags, tags and
 * rectangles passed in. No state is kept between calls, and several view methods catch exceptions
 * and log them under the "mce" tag instead of throwing.
 */
package com.dortatix.framework.services.guidance;

import com.dortatix.framework.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dortatix.diagnostics.libraries.Screen;

import java.util.List;

import logging.MessageFormatter;

public class GuideViewsUtils {

    /**
     * Searches depth-first and returns false for a null node. On API 23+, a node that offers
     * ACTION_SHOW_ON_SCREEN returns that action's result, and its children are not visited.
     * Otherwise each child is tried in order, and the first success ends the search. Below API 23
     * the whole subtree is walked and the result is false.
     */
    public static boolean bringNodeToScreen(AccessibilityNodeInfo nodeInfo) {
        if (nodeInfo == null) {
            return false;
        }
        // Ask the node itself to show on screen when supported, otherwise try its children
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && nodeInfo.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN)) {
            return nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
        }
        for (int i = 0; i < nodeInfo.getChildCount(); i++) {
            if (bringNodeToScreen(nodeInfo.getChild(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Climbs parentCount ancestors, then reads screen bounds. If the chain ends early, the loop
     * stops at the highest ancestor reached: parentCount 3 on a node with only one parent gives
     * the parent's bounds. A null node or any exception returns an empty Rect with all sides zero.
     */
    public static Rect getBoundsOfNode(AccessibilityNodeInfo nodeInfo, int parentCount) {
        Rect boundsRes = new Rect();
        try {
            if(nodeInfo != null) {
                if (parentCount != 0) {
                    for (int i = 0; i < parentCount; i++) {
                        if(nodeInfo != null && nodeInfo.getParent() != null) {
                            nodeInfo = nodeInfo.getParent();
                        } else {
                            Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (getBoundsOfNode) the max parents for this node is: " + parentCount + "!"));
                            break;
                        }
                    }
                }
                nodeInfo.getBoundsInScreen(boundsRes);
            } else {
                Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (getBoundsOfNode) the node is null!"));
            }
        } catch(Exception e) {
            Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (getBoundsOfNode) Exception: " + e));
        }
        return boundsRes;
    }

    /**
     * Button is a subclass of TextView, so a Button gets the background and then the text
     * settings. Color.parseColor throws on a string it cannot parse. A bad background colour on a
     * Button therefore skips all text settings, because control leaves the try block. The int size
     * goes to setTextSize(float), which uses sp units.
     */
    public static void setViewParams(View view, String valueTxt, int textSize, String textColor,
                                     String backgroundColor, Typeface typeface) {
        try {
            if (view instanceof Button) {
                view.setBackgroundColor(Color.parseColor(backgroundColor));
            }
            if (view instanceof TextView) {
                ((TextView) view).setText(valueTxt);
                ((TextView) view).setTextColor(Color.parseColor(textColor));
                ((TextView) view).setTextSize(textSize);
                if(typeface != null)
                    ((TextView) view).setTypeface(typeface);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (setViewParams) failed to set view params: " + e));
        }
    }
    /**
     * Collects nodes under item whose text matches mText and returns true at the first one whose
     * class name equals android.widget.Switch, ignoring case. Any other reported class name does
     * not count, even if that class extends Switch.
     */
    public static boolean isViewHoldsSwitch(AccessibilityNodeInfo item, String mText) {
        boolean result = false;
        if (mText == null || item == null) {
            return false;
        }
        List<AccessibilityNodeInfo> textsNodes = item.findAccessibilityNodeInfosByText(mText);
        //run on every view
        for (AccessibilityNodeInfo textNode : textsNodes) {
            if (Switch.class.getName().equalsIgnoreCase(textNode.getClassName().toString())) {
                return true;
			}
        }
        return result;
    }

    public static Point getAppUsableScreenSize(Context context) {
        return Screen.getScreenSize(context);
    }

    public static int getScreenHeight(Context context) {
        return Screen.getScreenHeight(context);
    }


    public static int getScreenWidth(Context context) {
        return Screen.getScreenWidth(context);
    }

    public static Point getRealScreenSize(Context context) {
        return Screen.getRealScreenSize(context);
    }

    /**
     * Width is checked first, so a side bar wins if both dimensions differ. Example: usable
     * 1080x2160 and real 1080x2280 give (1080, 120). Usable 2160x1080 and real 2280x1080 give
     * (120, 1080). Equal sizes give (0, 0).
     */
    public static Point getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the side
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * With TOP|END gravity, x and y are offsets from the top and right edges, so x 0 keeps the
     * window flush with the right edge. popupPlacementHeightPercentage of -1 means the position is
     * derived from the focused area instead of from a percentage.
     */
    public static WindowManager.LayoutParams getFloatingViewLayoutParams(Context context,
                                                                        int focusedAreaTopViewY, boolean fromBottom, int popupPlacementHeightPercentage) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                // Shrink the window to wrap the content rather than filling the screen
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                // Don't let it grab the input focus
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                // Make the underlying application window visible through any transparent parts
                PixelFormat.TRANSLUCENT);
        // Place popup on the top right side of the screen
        params.gravity = Gravity.END | Gravity.TOP;
        params.x = 0;
        int screenHeight = getScreenHeight(context);
        if (popupPlacementHeightPercentage != -1){
            // Integer division truncates: height 2000 at 33 percent gives 66000 / 100 = 660.
            params.y = (screenHeight * popupPlacementHeightPercentage) / 100;
        } else {
           // Height 2000 with focus top 300 gives 1400 - 300 = 1100 from the bottom anchor, or 400
           // + 300 = 700 from the top anchor.
           params.y = fromBottom ? (int)((float)screenHeight * 0.7) - focusedAreaTopViewY
                : (int) ((float) screenHeight * 0.2) + focusedAreaTopViewY;
        }
        return params;
    }

    /**
     * The sum of top and bottom is twice the area's centre, so a ratio under 0.6 means the centre
     * lies above 30% of the screen height. Top 200 and bottom 400 on height 2000 give 0.3, which
     * is true. Top 500 and bottom 800 give 0.65, which is false.
     */
    public static boolean isFocusedAreaInTop(Context context, int topY, int buttomY) {
        float yPosition = (float) (topY + buttomY) / GuideViewsUtils.getScreenHeight(context);
        return yPosition < 0.6;
    }

    /**
     * Only the first child's tag decides the order, and that child must carry a tag, because
     * toString is called on it without a check. A first child tagged "focusedArea" is reversed
     * when isTop is true. A first child tagged "right" is reversed when isTop is false. Any other
     * tag, or an empty layout, leaves the order as it is.
     */
    public static void setFocusedAreaPositionInLayout(LinearLayout layout,
                                                      boolean isTop) {
        if (layout == null) {
            return;
        }
        int count = layout.getChildCount();
        if (count > 0) {
            View firstElement = layout.getChildAt(0);
            if ("focusedArea".equalsIgnoreCase(firstElement.getTag().toString())) {
                // If in top..
                if (isTop) {
                    // reverse the order
                    View[] views = new View[count];
                    // The children are copied out before removeAllViews, because afterwards
                    // getChildAt can no longer reach them. Example: [focusedArea, text] becomes
                    // [text, focusedArea].
                    for (int i = 0; i < count; i++) {
                        views[i] = layout.getChildAt(i);
                    }
                    layout.removeAllViews();
                    for (int i = count - 1; i >= 0; i--) {
                        layout.addView(views[i]);
                    }
                } else {
                    // use the same order
                }
            } else if ("right".equalsIgnoreCase(firstElement.getTag().toString())) {
                if (isTop) {
                    // use the same order
                } else {
                    // reverse the order
                    View[] views = new View[count];
                    // Same copy-then-re-add reversal as the focusedArea branch, so the child that
                    // was last becomes first.
                    for (int i = 0; i < count; i++) {
                        views[i] = layout.getChildAt(i);
                    }
                    layout.removeAllViews();
                    for (int i = count - 1; i >= 0; i--) {
                        layout.addView(views[i]);
                    }
                }
            }
        }
    }

    public static LinearLayout.LayoutParams getLayoutParamsForSize(int width,
                                                                   int heigth) {
        return new LinearLayout.LayoutParams(width, heigth);
    }

    /**
     * The first true flag in the chain decides the result, and forcing maximum width beats every
     * other flag.
     */
    public static boolean isWidthMatchParentRequired(
            boolean hideNextButton, boolean isCenter, boolean isFullScreen, boolean isForceMaxWidth, int leftRectWidth,
            int rightRectWidth) {

        boolean isMatchParent = false;

        // Decides whether the window width should be MATCH_PARENT
        // instead of WRAP_CONTENT
        if (isForceMaxWidth) {
            isMatchParent = true;

            // if containing rect is center
        } else if (isCenter) {
            isMatchParent = false;

            // if full screen
        } else if (isFullScreen) {
            isMatchParent = false;

            // if need to hide the next button
        } else if (hideNextButton) {
            isMatchParent = false;

            // if instruction containing rect's width is small compared to the other rect
        } else if (rightRectWidth > 0
                && ((float) leftRectWidth / (float) rightRectWidth < 0.75)) {
            // Example: left 300 and right 500 give 0.6, so the window wraps its content. Left 400
            // and right 500 give 0.8, which falls through to match parent. A right width of 0 or
            // less skips the ratio test, which avoids dividing by zero, and also ends in match
            // parent.
            isMatchParent = false;

            // otherwise - display width as match parent
        } else {
            isMatchParent = true;
        }
        return isMatchParent;
    }

    /**
     * Ties go to view2. Heights read 0 before layout, so in that case view2 is returned. A null in
     * either argument throws instead of returning.
     */
    public static View getTheHighestView(View view1, View view2) {
        int view1Height = 0;
        int view2Height = 0;
        if (view1 != null && view2 != null) {
            view1Height = view1.getHeight();
            view2Height = view2.getHeight();
            if (view1Height > view2Height) {
                return view1;
            } else {
                return view2;
            }
        } else {
            throw new NullPointerException();
        }
    }


    public static boolean isRectPositionInRight(Context context, Rect rect) {
        // Half the width uses integer division: width 1081 gives 540, so a centre at x 541 counts
        // as right.
        return rect.centerX() > GuideViewsUtils.getScreenWidth(context) / 2;

    }

    /**
     * The three ids must resolve to RelativeLayouts inside menu. There is no try here, so a
     * missing id or a wrong type throws to the caller.
     */
    public static void hideFocusedArea(FrameLayout menu) {
        if (menu != null) {
            RelativeLayout focusedAreaLayoutRight = (RelativeLayout) menu.findViewById(R.id.top_side_focused_area_layout_tv);
            focusedAreaLayoutRight.setVisibility(View.GONE);
            RelativeLayout focusedAreaLayoutLeft = (RelativeLayout) menu.findViewById(R.id.left_side_focused_area_layout_tv);
            focusedAreaLayoutLeft.setVisibility(View.GONE);
            RelativeLayout focusedAreaLayout = (RelativeLayout) menu.findViewById(R.id.focused_area_layout_tv);
            focusedAreaLayout.setVisibility(View.GONE);
        }
    }

    public static void updateMenuInstructions(View menu,
                                              String instructions) {
        if (menu != null) {
            try {
                // A missing id or a view that is not a TextView throws inside the try and is only
                // logged.
                TextView instructionsTV = (TextView) menu.findViewById(R.id.guide_instructions);
                instructionsTV.setText(instructions);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (updateMenuInstructions) Exception: " + e));
            }
        }
    }

    /**
     * Reuses getFloatingViewLayoutParams with a focus offset of 0, so y_position is a percentage
     * of height. With -1, docked places the menu at 70% of height and undocked at 20%: 1400 or 400
     * on a 2000 px screen. updateViewLayout throws for a view not added to this WindowManager, and
     * that is caught and logged.
     */
    public static void updateMenuPosition(Context context, View guidedView, int y_position, boolean docked) {
        if(guidedView != null) {
            try {
                WindowManager.LayoutParams menuParams = getFloatingViewLayoutParams(context,
                        /* focused view */ 0, docked, y_position);
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .updateViewLayout(guidedView, menuParams);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (updateMenuPosition) failed to update menu position " + e));
            }
        }
        else {
            Log.w("mce", MessageFormatter.format("[GuideViewsUtils] (updateMenuPosition) view is null, can't update menu position"));
            return;
        }
    }

    public static void setMenuPosition(View menu,
                                              WindowManager.LayoutParams params) {
        // If either argument is null, nothing happens.
        if (menu != null && params != null) {
            menu.setLayoutParams(params);
        }
    }

    /**
     * Removes the view only while it is attached, and otherwise logs its id. The method returns
     * null in every case, so assigning the result clears the caller's reference.
     */
    public static View eliminateView(Context context, View view) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && view != null && view.isAttachedToWindow()) {
                wm.removeView(view);
            } else {
                Log.e("mce", MessageFormatter.format("Failed to eliminate view: " + ((view != null) ? view.getId() : "view is null")));
            }
        }  catch(Exception e) {
            Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (eliminateView) failed to remove view " + e));
        }
        return null;
    }

    /**
     * Bringing forward GuideMe UI element by re-adding it to the window, if it is attached
     * @param context Application context
     * @param view View element to bring forward
     * @param windowParams Layout params to apply before re-adding, may be null
     */
    public static void reorderViewToFront(Context context, View view, WindowManager.LayoutParams windowParams) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The view has to be removed first, because WindowManager refuses to add a view that
            // is already attached. Adding it again puts it above the overlay windows already
            // shown.
            if (wm != null && view != null && view.isAttachedToWindow()) {
                // bring forward the view
                wm.removeView(view);
                if(windowParams != null)
                    view.setLayoutParams(windowParams);
                // The view's current params are used: windowParams when given, otherwise the
                // params it had while attached.
                wm.addView(view, view.getLayoutParams());
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (reorderViewToFront) failed to handle view " + e));
        }
    }
    /**
     * The expanded and collapsed containers are kept mutually exclusive, so exactly one is visible
     * afterwards. A missing id fails inside the try and is only logged.
     */
    public static void expandCollapseMenu(View menu, boolean isExpand) {
        if (menu != null) {
            try {
                View expendedMenu = menu.findViewById(R.id.expanded_container);
                View collapsedMenu = menu.findViewById(R.id.collapse_view);
                if (isExpand) {
                    expendedMenu.setVisibility(View.VISIBLE);
                    collapsedMenu.setVisibility(View.GONE);
                } else {
                    expendedMenu.setVisibility(View.GONE);
                    collapsedMenu.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[GuideViewsUtils] (expandCollapseMenu) Exception: " + e));
            }
        }
    }
}

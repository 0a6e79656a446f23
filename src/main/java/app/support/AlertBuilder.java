/*
 * Tagged holder whose type decides how size and data are read. Type 3 is a char buffer with its
 * length, and type 4 is a dialog builder keeping AlertParams in data and a resolved theme id in
 * size. The other constructors store parts, a resource handle or an item array, and font lookup
 * code reads size as a status code and data as a FontInfo array. To build a dialog, construct with
 * a Context, fill in the AlertParams in data, then call createDialog.
 */
package app.support;

import app.dialog.AlertParams;
import app.dialog.AppAlertDialog;
import app.dialog.CheckedItemAdapter;
import app.dialog.DialogController;
import app.dialog.ItemClickHandler;
import app.guards.Guards;
import app.handles.ResourceHandle;
import app.keys.DialogKeyListener;
import app.parts.Part;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

public final class AlertBuilder {
    /**
     * Role tag fixed by the constructor; toString and every cast of data depend on it.
     */
    public final int type;
    public int size;
    public Object data;

    public AlertBuilder() {
        this.type = 3;
    }

    /**
     * Resolves a theme starting from a requested id of 0, keeps it in size for createDialog, and
     * wraps the context in that theme so the params work with themed resources.
     */
    public AlertBuilder(Context context) {
        this.type = 4;
        int theme;
        theme = AppAlertDialog.resolveTheme(context, 0);
        this.size = theme;
        this.data = new AlertParams(new ContextThemeWrapper(context, AppAlertDialog.resolveTheme(context, theme)));
    }

    @Override
    public String toString() {
        switch (this.type) {
            case 3:
                // Only the first size chars are used, so a 10-char buffer with size 4 yields a
                // 4-char string.
                return new String((char[]) this.data, 0, this.size);
            default:
                return super.toString();
        }
    }

    /**
     * Works only on an instance from the Context constructor, since data must cast to AlertParams;
     * the stored theme id is passed to the dialog.
     */
    public AppAlertDialog createDialog() {
        AlertParams params = (AlertParams) this.data;
        AppAlertDialog dialog = new AppAlertDialog(params.context, this.size);
        View view = params.customTitleView;
        DialogController controller = dialog.controller;
        // A custom title view takes precedence: when it is set, the title text and icon from
        // params are not applied.
        if (view != null) {
            controller.customTitleView = view;
        } else {
            CharSequence title = params.title;
            if (title != null) {
                controller.title = title;
                TextView textView = controller.titleView;
                if (textView != null) {
                    textView.setText(title);
                }
            }
            Drawable drawable = params.icon;
            if (drawable != null) {
                controller.icon = drawable;
                ImageView imageView = controller.iconView;
                if (imageView != null) {
                    // 0 is View.VISIBLE; the icon view is shown only when an icon was supplied.
                    imageView.setVisibility(0);
                    controller.iconView.setImageDrawable(drawable);
                }
            }
        }
        if (params.adapter != null) {
            AlertController$RecycleListView listView = (AlertController$RecycleListView) params.inflater.inflate(controller.listLayout, null);
            // Single-choice lists use the controller's single-choice row layout, other lists the
            // plain row layout.
            int itemLayout = params.singleChoice ? controller.singleChoiceLayout : controller.listItemLayout;
            ListAdapter listAdapter = (ListAdapter) params.adapter;
            if (listAdapter == null) {
                listAdapter = new CheckedItemAdapter(params.context, itemLayout, android.R.id.text1, null);
            }
            controller.adapter = listAdapter;
            controller.checkedItem = params.checkedItem;
            if (params.itemClickListener != null) {
                listView.setOnItemClickListener(new ItemClickHandler(params, controller));
            }
            if (params.singleChoice) {
                // 1 is ListView.CHOICE_MODE_SINGLE, so at most one row stays checked.
                listView.setChoiceMode(1);
            }
            controller.listView = listView;
        }
        // Every dialog built here can be cancelled, including by touching outside it, and starts
        // with no cancel or dismiss listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        DialogKeyListener keyListener = params.onKeyListener;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        return dialog;
    }

    public AlertBuilder(int count, Part part) {
        this.type = 1;
        this.size = count;
        this.data = new Part[]{part};
    }

    public AlertBuilder(ResourceHandle handle, int count) {
        this.type = 5;
        Guards.checkNotNull(handle);
        this.data = handle;
        this.size = count;
    }

    public AlertBuilder(int count, int type, Object[] items) {
        this.type = type;
        this.size = count;
        this.data = items;
    }

    public AlertBuilder(Part first, Part second) {
        this.type = 1;
        this.size = 62;
        this.data = new Part[]{first, second};
    }
}

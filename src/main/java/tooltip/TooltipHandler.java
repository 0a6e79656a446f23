package tooltip;

import android.view.View;
import android.widget.Toast;

/**
 * The tooltip of a view below API 26 (from 26 on the view shows its own): a long press on the
 * anchor shows the text. One tooltip shows at a time (activeHandler).
 */
public final class TooltipHandler implements View.OnLongClickListener {
    public static TooltipHandler pendingHandler;
    public static TooltipHandler activeHandler;
    public final View anchor;
    private final CharSequence text;
    private Toast toast;

    public TooltipHandler(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
        anchor.setOnLongClickListener(this);
    }

    public static void setPendingHandler(TooltipHandler handler) {
        pendingHandler = handler;
    }

    @Override
    public boolean onLongClick(View view) {
        if (activeHandler != null) {
            activeHandler.hide();
        }
        activeHandler = this;
        this.toast = Toast.makeText(this.anchor.getContext(), this.text, Toast.LENGTH_SHORT);
        this.toast.show();
        return true;
    }

    public void hide() {
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }
        if (activeHandler == this) {
            activeHandler = null;
        }
    }
}

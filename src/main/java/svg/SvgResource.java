package svg;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

/**
 * A parsed SVG image (androidsvg), drawn as a Drawable. The library's files ask for the drawable
 * under three names (toDrawable, getDrawable, createPictureDrawable): all are the same.
 */
public final class SvgResource {
    public final SVG svg;

    public SvgResource(SVG svg) {
        this.svg = svg;
    }

    public Drawable toDrawable() {
        return new PictureDrawable(this.svg.renderToPicture());
    }

    public Drawable getDrawable() {
        return toDrawable();
    }

    public Drawable createPictureDrawable() {
        return toDrawable();
    }
}

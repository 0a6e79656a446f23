/*
 * Helpers for building splash-screen views: picking a splash entry from a JSON array, building a
 * two-colour gradient background for a given angle, and turning a Base64-encoded SVG into an image
 * view. Each method is static and independent, and failures inside the try blocks come back as
 * null rather than as exceptions.
 */
package com.dortatix.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashUtils {

    /**
     * Walks the whole array and returns the last entry whose width or height is missing or
     * negative, since optInt yields -1 for an absent key; for example, entries
     * {width:320,height:480} then {} give the second. Returns null when no entry qualifies or on a
     * JSON error, including a null array.
     */
    public static JSONObject detectSplashConfiguration(int screenWidth, int screenHeight, JSONArray splash) {
        try {
            JSONObject candidateResponse = null;
            for (int i = 0; i < splash.length(); i++) {
                JSONObject currentSplashImage = splash.getJSONObject(i);
                int width = currentSplashImage.optInt("width", -1);
                int height = currentSplashImage.optInt("height", -1);

                if (width <= -1 || height <= -1) {
                    candidateResponse = currentSplashImage;
                }
            }
            return candidateResponse;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only 0, 90, 180, 270 and 360 set an orientation, and any other angle keeps the default TOP_BOTTOM.
     * Color.parseColor throws if either colour string cannot be parsed.
     */
    public static Drawable getGradientDrawable(String colorA, String colorZ, int angle) {
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;

        if (0 == angle) {
            orientation = GradientDrawable.Orientation.RIGHT_LEFT;
        } else if (90 == angle) {
            orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        } else if (180 == angle) {
            orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        } else if (270 == angle) {
            orientation = GradientDrawable.Orientation.BOTTOM_TOP;
        } else if (360 == angle) {
            orientation = GradientDrawable.Orientation.RIGHT_LEFT;
        }

        return new GradientDrawable(orientation, new int[] {
                Color.parseColor(colorA), Color.parseColor(colorZ) });
    }

    /**
     * Decodes content from Base64 and parses it as an SVG only when type is "svg"; any other type,
     * a null type, bad Base64 or unparsable SVG returns null.
     */
    public static ImageView getSplashImage(Context context, String type, String content) {
        try {
            if (type.equals("svg")) {
                ByteArrayInputStream stream = new ByteArrayInputStream(Base64.decode(content, Base64.DEFAULT));
                new String(Base64.decode(content, Base64.DEFAULT), StandardCharsets.UTF_8);
                SVG image = SVG.getFromInputStream(stream);
                SVGImageView imageView = new SVGImageView(context);
                imageView.setSVG(image);
                return imageView;
            } else if (type.equals("png")) {
            }
        } catch (Exception ignore) { }
        return null;
    }

}

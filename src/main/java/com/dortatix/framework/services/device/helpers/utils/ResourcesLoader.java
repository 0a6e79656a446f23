/*
 * Keeps one shared loader that reads drawables, SVG images and fonts from a resource folder and
 * caches each result under the relative name it was asked for. GetInstance creates the loader
 * lazily and ignores the Context passed on later calls. DestroyInstance empties the caches and
 * drops the instance, so the next GetInstance builds a fresh one. The folder defaults to a
 * relative path and can be replaced with setResourceFolder.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import svg.SvgResource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import svgparser.SvgParser;

public class ResourcesLoader {

    private HashMap<String, Typeface> m_TypefaceMap;
    private HashMap<String, Drawable> m_DrawablesMap;
    private HashMap<String, SvgResource> m_SVGMap;
    /**
     * Prefix joined directly to each requested name, so it has to end with a separator.
     */
    String m_resourceFolder;

    private static ResourcesLoader m_Instance;
    private Context m_ctxContext;

    private ResourcesLoader(Context ctx) {
        m_ctxContext = ctx;
        m_TypefaceMap = new HashMap<>();
        m_DrawablesMap = new HashMap<>();
        m_SVGMap = new HashMap<>();
        m_resourceFolder = "data/local/tmp/hwd_res/";
    }

    public static void DestroyInstance() {
        if (m_Instance != null) {
            m_Instance.EmptyMaps();
            m_Instance = null;
        }
    }

    private void EmptyMaps()
    {
        m_TypefaceMap.clear();
        m_DrawablesMap.clear();
        m_SVGMap.clear();
    }

    public static ResourcesLoader GetInstance(Context ctx) {
        if (m_Instance == null) {
            m_Instance = new ResourcesLoader(ctx);
        }

        return m_Instance;
    }

    /**
     * Reads the file line by line, ending every line, the last included, with '\n'. Returns null
     * if opening or reading fails.
     */
    private String getTextFromFile(File textFile) {
        String textStr = "";
        BufferedReader br = null;
        try {
            StringBuilder builder = new StringBuilder();
            br = new BufferedReader(new FileReader(textFile));
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
            return builder.toString();
        } catch (IOException ex) {
            textStr = null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }

        return textStr;
    }

    /**
     * Cache keys are names without the folder, so after setResourceFolder a name loaded earlier
     * still returns the image from the old folder. A null result is not cached, so a missing file
     * is retried on every call.
     */
    public Drawable GetDrawable(String drawablePath) {

        Drawable drawable;

        if (m_DrawablesMap.containsKey(drawablePath))
            drawable = m_DrawablesMap.get(drawablePath);
        else
        {
            try {
                drawable = Drawable.createFromPath(m_resourceFolder + drawablePath);

                if (drawable != null) {
                    m_DrawablesMap.put(drawablePath, drawable);
                }

            } catch (Exception e) {
                drawable = null;
            }
        }

        return drawable;
    }

    /**
     * The path is validated against the default folder, not the current m_resourceFolder, so once
     * setResourceFolder points outside it, validation throws and null is returned. A failed read
     * makes getTextFromFile return null, and the following getBytes then throws, which also ends
     * in null.
     */
    public SvgResource GetSVG(String drawablePath) {

        SvgResource svg;

        if (m_SVGMap.containsKey(drawablePath))
            svg = m_SVGMap.get(drawablePath);
        else
        {
            try {
                if (m_resourceFolder != null && !m_resourceFolder.contains("..")) {
                    File htmlFile = new File(FileUtils.validateFilenameInDir(m_resourceFolder + drawablePath, "data/local/tmp/hwd_res/"));
                    String svgFileStr = getTextFromFile(htmlFile);
                    // The text is turned back into bytes with the platform default charset before
                    // parsing.
                    svg = SvgParser.parse(new ByteArrayInputStream(svgFileStr.getBytes()));

                    m_SVGMap.put(drawablePath, svg);
                }
                else
                    svg = null;

            } catch (Exception e) {
                svg = null;
            }
        }

        return svg;
    }

    /**
     * Same caching rules as GetDrawable: entries are keyed by the bare name, and only a non-null
     * font is stored.
     */
    public Typeface LoadFont(String strResName) {

        Typeface tfFont;

        if (m_TypefaceMap.containsKey(strResName))
            tfFont = m_TypefaceMap.get(strResName);
        else
        {
            try {
                tfFont = Typeface.createFromFile(m_resourceFolder + strResName);

                if (tfFont != null) {
                    m_TypefaceMap.put(strResName, tfFont);
                }

            } catch (Exception e) {
                tfFont = null;
            }
        }

        return tfFont;
    }

    public void setResourceFolder(String resourceFolder) {
        m_resourceFolder = resourceFolder;
    }

    private ResourcesLoader() {}
}

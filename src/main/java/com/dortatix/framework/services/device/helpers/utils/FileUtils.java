/*
 * Groups comma-separated lines by the value in a chosen column. It also resolves a file path to
 * its canonical form and refuses any path that falls outside a given directory.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

import logging.MessageFormatter;

public class FileUtils {

    public static final String LATEST_IMAGE = "0";
    public static final String LATEST_VIDEO = "1";

    /**
     * Rows are keyed by the field at index key and appended in input order, so each vector keeps
     * the lines for one key in the order they appeared. A row is kept only when it has at least
     * key + 2 fields. Because split drops trailing empty fields, with key 0 the line "a.jpg,12" is
     * stored under "a.jpg", while "a.jpg," yields a single field and is skipped.
     */
    public static HashMap<String, Vector<String[]>> ParseCSV(int key, String CSVString) {

        HashMap<String, Vector<String[]>> fileContent = new HashMap<>();
        BufferedReader bufferedReader = null;

        try {


            bufferedReader = new BufferedReader(new StringReader(CSVString));

            String readedLine;
            String[] splittedString;
            String fileName;
            while ((readedLine = bufferedReader.readLine()) != null) {

                splittedString =  readedLine.split(",");

                if (splittedString.length > key + 1)
                {
                    fileName = splittedString[key];
                    Vector<String[]> values = fileContent.get(fileName);
                    if (values == null) {
                        values = new Vector<>();
                    }
                    values.add(splittedString);
                    // The put matters only for a newly created vector; for an existing one it
                    // stores the same object again.
                    fileContent.put(fileName, values);
                }
            }
        } catch (IOException ex) {
            // A read failure is only logged, and whatever rows were grouped before it are still
            // returned.
            Log.e("mce", MessageFormatter.format("[FileUtils] (ParseCSV) Exception: " + ex));
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    Log.e("mce", MessageFormatter.format("[FileUtils] (ParseCSV) failed to close bufferedReader: " + ex));
                }
            }
        }
        return fileContent;
    }

    public static JSONObject GetLastMMPath(Context context, String input) {

        return new JSONObject();
    }

    /**
     * Both paths are made canonical before the check, so ".." segments are resolved first: with
     * intendedDir "/d/res", the name "/d/res/../x" becomes "/d/x" and is rejected. Rejection is an
     * unchecked IllegalStateException; the declared IOException comes only from resolving the
     * paths.
     */
    public static String validateFilenameInDir(String filename, String intendedDir) throws IOException {
        File f = new File(filename);

        String canonicalPath = f.getCanonicalPath();

        File iD = new File(intendedDir);
        String canonicalID = iD.getCanonicalPath();

        // the path must be the directory itself or lie below it, not merely share its prefix
        if (canonicalPath.equals(canonicalID) || canonicalPath.startsWith(canonicalID + File.separator)) {
            return canonicalPath;
        } else {
            throw new IllegalStateException("This file is outside the intended extraction directory.");
        }

    }

}

/*
 * Holds a contact's id, name and list of phone numbers, and serializes it as a success-status
 * Contacts entry whose details add the numbers as a JSON array.
 */
package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactItem extends FileContent {
    private ArrayList<String> numbers;

    public ContactItem(String id, String name, ArrayList<String> numbers) {
        super(id, name);
        // The list is kept by reference, so later changes to the caller's list show up in
        // getNumbers and toJSON.
        this.numbers = numbers;
    }


    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(ArrayList<String> numbers) {
        this.numbers = numbers;
    }

    /**
     * Copies each string in list order; a null list yields an empty array, so the "number" key is
     * always present.
     */
    private JSONArray convertArrayListToJSONArray(ArrayList<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String s : list) {
                array.put(s);
            }
        }
        return array;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject details, item;
        details = super.toJSON();
        item = new JSONObject();
        try {
            item.put("status", Transfer.ContentStatus.Success.ordinal());
            item.put("type", Transfer.SupportedTypes.Contacts.ordinal());

            // The key is "number" even though it holds an array of every number.
            details.put("number", convertArrayListToJSONArray(numbers));

            item.put("details", details);
        } catch (JSONException e) {
            Logger.error("[ContactItem] (toJSON) failed to parse object to json " + e);
        }

        return item;
    }
}

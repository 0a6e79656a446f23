/*
 * Reads calendar events through CalendarContract and sends every qualifying event in one
 * DatabaseSwitchItem. getItemCount must run first: it counts events per calendar, skipping those
 * whose account type matches an account on this device, and adds them to mCount, which must exceed
 * transferred before getNextItem queries anything. getNextItem works on a new thread, fires one
 * event holding the events as "details", then resolves the promise with a FINISHED marker and the
 * running total.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarSender extends SwitchItemSender {
    private Context mCtx;
    /**
     * Columns copied for each event, each stored as a string under its column name.
     */
    private String[] eventFields = new String[] {
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.ORGANIZER,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.EVENT_END_TIMEZONE,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.RDATE,
            CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.GUESTS_CAN_MODIFY,
            CalendarContract.Events.GUESTS_CAN_SEE_GUESTS};

    /**
     * Sum of per-calendar counts from getItemCount; never reset, so a second getItemCount call
     * doubles it.
     */
    private int mCount = 0;
    /**
     * Events already sent across getNextItem calls; compared with mCount to decide when to
     * resolve.
     */
    private int transferred = 0;

    public CalendarSender(Context ctx, String requestId) {
        super(ctx, requestId);
        mCtx = ctx;
    }

    @Override
    public Promise getNextItem(final int bufferSize, final JSONObject options) {
        final Promise pr = new Promise();
        Logger.log("[CalendarSender] getNextItem - buffer size: " + bufferSize);
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject item = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray calendars = new JSONArray();
                int count = 0;
                // Account types present on the device; events of these types are left out,
                // matching the NOT IN filter in getItemCount.
                List<String> validAccounts = getAccounts(mCtx);

                try {
                    Cursor cur = null;
                    // With mCount at 0, because getItemCount was not run or found nothing, no
                    // query happens; cur stays null and the promise resolves at once with amount 0
                    // and no event.
                    if (transferred < mCount) {

                        // simple select all
                        cur = mCtx.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);

                        item.put("type", "calendar");
                        item.put("meta", new JSONObject());
                        // Placeholder; overwritten with the real count before the event is fired.
                        item.put("amount", 0);

                        if(cur != null) {
                            while (cur.moveToNext()) {
                                // Only events whose account type is not one of the device's are
                                // copied; a null type is never in the list, so such events are
                                // included.
                                if(!validAccounts.contains(cur.getString(cur.getColumnIndex(CalendarContract.Events.ACCOUNT_TYPE)))) {
                                    JSONObject tmp = new JSONObject();
                                    count++;
                                    for(String f : eventFields) {
                                        try {
                                            // getColumnIndex returns -1 for an absent column and
                                            // getString then throws; that field is just left out
                                            // of this event.
                                            tmp.put(f, cur.getString(cur.getColumnIndex(f)));
                                        } catch(Exception e) {
                                            Logger.log("[CalendarSender] Failed to retrieve value " + f + e.getClass().getSimpleName());
                                        }
                                    }
                                    calendars.put(tmp);
                                }
                            }

                            if (cur != null) {
                                if (!cur.isClosed()) {
                                    cur.close();
                                }
                            }

                            Logger.log("[CalendarSender] getNextItem - sent event. details");

                            data.put("details", calendars);
                            data.put("amount", count);

                            item.put("amount", count);
                            // All qualifying events go out in a single event, however many there
                            // are.
                            pr.event(new DatabaseSwitchItem(item, data));
                            transferred += count;
                        }

                    }

                    // Resolves in the same call once every counted event has been sent, e.g.
                    // mCount 12 and 12 copied; if fewer were copied and a cursor existed, the
                    // promise is left unresolved.
                    if (transferred >= mCount || cur == null) {
                        Logger.log("[CalendarSender] getNextItem - sent resolve. count: " + count);
                        data = new JSONObject();

                        // The marker carries the enum itself as type and the total sent as amount.
                        data.put("type", SwitchErrorCode.FINISHED);
                        data.put("amount", transferred);
                        pr.resolve(data);
                    }

                } catch (Exception e) {

                    Logger.log("[CalendarSender] Exception in ", e.getClass().getSimpleName());
                    // Any JSON or provider failure rejects the promise; an event may already have
                    // been fired before it.
                    pr.reject(e);
                }
            }
        }).start();
        return pr;
    }

    @Override
    public JSONArray getItemCount() {
        JSONArray result = new JSONArray();

        try {
            Cursor cur = null;
            ContentResolver cr = mCtx.getContentResolver();

            // Builds ACCOUNT_TYPE NOT IN ('a','b') with each type quoted by sqlEscapeString, so
            // types containing quotes stay literals.
            String selection = CalendarContract.Events.ACCOUNT_TYPE + " NOT IN (";
            List<String> accounts = getAccounts(mCtx);

            for (int i = 0; i < accounts.size(); i++) {
                accounts.set(i, DatabaseUtils.sqlEscapeString(accounts.get(i)));
            }

            selection = selection + TextUtils.join(",", accounts) + ")))";

            // the GROUP BY clause is carried inside the selection; the parentheses
            // balance the ones the provider wraps around it
            selection = selection + " GROUP BY (("+CalendarContract.Events.CALENDAR_ID;

            // Returns one row per calendar: its id and the number of its events.
            cur = cr.query(CalendarContract.Events.CONTENT_URI,
                    new String[] {
                            CalendarContract.Events.CALENDAR_ID,
                            "COUNT(" + CalendarContract.Events.CALENDAR_ID + ") as amount" },
                    selection, null, null);

            // A null cursor throws here and lands in the outer catch, returning an empty array.
            while (cur.moveToNext()) {
                try {
                    int count = cur.getInt(1);
                    JSONObject item = new JSONObject();
                    item.put(CalendarContract.Events.CALENDAR_ID, cur.getString(0));
                    item.put("amount", count);
                    result.put(item);
                    // Adds to the running total that gates getNextItem.
                    mCount += count;
                } catch (Exception e) {
                    Logger.log("[CalendarSender] getItemCount - wasn't able to retrieve the data from the Events table");
                }
            }

            if (cur != null) {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }

        } catch (Exception e) {
            Logger.log("[CalendarSender] getItemCount - error. " + e.getMessage());
        }

        return result;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Collects the type of every account, with duplicates when several accounts share a type.
     */
    private static List<String> getAccounts(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        List<String> result = new ArrayList<>();

        for (int i = 0; i < accounts.length; i++) {
            result.add(accounts[i].type);
        }

        return result;
    }

    @Override
    public String getName() {
        return "calendar";
    }
}

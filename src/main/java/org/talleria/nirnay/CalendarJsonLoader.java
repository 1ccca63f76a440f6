package org.talleria.nirnay;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

// Load Calendar Json

public final class CalendarJsonLoader
{


    static InputStream is = null;
    static JSONArray jObj = null;
    static String json = "";


    // constructor
    public CalendarJsonLoader() {

    }

    public static JSONArray loadJson(Context context,String year) {

        org.talleria.nirnay.utils.CalendarDbAdapter  dbAdapter = new org.talleria.nirnay.utils.CalendarDbAdapter(context);
        dbAdapter.open();
        String data = dbAdapter.getCalDataByYear(year);
        // The connection is closed before parsing; the data is already held in the string.
        dbAdapter.database.close();
        // try parse the string to a JSON object

        try {
            // Missing or malformed data gives an empty array, never an earlier call's year.
            jObj = new JSONArray(data.toString());

        } catch (JSONException e) {
            android.util.Log.e("JSON Parser", "Error parsing data " + e.toString());
            jObj = new JSONArray();
        }

        // return JSON array
        return jObj;

    }
}

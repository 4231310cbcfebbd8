/*
 * Holds an HTTP status code and the JSON body turned into nested HashMaps. It is Parcelable so
 * HttpConnectionTask can pass it in a message Bundle. parseResponse turns every non-object JSON
 * value into its string form and turns nested objects into nested maps, recursively. The getters
 * never return null: a missing key or a value of the wrong kind gives "" or an empty map.
 */
package com.quarolio.client.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quarolio.client.Constants;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse implements Parcelable {
    private static final String TAG = "HttpResponse";
    
    private HashMap<String, Object> mResponseMap;
    private int mStatusCode;

    public HttpResponse(int statusCode) {
        mStatusCode = statusCode;
        mResponseMap = new HashMap<String, Object>();
    }

    public HttpResponse(int statusCode, String result) {
        mStatusCode = statusCode;
        // result must be non-null, since parseResponse calls equals on it.
        mResponseMap = parseResponse(result);
    }

    protected HttpResponse(Parcel in) {
        mStatusCode = in.readInt();
        // Must read in the same order as writeToParcel: the int first, then the map.
        mResponseMap = in.readHashMap(ClassLoader.getSystemClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatusCode);
        dest.writeMap(mResponseMap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    
    /**
     * Example body {"code":"0","data":{"id":"7"}}: getValue("code") gives "0", getValue("data")
     * gives "" because data is a map, and getValue("data","id") gives "7".
     */
    public String getValue(String key) {

        String result = "";

        if (mResponseMap.containsKey(key)) {

            if ( mResponseMap.get(key) instanceof String) {
                result = (String) mResponseMap.get(key);
            }
        }

        return result;
    }

    public String getValue(String key1, String key2) {
        
        String result = "";
        
        if (mResponseMap.containsKey(key1)) {
            
            if ( mResponseMap.get(key1) instanceof HashMap) {
                HashMap<String, Object> lowerMapping = (HashMap<String, Object>) mResponseMap.get(key1);
                if (lowerMapping.containsKey(key2)) {
                    if ( lowerMapping.get(key2) instanceof String) {
                        result = (String) lowerMapping.get(key2);
                    }
                }
            }
        }

        return result;
    }

    public HashMap<String, Object> getRecord(String key) {

        // Returns the stored map itself rather than a copy, so changes made through it alter this
        // response.
        HashMap<String, Object> record = new HashMap<>();

        if (mResponseMap.containsKey(key)) {
            if ( mResponseMap.get(key) instanceof HashMap) {
                record = (HashMap<String, Object>) mResponseMap.get(key);
            }
        }

        return record;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    private HashMap<String, Object> parseResponse(String result) {

        HashMap<String, Object> parameter = new HashMap<>();

        if (result.equals("")) {
            Log.e(TAG, "Parse json response: empty http result");
        } else {
            try {
                JSONObject json =  new JSONObject(result);
                Iterator<String> keys = json.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // Numbers, booleans, arrays and JSON null are all stored as text. For example
                    // 7 becomes "7", [1,2] becomes "[1,2]", and null becomes "null".
                    String value = json.get(key).toString();

                    if (isJSONValid(value)) {
                        // Nested objects are parsed once by isJSONValid and again by this
                        // recursive call.
                        parameter.put(key, parseResponse(value));
                    } else {
                        parameter.put(key, value);
                    }

                    if (Constants.DBG) {
                        Log.d(TAG, "key: " + key);
                        Log.d(TAG, "value: " + value);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON fails at the JSONObject constructor, so the response map stays
                // empty.
                Log.e(TAG, "parseResponse Exception: " + e);
                e.printStackTrace();
            }
        }

        return parameter;
    }

    private boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Required by Parcelable so Bundle.getParcelable can rebuild the object through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<HttpResponse> CREATOR = new Parcelable.Creator<HttpResponse>() {
        @Override
        public HttpResponse createFromParcel(Parcel in) {
            return new HttpResponse(in);
        }

        @Override
        public HttpResponse[] newArray(int size) {
            return new HttpResponse[size];
        }
    };


}

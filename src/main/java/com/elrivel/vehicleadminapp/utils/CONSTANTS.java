/*
 * Holds the user-facing messages and the server endpoint URLs built from one base address. It also
 * provides static helpers that every screen calls: a lazily created Volley queue, a connectivity
 * check, an email check, debug logging and reading the saved session. All members are static, and
 * the request queue is the only field that changes.
 */
package com.elrivel.vehicleadminapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages, server URLs and small helpers shared by every screen.
 */
public class CONSTANTS {

    public static final String COMMON_EXCEPTION_MSG = "Something went wrong, please try again";
    public static final String NO_INTERNET_MSG = "Please check your internet connection";
    public static final String NO_DATA_MSG = "No data found";

    /**
     * The backend's address, a setting: the system property "vaapp.server", by default the stub
     * server on this machine.
     */
    public static final String BASE_URL = System.getProperty("vaapp.server", "http://localhost:8095/");

    /**
     * Each endpoint is BASE_URL plus a path with no leading slash, so the base must end in "/". A
     * base ending in ":8095" without the slash would give ":8095user/login".
     */
    public static final String URL_LOGIN = BASE_URL + "user/login";
    public static final String URL_FORGOT_PASSWORD = BASE_URL + "user/forgotPassword";
    public static final String URL_VERIFY_OTP = BASE_URL + "user/verifyOtp";
    public static final String URL_RESEND_OTP = BASE_URL + "user/resendOtp";
    public static final String URL_RESET_PASSWORD = BASE_URL + "user/resetPassword";
    public static final String URL_CHANGE_PASSWORD = BASE_URL + "user/changePassword";
    public static final String URL_LIST_USERS = BASE_URL + "user/list";
    public static final String URL_LIST_VEHICLES = BASE_URL + "vehicle/list";
    /**
     * This URL and URL_IMAGE end in a slash, unlike the others, which leaves room to append a
     * further path segment.
     */
    public static final String URL_VEHICLE_STATUS_CHANGE = BASE_URL + "vehicle/status/";
    public static final String URL_UPDATE_VEHICLE = BASE_URL + "vehicle/update";
    public static final String URL_ADD_VEHICLE_IMAGE = BASE_URL + "vehicle/addImage";
    public static final String URL_IMAGE = BASE_URL + "vehicle/";
    public static final String URL_LIST_ALL_BOOKING = BASE_URL + "booking/list";
    public static final String URL_CANCEL_BOOKING = BASE_URL + "booking/status";
    public static final String URL_LIST_TODAYS_BOOKING = BASE_URL + "booking/today";
    public static final String URL_LIST_FEEDBACK = BASE_URL + "booking/feedback";

    /**
     * A static field, so every screen shares one queue. It is built from the application context
     * so that it holds no reference to any activity.
     */
    private static RequestQueue requestQueue;

    /** The app's one request queue, started on first use and kept for every screen's requests. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // synchronized ensures that two first calls at once still create only one queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network at all. A network that is
        // still connecting also counts as offline here.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean emailValidator(String email) {
        // Uses Android's built-in email pattern matched against the whole string. For example,
        // "admin@" fails because nothing follows the @.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void printLog(String message) {
        // All logging goes at debug level under one tag, so filtering on "VAAPP" shows every
        // logged URL and reply.
        Log.d("VAAPP", message);
    }

    /**
     * The signed-in user that LoginActivity saved under "vaApp" in prefs "VAAPP"; empty when
     * nobody is signed in.
     */
    public static JSONObject getSession(Context context) throws JSONException {
        String session = context.getSharedPreferences("VAAPP", Context.MODE_PRIVATE).getString("vaApp", null);
        // Without a saved session this returns an empty object, so reading a key from it throws
        // JSONException. A stored value that is not valid JSON throws here.
        return new JSONObject(session == null ? "{}" : session);
    }
}

/*
 * Shows a list of bookings fetched from the server and lets the admin mark a listed booking
 * Complete. onCreate and onResume both call getAllBookings, which posts a sort request through the
 * shared Volley queue. Its callback keeps the bookings that match the "bookingType" intent extra
 * and binds them to BookingAdapter. From a row, the admin confirms in a dialog, cancelBooking
 * posts a status update, and a success response calls getAllBookings again. The progress
 * container, spinner and message label are shared fields that every callback toggles to show
 * loading, empty, server-message or error states.
 */
package com.elrivel.vehicleadminapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivel.vehicleadminapp.utils.CONSTANTS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllBookingsActivity extends AppCompatActivity {

    /**
     * Filter from the "bookingType" intent extra: "Cancel" keeps only bookings whose status is
     * Cancel, "All" keeps every booking, and any other value keeps none, so the no-data message
     * appears.
     */
    String bookingType;
    ProgressBar pbLoading;
    TextView tvLoading;
    LinearLayout llProgressBar;
    /**
     * Session object read once in onCreate; its "userNumber" is reused by onResume, by each
     * refetch and by the body built in cancelBooking.
     */
    JSONObject userObject;
    ListView lvBookings;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_all_bookings);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Bookings");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            userObject = CONSTANTS.getSession(AllBookingsActivity.this);
            lvBookings = findViewById(R.id.lvMyBookings);
            tvLoading = findViewById(R.id.tvLoading);
            llProgressBar = findViewById(R.id.llProgressBar);
            pbLoading = findViewById(R.id.pbLoading);

            // Read before the first fetch because the response callback filters on it.
            bookingType = getIntent().getStringExtra("bookingType");

            if (CONSTANTS.haveNetworkConnection(AllBookingsActivity.this)) {
                getAllBookings(userObject.getString("userNumber"));
            } else {
                Toast.makeText(AllBookingsActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AllBookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts a list request to URL_LIST_ALL_BOOKING. The response is copied into a new JSONArray
     * filtered by bookingType, and that array backs a new BookingAdapter. The adapter replaces the
     * one from any earlier call.
     */
    private void getAllBookings(final String userNumber) {
        try {

            // Loading state is shown before the request is sent; each callback then decides which
            // parts stay visible.
            llProgressBar.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);

            // Body sent is {"orderBy":"bookingId","orderType":"DESC"}, which asks the server for
            // the highest booking id first.
            JSONObject bookingObj = new JSONObject();
            bookingObj.put("orderBy", "bookingId");
            bookingObj.put("orderType", "DESC");

            CONSTANTS.printLog("all booking list urlll " + CONSTANTS.URL_LIST_ALL_BOOKING + " booking obj " + bookingObj.toString());
            JsonObjectRequest bookingList = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_LIST_ALL_BOOKING,
                    bookingObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        pbLoading.setVisibility(View.GONE);
                        CONSTANTS.printLog("response of all bookings " + response.toString());
                        // "status" here is a field inside the JSON body, not the HTTP code. Any
                        // value other than 200 puts the server's "message" in the label and in a
                        // toast.
                        if (response.getInt("status") == 200) {

                            // An empty result leaves the container visible so tvLoading shows the
                            // no-data text. Clearing the adapter removes rows left from an earlier
                            // load.
                            if (response.getJSONArray("result").length() == 0) {
                                tvLoading.setText(CONSTANTS.NO_DATA_MSG);
                                lvBookings.setAdapter(null);
                            } else {
                                // The container is hidden before filtering; if the filter keeps
                                // nothing it is shown again below.
                                llProgressBar.setVisibility(View.GONE);

                                JSONArray allBookingArr = new JSONArray();
                                // Example: three results with statuses Cancel, Complete and
                                // Pending give one row for "Cancel" and three for "All". If the
                                // extra was missing, bookingType is null, equalsIgnoreCase throws
                                // and the catch shows the common error toast.
                                for (int i = 0; i < response.getJSONArray("result").length(); i++) {

                                    if (bookingType.equalsIgnoreCase("Cancel")) {
                                        if (response.getJSONArray("result").getJSONObject(i).getString("status").equalsIgnoreCase("Cancel")) {
                                            allBookingArr.put(response.getJSONArray("result").getJSONObject(i));
                                        }
                                    } else if (bookingType.equalsIgnoreCase("All")) {
                                        allBookingArr.put(response.getJSONArray("result").getJSONObject(i));
                                    }

                                }

                                // Only a non-empty filtered array gets an adapter; otherwise the
                                // no-data state is restored with the spinner hidden.
                                if (allBookingArr.length() > 0) {
                                    BookingAdapter bookingAdapter = new BookingAdapter(AllBookingsActivity.this, allBookingArr);
                                    lvBookings.setAdapter(bookingAdapter);
                                } else {
                                    llProgressBar.setVisibility(View.VISIBLE);
                                    pbLoading.setVisibility(View.GONE);
                                    tvLoading.setText(CONSTANTS.NO_DATA_MSG);
                                    lvBookings.setAdapter(null);
                                }

                            }
                        } else {
                            tvLoading.setText(response.getString("message"));
                            Toast.makeText(AllBookingsActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(AllBookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    llProgressBar.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    tvLoading.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                    Toast.makeText(AllBookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            // Every call hands its request to the app's one queue.
            RequestQueue queue = CONSTANTS.getRequestQueue(AllBookingsActivity.this);
            // First timeout is 5000 ms; the retry count and backoff multiplier are Volley's
            // defaults.
            bookingList.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(bookingList);
        } catch (Exception e) {
            // Reached when building the body or the request throws, before anything is queued.
            e.printStackTrace();
            Toast.makeText(AllBookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (CONSTANTS.haveNetworkConnection(AllBookingsActivity.this)) {
                getAllBookings(userObject.getString("userNumber"));
            } else {
                Toast.makeText(AllBookingsActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the filtered booking array to list rows by position. Actions are wired per row and
     * read the booking at that position when tapped.
     */
    private class BookingAdapter extends BaseAdapter {

        Activity activity;
        JSONArray adptDataArr;
        LayoutInflater layoutInflater;

        public BookingAdapter(FragmentActivity activity, JSONArray allBookingArr) {
            this.activity = activity;
            this.adptDataArr = allBookingArr;
            this.layoutInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return adptDataArr.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = layoutInflater.inflate(R.layout.all_booking_list_item, null);
            try {

                TextView tvBookingAddr = view.findViewById(R.id.tvBookingAddr);
                TextView tvBookingDate = view.findViewById(R.id.tvBookingDate);
                TextView tvVehicleName = view.findViewById(R.id.tvVehicleName);
                TextView tvBookingTime = view.findViewById(R.id.tvBookingTime);
                TextView tvCancelBooking = view.findViewById(R.id.tvCancelBooking);
                TextView tvStatus = view.findViewById(R.id.tvStatus);
                View vHorizontal = view.findViewById(R.id.vHorizontal);
                TextView tvBookingDateFromTo = view.findViewById(R.id.tvBookingDateFromTo);
                TextView tvTripFeedback = view.findViewById(R.id.tvTripFeedback);
                TextView tvUserMobile = view.findViewById(R.id.tvUserMobile);
                TextView tvUserName = view.findViewById(R.id.tvUserName);

                // Example: pickAddress "A" and dropAddress "B" give "Address : Pick up : A , Drop
                // : B".
                String pickUpAddr = "Address : Pick up : " + adptDataArr.getJSONObject(position).getString("pickAddress") + " , ";
                String dropAddr = "Drop : " + adptDataArr.getJSONObject(position).getString("dropAddress");
                String finalAddr = pickUpAddr + dropAddr;

                tvBookingAddr.setText(finalAddr);

                String bookingDate = "Booking date : " + adptDataArr.getJSONObject(position).getString("bookingDate");

                tvBookingDate.setText(bookingDate);

                String bookingDateFromTo = "Booked from : " + adptDataArr.getJSONObject(position).getString("fromDate") + " To " + adptDataArr.getJSONObject(position).getString("toDate");

                tvBookingDateFromTo.setText(bookingDateFromTo);

                String pickUpTime = "Time : " + " Pick up : " + " " + adptDataArr.getJSONObject(position).getString("pickupTime") + ", ";
                String dropTime = "Drop : " + " " + adptDataArr.getJSONObject(position).getString("dropTime");

                tvBookingTime.setText(pickUpTime + dropTime);

                // Name and number come from the nested "vehicle" object, shown as "Name (Number)".
                tvVehicleName.setText(adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("vehicleName") + " (" + adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("vehicleNumber") + ")");

                String status = "STATUS : " + adptDataArr.getJSONObject(position).getString("status").toUpperCase();

                tvStatus.setText(status);

                tvUserMobile.setText("Customer mobile : " + adptDataArr.getJSONObject(position).getJSONObject("user").getString("mobileNumber"));
                tvUserName.setText("Customer : " + adptDataArr.getJSONObject(position).getJSONObject("user").getString("userName"));

                // A Complete booking hides the action text and its divider; other statuses show
                // them, except Cancel, which the next check hides again.
                if (adptDataArr.getJSONObject(position).getString("status").equalsIgnoreCase("Complete")) {
                    tvCancelBooking.setVisibility(View.GONE);
                    vHorizontal.setVisibility(View.GONE);
                } else {
                    vHorizontal.setVisibility(View.VISIBLE);
                    tvCancelBooking.setVisibility(View.VISIBLE);
                }

                if (adptDataArr.getJSONObject(position).getString("status").equalsIgnoreCase("Cancel")) {
                    tvCancelBooking.setVisibility(View.GONE);
                    vHorizontal.setVisibility(View.GONE);
                }

                // org.json returns the text "null" for a JSON null, so this hides the feedback
                // line both for a null value and for the literal string "null".
                if ("null".equals(adptDataArr.getJSONObject(position).getString("feedBack"))) {
                    tvTripFeedback.setVisibility(View.GONE);
                } else {

                    String feedbackAndRating = "";

                    // Example: noOfStars "4" and feedBack "Good" give "Feedback : 4 Stars, Good".
                    // An empty noOfStars gives "Feedback : Good".
                    if (!adptDataArr.getJSONObject(position).getString("noOfStars").isEmpty()) {
                        feedbackAndRating = adptDataArr.getJSONObject(position).getString("noOfStars") + " Stars, ";
                    }
                    feedbackAndRating = feedbackAndRating + adptDataArr.getJSONObject(position).getString("feedBack");
                    tvTripFeedback.setText("Feedback : " + feedbackAndRating);
                }

                // Opens a YES/NO confirmation dialog. NO only closes it; YES reads the ids and
                // calls cancelBooking when a network is available.
                tvCancelBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            new AlertDialog.Builder(activity).setTitle("Action")
                                    .setMessage("Are you sure, do you want to complete the trip ?").setNegativeButton("NO", null)
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {

                                                // The ids are read at tap time from the position
                                                // captured when the row was built.
                                                String bookingId = adptDataArr.getJSONObject(position).getString("bookingId");
                                                String vehicleId = adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("vehicleId");

                                                if (CONSTANTS.haveNetworkConnection(AllBookingsActivity.this)) {
                                                    cancelBooking(bookingId, vehicleId);
                                                } else {
                                                    Toast.makeText(AllBookingsActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setCancelable(true).create().show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call, so no call permission is needed.
                tvUserMobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String number = adptDataArr.getJSONObject(position).getJSONObject("user").getString("mobileNumber");
                            String phoneNumber = "tel:" + number;
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(phoneNumber));
                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Posts a status change of "Complete" for one booking to URL_CANCEL_BOOKING. A 200 status in
     * the body triggers a fresh getAllBookings, so the row reflects the new status.
     */
    private void cancelBooking(final String bookingId, final String vehicleId) {
        try {

            llProgressBar.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);

            JSONObject bookingObj = new JSONObject();
            // On a new object, accumulate stores each key once, like put. The body carries the
            // session user number, the vehicle id, the booking id and the status "Complete".
            bookingObj.accumulate("userNo", userObject.getString("userNumber"));
            bookingObj.accumulate("vehId", vehicleId);
            bookingObj.accumulate("bookingId", bookingId);
            bookingObj.accumulate("status", "Complete");

            CONSTANTS.printLog("cancel booking urlll " + CONSTANTS.URL_CANCEL_BOOKING + " booking obj " + bookingObj.toString());
            JsonObjectRequest cancelReq = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_CANCEL_BOOKING,
                    bookingObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The spinner is hidden here and shown again by getAllBookings on
                        // success.
                        pbLoading.setVisibility(View.GONE);
                        CONSTANTS.printLog("response of cancel bookings " + response.toString());
                        // As in the list call, this is the body's status field. A failure leaves
                        // the current list in place and shows the server's message.
                        if (response.getInt("status") == 200) {

                            if (CONSTANTS.haveNetworkConnection(AllBookingsActivity.this)) {
                                // The refetch reuses the current bookingType filter, so with
                                // "Cancel" the updated booking does not appear.
                                getAllBookings(userObject.getString("userNumber"));
                            } else {
                                Toast.makeText(AllBookingsActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            tvLoading.setText(response.getString("message"));
                            Toast.makeText(AllBookingsActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(AllBookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // Same error state as the list request: the container is visible, the spinner
                    // hidden and the common error text shown.
                    llProgressBar.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    tvLoading.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                    Toast.makeText(AllBookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            RequestQueue queue = CONSTANTS.getRequestQueue(AllBookingsActivity.this);
            // Uses the same 5000 ms first timeout and Volley default retries as the list request.
            cancelReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(cancelReq);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AllBookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }
}

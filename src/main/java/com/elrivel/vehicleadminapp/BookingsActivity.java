/*
 * Shows a list of bookings. It posts an empty JSON body to CONSTANTS.URL_LIST_TODAYS_BOOKING
 * through Volley and hands the response's result array to the inner BookingAdapter, which builds
 * one row per booking. getTodaysBookings runs from onCreate and again from onResume, each time
 * only when CONSTANTS.haveNetworkConnection passes. The fields tvLoading, llProgressBar and
 * pbLoading form one status area that the request and its callbacks switch between loading,
 * no-data, error and hidden, while lvBookings gets a new adapter on each successful non-empty
 * fetch.
 */
package com.elrivel.vehicleadminapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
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

public class BookingsActivity extends AppCompatActivity {
    /**
     * Filled from CONSTANTS.getSession; both fetch paths read its "userNumber" string, and a
     * missing key throws JSONException inside their try blocks.
     */
    JSONObject userObject;

    /**
     * These three views form the status area shared by every fetch outcome. llProgressBar is the
     * container, pbLoading the spinner and tvLoading the text. Before a fetch, the container and
     * spinner are visible. A non-empty result hides the container, while an empty result or an
     * error hides only the spinner so the text stays readable.
     */
    TextView tvLoading;
    LinearLayout llProgressBar;
    ProgressBar pbLoading;

    ListView lvBookings;
    /**
     * Sets up the toolbar, whose navigation arrow just finishes the activity, binds the views and
     * starts the first fetch. The activity_all_vehicle layout is reused here, so the list is found
     * by R.id.lvVehicle. Any exception in setup, including a session without "userNumber", is
     * caught and shown as the generic toast.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.activity_all_vehicle);
            Toolbar toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle("Today's bookings");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            userObject = CONSTANTS.getSession(this);
            lvBookings = findViewById(R.id.lvVehicle);
            tvLoading = findViewById(R.id.tvLoading);
            llProgressBar = findViewById(R.id.llProgressBar);
            pbLoading = findViewById(R.id.pbLoading);
            // Offline, no request is queued and the toast is the only feedback.
            if (CONSTANTS.haveNetworkConnection(this)) {
                getTodaysBookings(userObject.getString("userNumber"));
            } else {
                Toast.makeText(BookingsActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(BookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get today's bookings list
     */
    private void getTodaysBookings(String userPhoneNumber){

        try {
            // Both views are shown again at the start of every fetch, because an earlier result or
            // error may have hidden the spinner or the whole container.
            llProgressBar.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);
            // The POST body is a fresh empty object, so the request carries {}.
            JSONObject bookingObj = new JSONObject();
            CONSTANTS.printLog("todays booking list urlll "+ CONSTANTS.URL_LIST_TODAYS_BOOKING+" booking obj "+bookingObj.toString());

            // Volley serialises bookingObj as the body and passes the parsed reply to the
            // listener. The anonymous subclass at the end only supplies headers.
            JsonObjectRequest bookingReq = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_LIST_TODAYS_BOOKING, bookingObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        pbLoading.setVisibility(View.GONE);
                        CONSTANTS.printLog("response of todays bookings " + response.toString());
                        // The "status" field inside the JSON body, not the HTTP code, picks the
                        // branch. A value of 200 fills or clears the list, and any other value
                        // shows the server's "message". A body without "status" throws into the
                        // catch below.
                        switch (response.getInt("status")) {
                            case 200:
                                // On an empty array only the spinner goes away. The container
                                // stays visible so the no-data text shows, and the rows of an
                                // earlier fetch are taken off the list.
                                if (response.getJSONArray("result").length() == 0) {
                                    tvLoading.setText(CONSTANTS.NO_DATA_MSG);
                                    lvBookings.setAdapter(null);
                                } else {
                                   // Only this branch hides the whole container. The new adapter
                                   // replaces any list from an earlier fetch: 3 rows followed by a
                                   // reply with 5 shows just the 5.
                                   llProgressBar.setVisibility(View.GONE);
                                   lvBookings.setAdapter(new BookingAdapter(BookingsActivity.this,response.getJSONArray("result")));
                                }
                                break;
                            default:
                                // llProgressBar keeps whatever visibility it had, so this text is
                                // seen only while the container is still shown. The toast carries
                                // the same message in every case.
                                tvLoading.setText(response.getString("message"));
                                Toast.makeText(BookingsActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                                break;
                        }
                    } catch (Exception e) {
                        // A malformed body, such as "result" missing or not an array, ends here.
                        // The spinner was already hidden at the top of onResponse, so it does not
                        // keep spinning.
                        e.printStackTrace();
                        Toast.makeText(BookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // The container is forced visible again because an earlier successful fetch
                    // may have hidden it. Without this the error text would not be seen.
                    llProgressBar.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    tvLoading.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                    Toast.makeText(BookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
            }){
                // Returns a new map holding only the JSON content type; nothing else is added to
                // the request's headers.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            // A fetch is queued once in onCreate and again on each onResume.
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(BookingsActivity.this);
            // The first attempt times out after 5000 ms. Volley's default retry count allows one
            // more attempt, with the timeout grown by the backoff multiplier of 1 to 10000 ms,
            // before onErrorResponse runs.
            bookingReq.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(bookingReq);
        }catch (Exception e){
            // A failure before queueing, such as an unbound view, means no request is sent; the
            // generic toast is shown instead.
            e.printStackTrace();
            Toast.makeText(BookingsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Either of the two early replies may arrive last and set the list. Unlike in onCreate, an
     * exception here is only printed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (CONSTANTS.haveNetworkConnection(this)) {
                getTodaysBookings(userObject.getString("userNumber"));
            } else {
                Toast.makeText(BookingsActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adapts the "result" array to rows. getCount is the array length, and getView reads the JSON
     * object at its position directly, so getItem and getItemId carry no data.
     */
    class BookingAdapter extends BaseAdapter{

        Activity activity;
        /**
         * Kept by reference from the response and read afresh on every getView and click.
         */
        JSONArray adptDataArr;
        LayoutInflater layoutInflater;
        public BookingAdapter(FragmentActivity activity,JSONArray adptDataArr) {
            this.activity = activity;
            this.adptDataArr = adptDataArr;
            layoutInflater =  LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return adptDataArr.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so an owner line
            // hidden with GONE for one booking never stays hidden in another row.
            convertView = layoutInflater.inflate(R.layout.booking_list_item, null);
            // Each booking needs "pickAddress", "dropAddress", "bookingDate", "pickupTime",
            // "dropTime", "fromDate", "toDate", a "user" object and a "vehicle" object. The first
            // missing key throws, and the row is returned with only the fields set before that
            // point.
            try{
                final TextView tvBookingAddr = convertView.findViewById(R.id.tvBookingAddr);
                final TextView tvBookingDate = convertView.findViewById(R.id.tvBookingDate);
                final TextView tvUserMobile = convertView.findViewById(R.id.tvUserMobile);
                final TextView tvUserName = convertView.findViewById(R.id.tvUserName);
                final TextView tvVehicleOwner = convertView.findViewById(R.id.tvVehicleOwner);
                final TextView tvVehicleName = convertView.findViewById(R.id.tvVehicleName);
                final TextView tvVehicleOwnerNo = convertView.findViewById(R.id.tvVehicleOwnerNo);
                final TextView tvBookingTime = convertView.findViewById(R.id.tvBookingTime);
                final TextView tvBookingDateFromTo = convertView.findViewById(R.id.tvBookingDateFromTo);

                tvBookingAddr.setText("Address : Pick up : "+adptDataArr.getJSONObject(position).getString("pickAddress") +" , Drop : "+ adptDataArr.getJSONObject(position).getString("dropAddress"));
                tvBookingDate.setText("Date : "+adptDataArr.getJSONObject(position).getString("bookingDate"));
                tvBookingTime.setText("Time :  Pick up :  "+adptDataArr.getJSONObject(position).getString("pickupTime") +", Drop :  "+ adptDataArr.getJSONObject(position).getString("dropTime"));
                tvUserMobile.setText("Customer mobile : "+adptDataArr.getJSONObject(position).getJSONObject("user").getString("mobileNumber"));
                tvUserName.setText("Customer : "+adptDataArr.getJSONObject(position).getJSONObject("user").getString("userName"));
                tvBookingDateFromTo.setText("Booked from : "+adptDataArr.getJSONObject(position).getString("fromDate")+" To "+adptDataArr.getJSONObject(position).getString("toDate"));
                // org.json's getString turns a JSON null into the text "null", so that text marks
                // an absent owner. The line is then hidden instead of reading "Vehicle owner :
                // null". A literal "null" string is treated the same.
                if("null".equals(adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("carOwner"))){
                    tvVehicleOwner.setVisibility(View.GONE);
                }else {
                    tvVehicleOwner.setText("Vehicle owner : "+ adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("carOwner"));
                }

                if("null".equals(adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("mobile"))){
                    tvVehicleOwnerNo.setVisibility(View.GONE);
                }else {
                    tvVehicleOwnerNo.setText("Owner number : "+ adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("mobile"));
                }
                // Name then number in brackets: vehicleName Sedan with vehicleNumber 42 shows
                // "Sedan (42)".
                tvVehicleName.setText(adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("vehicleName") +" ("+adptDataArr.getJSONObject(position).getJSONObject("vehicle").getString("vehicleNumber")+")");

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                    }
                });
                // Tapping the customer mobile opens the dialer with the number filled in;
                // ACTION_DIAL does not place the call itself. The number is read again at the
                // captured position when tapped, and a failure there is only printed.
                tvUserMobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // A mobileNumber of 9876543210 gives the URI tel:9876543210.
                            String uri = "tel:" + adptDataArr.getJSONObject(position).getJSONObject("user").getString("mobileNumber") ;
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }

            return convertView;
        }
    }
}

/*
 * Lists vehicle records. It posts an empty JSON body to CONSTANTS.URL_LIST_FEEDBACK through Volley
 * and shows each element of the response's result array as a row built by the inner
 * VehicleAdapter, with status, rate, description, capacity, number, name and owner details.
 * getAllFeedbacks runs from onCreate and again from onResume when CONSTANTS.haveNetworkConnection
 * passes. tvLoading, llProgressBar and pbLoading form one status area that the fetch and its
 * callbacks switch between loading, no-data, error and hidden.
 */
package com.elrivel.vehicleadminapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class FeedbackActivity extends AppCompatActivity {
    /**
     * Supplies the "userNumber" read before each fetch; a missing key throws inside the caller's
     * try.
     */
    JSONObject userObject;
    ListView lvVehicle;
    /**
     * Status area: llProgressBar is the container, pbLoading its spinner and tvLoading the no-data
     * or error text. The callbacks set their visibility independently, so each outcome leaves a
     * different mix shown.
     */
    TextView tvLoading;
    LinearLayout llProgressBar;
    ProgressBar pbLoading;


    /**
     * Reuses the activity_all_vehicle layout and its list id, sets the title and a back arrow that
     * finishes the activity, then starts the first fetch. Any setup exception, including an
     * unreadable session value, ends in the generic toast.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.activity_all_vehicle);
            Toolbar toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle("All vehicles");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            userObject = CONSTANTS.getSession(this);
            lvVehicle = findViewById(R.id.lvVehicle);
            tvLoading = findViewById(R.id.tvLoading);
            llProgressBar = findViewById(R.id.llProgressBar);
            pbLoading = findViewById(R.id.pbLoading);
            // Offline, no request is queued and the toast is the only feedback.
            if (CONSTANTS.haveNetworkConnection(this)) {
                getAllFeedbacks(userObject.getString("userNumber"));
            } else {
                Toast.makeText(FeedbackActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(FeedbackActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get feedback list
     */
    private void getAllFeedbacks(String userPhoneNumber){

        try {
            // Spinner and container are shown again on every fetch, since an earlier result or
            // error may have hidden them.
            llProgressBar.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);
            // The POST body is an empty object, sent as {}.
            JSONObject feedbackObj = new JSONObject();
            CONSTANTS.printLog("feedbacks list urlll "+ CONSTANTS.URL_LIST_FEEDBACK+" feedback obj "+feedbackObj.toString());

            // The first listener gets the parsed reply body. The error listener gets network
            // failures, timeouts once retries run out, and non-2xx replies.
            JsonObjectRequest feedbackReq = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_LIST_FEEDBACK, feedbackObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        pbLoading.setVisibility(View.GONE);
                        CONSTANTS.printLog("response of feedback " + response.toString());
                        // Branches on the "status" field inside the JSON body. A value of 200
                        // replaces or clears the list, and anything else shows the server's
                        // "message". A body lacking "status" throws into the catch below.
                        switch (response.getInt("status")) {
                            case 200:
                                // With no records the spinner hides but the container stays so the
                                // no-data text is visible. A list from an earlier fetch is taken
                                // away.
                                if (response.getJSONArray("result").length() == 0) {
                                    tvLoading.setText(CONSTANTS.NO_DATA_MSG);
                                    lvVehicle.setAdapter(null);
                                } else {
                                   // Only a non-empty result hides the whole status area. A fresh
                                   // adapter replaces any list from an earlier fetch.
                                   llProgressBar.setVisibility(View.GONE);
                                   lvVehicle.setAdapter(new VehicleAdapter(FeedbackActivity.this,response.getJSONArray("result")));
                                }
                                break;
                            default:
                                // The container's visibility is left as it was, so if an earlier
                                // successful fetch hid it, this text stays unseen and the toast is
                                // the visible signal.
                                tvLoading.setText(response.getString("message"));
                                Toast.makeText(FeedbackActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                                break;
                        }
                    } catch (Exception e) {
                        // A body whose "result" is missing or not an array ends here; the spinner
                        // was already hidden at the top of onResponse.
                        e.printStackTrace();
                        Toast.makeText(FeedbackActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // Shown again in case an earlier success hid the container, so the error text
                    // is readable.
                    llProgressBar.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    tvLoading.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                    Toast.makeText(FeedbackActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
            }){
                // Sends only the JSON content type as a header, in a map built afresh for each
                // call.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(FeedbackActivity.this);
            // The first attempt times out after 5000 ms. Volley's default retry count allows one
            // more attempt, its timeout grown by the backoff multiplier of 1 to 10000 ms, before
            // the error callback runs.
            feedbackReq.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(feedbackReq);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(FeedbackActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On first start this follows onCreate, so two requests are queued and whichever reply arrives
     * last sets the list. Exceptions here are only printed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (CONSTANTS.haveNetworkConnection(this)) {
                getAllFeedbacks(userObject.getString("userNumber"));
            } else {
                Toast.makeText(FeedbackActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adapter over the result array. The row count is the array length and each getView reads the
     * element at its position, so getItem and getItemId hold no data.
     */
    private class VehicleAdapter extends BaseAdapter{

        Activity activity;
        JSONArray adptDataArr;
        LayoutInflater layoutInflater;
        public VehicleAdapter(FragmentActivity activity,JSONArray adptDataArr) {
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
            // Inflated fresh on each call, so a view hidden for one vehicle cannot stay hidden in
            // another row.
            convertView = layoutInflater.inflate(R.layout.feedback_list_item, null);
            try{
                final ImageView ivVehicle = convertView.findViewById(R.id.ivVehicle);
                final TextView tvVehicleStatus = convertView.findViewById(R.id.tvVehicleStatus);
                final TextView tvVehicleRateCard = convertView.findViewById(R.id.tvVehicleRateCard);
                final TextView tvVehicleDesc = convertView.findViewById(R.id.tvVehicleDesc);
                final TextView tvVehicleCapacity = convertView.findViewById(R.id.tvVehicleCapacity);
                final TextView tvVehicleNumber = convertView.findViewById(R.id.tvVehicleNumber);
                final TextView tvVehicleName = convertView.findViewById(R.id.tvVehicleName);
                final TextView tvOwnerMobile = convertView.findViewById(R.id.tvOwnerMobile);
                final TextView tvOwnerName = convertView.findViewById(R.id.tvOwnerName);
                final TextView tvAddImage = convertView.findViewById(R.id.tvAddImage);

                // getBoolean needs "activeStatus" present and convertible to a boolean. Otherwise
                // it throws, and the rest of the row stays as inflated.
                if(adptDataArr.getJSONObject(position).getBoolean("activeStatus")){
                    tvVehicleStatus.setText("STATUS : ACTIVE");
                }else {
                    tvVehicleStatus.setText("STATUS : INACTIVE");
                }
                // getString converts non-string values to text, so a seatingCapacity of 4 shows as
                // "Seating capacity : 4". A missing key throws and leaves later fields unfilled.
                tvVehicleRateCard.setText("Rate : "+adptDataArr.getJSONObject(position).getString("rateCard"));
                tvVehicleDesc.setText("Description : "+ adptDataArr.getJSONObject(position).getString("description"));
                tvVehicleCapacity.setText("Seating capacity : "+adptDataArr.getJSONObject(position).getString("seatingCapacity"));
                tvVehicleNumber.setText("Number : "+adptDataArr.getJSONObject(position).getString("vehicleNumber"));
                // A JSON null comes back from getString as the text "null", which hides the name
                // view. The same test follows for "mobile" and "carOwner".
                if("null".equals(adptDataArr.getJSONObject(position).getString("vehicleName"))){
                    tvVehicleName.setVisibility(View.GONE);
                }else {
                    tvVehicleName.setText(adptDataArr.getJSONObject(position).getString("vehicleName"));
                }

                if("null".equals(adptDataArr.getJSONObject(position).getString("mobile"))){
                    tvOwnerMobile.setVisibility(View.GONE);
                }else {
                    tvOwnerMobile.setText("Mobile : "+adptDataArr.getJSONObject(position).getString("mobile"));
                }
                if("null".equals(adptDataArr.getJSONObject(position).getString("carOwner"))){
                    tvOwnerName.setVisibility(View.GONE);
                }else {
                    tvOwnerName.setText(adptDataArr.getJSONObject(position).getString("carOwner"));
                }
            }catch (Exception e){
                // Errors in any field are only printed; the partly filled row is still returned.
                e.printStackTrace();
            }

            return convertView;
        }
    }
}

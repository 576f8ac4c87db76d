/*
 * Lists the admin's vehicles from the server, filtered to active, inactive or all according to the
 * "vehicleType" intent extra, and lets each row toggle the vehicle's status, open an image upload
 * screen or open an edit screen. onCreate binds the views and session, then getAllVehicles posts
 * to the list endpoint; its response is filtered into a new JSONArray that VehicleAdapter renders.
 * A status toggle asks for confirmation, calls changeVehicleStatus, and on a 200 reply reloads the
 * list through getAllVehicles. onResume repeats the load, so returning from the edit or image
 * screen shows fresh data. The llProgressBar, pbLoading and tvLoading views together serve as the
 * loading, empty and error indicator for the list.
 */
package com.elrivel.vehicleadminapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.elrivel.vehicleadminapp.utils.CONSTANTS;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllVehicleActivity extends AppCompatActivity {

    /**
     * Container for the spinner and status text; it stays visible while loading and whenever there
     * is nothing to list, and is hidden only when at least one row is shown.
     */
    LinearLayout llProgressBar;
    ProgressBar pbLoading;
    TextView tvLoading;
    ListView lvVehicle;
    /**
     * Session record from CONSTANTS.getSession; its "userNumber" value is read before every list
     * load, so a session without that key makes the load throw and fall into the catch blocks.
     */
    JSONObject userObject;

    /**
     * Created anew for each status change and dismissed by either Volley callback, so only one
     * status request is expected to be in flight at a time.
     */
    ProgressDialog progressDialog;

    /**
     * Filter from the launching intent: "true" keeps active vehicles, "false" keeps inactive ones,
     * and any other non-null text keeps every vehicle; the comparison ignores case. If the extra
     * is absent this is null and the filter loop throws, which the response handler turns into the
     * generic error toast.
     */
    String activeStatus;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_all_vehicle);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // getSupportActionBar only returns the toolbar after setSupportActionBar above, so
            // this order must stay.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Vehicles");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Everything after setContentView sits in one try block, so a failure anywhere, such
            // as a missing view or session field, shows the generic error toast and leaves the
            // screen partly set up.
            userObject = CONSTANTS.getSession(this);

            lvVehicle = findViewById(R.id.lvVehicle);
            tvLoading = findViewById(R.id.tvLoading);
            llProgressBar = findViewById(R.id.llProgressBar);
            pbLoading = findViewById(R.id.pbLoading);

            activeStatus=getIntent().getStringExtra("vehicleType");


            CONSTANTS.printLog("active statusss "+activeStatus);

            // Without a connection no request is queued and the indicator area keeps whatever text
            // the layout gives it.
            if(CONSTANTS.haveNetworkConnection(this))
            {
                getAllVehicles(userObject.getString("userNumber"));
            }
            else
            {
                Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Fetches the full vehicle list with a POST and fills the ListView asynchronously; results
     * arrive on Volley's callbacks, so this returns before the list is updated. The request body
     * is an empty JSON object.
     */
    private void getAllVehicles(String mobile){
        try {

            // Shows the indicator before sending; the callbacks below decide whether it stays
            // (empty, error) or goes (rows to show).
            llProgressBar.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);

            JSONObject vehicle_obj = new JSONObject();



            CONSTANTS.printLog("vehicles list urlll " + CONSTANTS.URL_LIST_VEHICLES+ " vehicle obj "+vehicle_obj.toString());

            // Volley parses the reply as a JSONObject; the handler expects an integer "status",
            // and on 200 a "result" array whose items carry a boolean "activeStatus" plus the
            // string fields the adapter reads.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST,CONSTANTS.URL_LIST_VEHICLES , vehicle_obj, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                pbLoading.setVisibility(View.GONE);

                                CONSTANTS.printLog("response of vehicles " + response.toString());

                                // A body with a status other than 200 is not a Volley error, so it
                                // is handled here by showing the server's "message" both in the
                                // indicator text and as a toast.
                                if (response.getInt("status") == 200) {

                                    // An empty result leaves the indicator container visible with
                                    // the spinner hidden and the no-data text, and clears any
                                    // previous adapter so rows from an earlier load disappear.
                                    if (response.getJSONArray("result").length() == 0) {

                                        tvLoading.setText(CONSTANTS.NO_DATA_MSG);
                                        lvVehicle.setAdapter(null);

                                    } else {


                                        // Hidden before filtering; if the filter later keeps
                                        // nothing, the else branch below makes it visible again.
                                        llProgressBar.setVisibility(View.GONE);

                                        // Built fresh on each load so rows from an earlier load
                                        // never carry over. Example: a result of three vehicles
                                        // with activeStatus true, false, true and filter "true"
                                        // yields a two-element array.
                                        JSONArray vehicleArr = new JSONArray();

                                        for (int i = 0; i < response.getJSONArray("result").length(); i++) {

                                            // check active and inactive vehicles

                                            if(activeStatus.equalsIgnoreCase("true")){
                                                // active vehicles
                                                if(response.getJSONArray("result").getJSONObject(i).getBoolean("activeStatus")){
                                                    vehicleArr.put(response.getJSONArray("result").getJSONObject(i));
                                                }
                                            }
                                            else if(activeStatus.equalsIgnoreCase("false")){

                                                //inactive vehicles
                                                if(!response.getJSONArray("result").getJSONObject(i).getBoolean("activeStatus")){
                                                    vehicleArr.put(response.getJSONArray("result").getJSONObject(i));
                                                }
                                            }
                                            else {
                                                // any other filter value: all vehicles
                                                vehicleArr.put(response.getJSONArray("result").getJSONObject(i));
                                            }
                                        }

                                        // Filtering can empty a non-empty result, e.g. filter
                                        // "false" when every vehicle is active, so the no-data
                                        // state is re-shown here as well.
                                        if (vehicleArr.length() > 0) {

                                            VehicleAdapter vehicleAdapter = new VehicleAdapter(AllVehicleActivity.this, vehicleArr);
                                            lvVehicle.setAdapter(vehicleAdapter);


                                        } else {
                                            llProgressBar.setVisibility(View.VISIBLE);
                                            pbLoading.setVisibility(View.GONE);
                                            tvLoading.setText(CONSTANTS.NO_DATA_MSG);
                                            lvVehicle.setAdapter(null);
                                        }
                                    }
                                } else {
                                    // server reported an error status
                                    tvLoading.setText(response.getString("message"));
                                    Toast.makeText(AllVehicleActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(AllVehicleActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            // Network failure, timeout after the retries, or a non-2xx HTTP reply
                            // lands here rather than in onResponse; it leaves the container
                            // visible with the error text.
                            llProgressBar.setVisibility(View.VISIBLE);
                            pbLoading.setVisibility(View.GONE);
                            tvLoading.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                            Toast.makeText(AllVehicleActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();

                        }
                    }) {
                // Declares the body as UTF-8 JSON; no authentication header is added.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }

            };

            // Volley delivers its callbacks on the main thread, which is why the listeners above
            // can change views directly.
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            // Each attempt waits 5000 ms before timing out; the retry count and backoff use
            // Volley's default constants.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(AllVehicleActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Sends a GET whose path carries the vehicle id and the new status, blocks the screen with a
     * non-cancelable progress dialog until a reply or error arrives, and reloads the list on
     * success.
     */
    private void changeVehicleStatus(String vehicle_id,boolean status) {
        try {

            // A boolean concatenates as its literal text; for id "42" and status false the path
            // ends in "42/false".
            String statusUrl = CONSTANTS.URL_VEHICLE_STATUS_CHANGE+vehicle_id+"/"+status;

            CONSTANTS.printLog("vehicles status update urlll " + CONSTANTS.URL_UPDATE_VEHICLE+ " vehicle obj ");

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait while we process your request...");
            // Non-cancelable so the user cannot start a second toggle while this request is
            // pending.
            progressDialog.setCancelable(false);
            progressDialog.show();


            CONSTANTS.printLog(" status chnge counts data " + statusUrl);
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    statusUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Dismissed before parsing so the dialog closes even when the body
                                // is not valid JSON; the catch below dismisses it again in that
                                // case.
                                progressDialog.dismiss();
                                JSONObject jsonObject = new JSONObject(response);
                                CONSTANTS.printLog("response counts dashboard" + response);

                                // Only a 200 status triggers the reload; any other status leaves
                                // the list unchanged and just shows the server's message.
                                if(jsonObject.getInt("status")==200) {
                                    if(CONSTANTS.haveNetworkConnection(AllVehicleActivity.this)) {
                                        getAllVehicles(userObject.getString("userNumber"));
                                    }
                                    else {
                                        Toast.makeText(AllVehicleActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                                    }
                                    // The reload has only been queued at this point, so this toast
                                    // appears before the refreshed list does.
                                    Toast.makeText(AllVehicleActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }
                                else {

                                    Toast.makeText(AllVehicleActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(AllVehicleActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley failure also closes the dialog; the list is not reloaded,
                            // so it still shows the old status.
                            progressDialog.dismiss();
                            error.printStackTrace();
                            VolleyLog.d(" Volley Error", "Error: "+error.getMessage());
                            Toast.makeText(AllVehicleActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                        }
                    }
            ){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=UTF-8");
                    return headers;
                }

                // Returns no form parameters; all request data travels in the URL built above.
                @Override
                public Map<String, String> getParams() {
                    Map<String,String> params = new HashMap<>();
                    return params;
                }
            };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(AllVehicleActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Also runs right after onCreate, so the first start queues two list loads; afterwards it
     * refreshes the list each time the screen returns to the foreground, for instance after
     * AddVehicleActivity or AddVehicleImage finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if(CONSTANTS.haveNetworkConnection(AllVehicleActivity.this)) {
                getAllVehicles(userObject.getString("userNumber"));
            }
            else {
                Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();

            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Renders one row per element of the filtered array; each load creates a new adapter with its
     * own array, so the positions captured in the click handlers always index the array their row
     * was drawn from.
     */
    private class VehicleAdapter extends BaseAdapter {
        Activity activity;
        JSONArray adptDataArr;
        LayoutInflater layoutInflater;


        /**
         * Takes a FragmentActivity, which this activity is through AppCompatActivity; the same
         * activity is kept for building the confirmation dialog.
         */
        public VehicleAdapter(FragmentActivity activity, JSONArray vehicleArr) {
            this.activity = activity;
            adptDataArr = vehicleArr;
            layoutInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            // Never zero once this adapter is set, because loads with nothing to show set a null
            // adapter instead.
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
            final View vi;
             // A new row is inflated on every call and convertView is not used, so views hidden
             // with GONE for one vehicle never carry into another row.
             vi = layoutInflater.inflate(R.layout.vehicle_list_item, null);

            // A missing key in the record stops filling the row at that point and the partly
            // filled row is still returned, since the catch only logs.
            try {

                final ImageView ivVehicle = vi.findViewById(R.id.ivVehicle);
                TextView tvStatus = vi.findViewById(R.id.tvVehicleStatus);
                TextView tvRate = vi.findViewById(R.id.tvVehicleRateCard);
                TextView tvDescription = vi.findViewById(R.id.tvVehicleDesc);
                TextView tvVehicleCapacity = vi.findViewById(R.id.tvVehicleCapacity);
                TextView tvNumber = vi.findViewById(R.id.tvVehicleNumber);
                TextView tvVehicleName = vi.findViewById(R.id.tvVehicleName);

                TextView tvOwnerMobile = vi.findViewById(R.id.tvOwnerMobile);
                TextView tvOwnerName = vi.findViewById(R.id.tvOwnerName);

                TextView tvAddImg = vi.findViewById(R.id.tvAddImage);



                // getBoolean throws if "activeStatus" is missing or not boolean-like, which leaves
                // the rest of the row unfilled.
                if(adptDataArr.getJSONObject(position).getBoolean("activeStatus")){
                    tvStatus.setText("STATUS : ACTIVE");
                }
                else {
                    tvStatus.setText("STATUS : INACTIVE");
                }
                tvRate.setText("Rate : "+adptDataArr.getJSONObject(position).getString("rateCard"));
                tvDescription.setText("Description : "+adptDataArr.getJSONObject(position).getString("description"));
                tvVehicleCapacity.setText("Seating capacity : "+adptDataArr.getJSONObject(position).getString("seatingCapacity"));

                tvNumber.setText("Number : "+adptDataArr.getJSONObject(position).getString("vehicleNumber"));

                // org.json returns the text "null" from getString for a JSON null value, so this
                // compares against that literal; for {"vehicleName": null} the name view is
                // hidden.
                if("null".equals(adptDataArr.getJSONObject(position).getString("vehicleName"))){
                    tvVehicleName.setVisibility(View.GONE);
                }
                else {
                    tvVehicleName.setText(adptDataArr.getJSONObject(position).getString("vehicleName"));
                }

                if("null".equals(adptDataArr.getJSONObject(position).getString("mobile"))){
                    tvOwnerMobile.setVisibility(View.GONE);
                }
                else {
                    tvOwnerMobile.setText("Mobile : " + adptDataArr.getJSONObject(position).getString("mobile"));
                }
                if("null".equals(adptDataArr.getJSONObject(position).getString("carOwner"))){
                    tvOwnerName.setVisibility(View.GONE);
                }
                else {
                    tvOwnerName.setText(adptDataArr.getJSONObject(position).getString("carOwner"));
                }

                // The image URL is the base plus the record's imageName plus "/image"; e.g.
                // imageName "abc" gives URL_IMAGE + "abc/image". The logo drawable shows while
                // loading and on failure.
                Picasso.with(AllVehicleActivity.this).load(CONSTANTS.URL_IMAGE+adptDataArr.getJSONObject(position).getString("imageName")+"/image")
                        .placeholder(getResources().getDrawable(R.drawable.logo))
                        .error(getResources().getDrawable(R.drawable.logo))
                        .into(ivVehicle);

                // Passes only the vehicle id to AddVehicleImage under the "vehicleId" key.
                tvAddImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(AllVehicleActivity.this, AddVehicleImage.class);
                            intent.putExtra("vehicleId",adptDataArr.getJSONObject(position).getString("vehicleId"));
                            startActivity(intent);
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                });

                // Tapping the status text asks for confirmation before toggling; connectivity is
                // checked when the dialog opens, not when YES is pressed.
                tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(CONSTANTS.haveNetworkConnection(AllVehicleActivity.this)) {
                                AlertDialog.Builder statusDialog = new AlertDialog.Builder(activity).setTitle("Action")
                                        .setMessage("Do you really want to change vehicle status ")
                                        .setNegativeButton("NO", null)
                                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {


                                                try {
                                                    // toggle the current status
                                                    boolean s;
                                                    // The new status is read from the row's array entry
                                                    // at press time; e.g. an entry with activeStatus
                                                    // true sends false.
                                                    if(adptDataArr.getJSONObject(position).getBoolean("activeStatus")){
                                                        s=false;
                                                    }
                                                    else {
                                                        s=true;
                                                    }
                                                    changeVehicleStatus(adptDataArr.getJSONObject(position).getString("vehicleId"),s);

                                                }catch (Exception e2){
                                                    e2.printStackTrace();
                                                }
                                            }
                                        }
                                        ).setCancelable(true);
                                statusDialog.create().show();

                            }
                            else {
                                Toast.makeText(AllVehicleActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();

                            }
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                });
                // Tapping elsewhere on the row opens AddVehicleActivity with the whole vehicle
                // record serialized as JSON text under "vehicle_data"; taps on the status and
                // add-image texts go to their own listeners instead.
                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(AllVehicleActivity.this, AddVehicleActivity.class);
                            intent.putExtra("vehicle_data",adptDataArr.getJSONObject(position).toString());
                            startActivity(intent);
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Returned even after an exception, so the list gets a view for each position.
            return vi;
        }

    }


}

/*
 * Shows one vehicle's details for editing and posts the edited copy back to the server. onCreate
 * parses the vehicle JSON from the launching intent into vehicleObject and fills seven text fields
 * through field(). The Save button's onClick checks connectivity and calls saveVehicle, which
 * builds a fresh JSON object from the fields plus the original vehicleId and sends it with Volley
 * on the shared request queue. vehicleObject must be parsed before a save, since saveVehicle reads
 * vehicleId from it. A reply with status 200 closes the screen; any other reply only shows its
 * message.
 */
package com.elrivel.vehicleadminapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONObject;

/**
 * Edits the vehicle passed as JSON under the "vehicle_data" extra and saves it to
 * URL_UPDATE_VEHICLE.
 */
public class AddVehicleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The seven inputs map one to one, in this order, to the JSON keys read in onCreate and listed
     * in saveVehicle's keys array.
     */
    EditText etVehicleName, etVehicleNumber, etRateCard, etDescription, etSeatingCapacity, etCarOwner, etOwnerMobile;
    Button btnSaveVehicle;
    /**
     * The vehicle as received. saveVehicle takes only vehicleId from it, so any other keys the
     * server sent are not posted back.
     */
    JSONObject vehicleObject;
    /**
     * Created anew on each save and dismissed by whichever of the two response callbacks runs.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_add_vehicle);
            // Keeps the soft keyboard closed when the screen opens, even though the form is made
            // of text fields.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Edit vehicle");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            // The toolbar's up arrow only closes this screen, which returns to whichever screen
            // started it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            etVehicleName = findViewById(R.id.etVehicleName);
            etVehicleNumber = findViewById(R.id.etVehicleNumber);
            etRateCard = findViewById(R.id.etRateCard);
            etDescription = findViewById(R.id.etDescription);
            etSeatingCapacity = findViewById(R.id.etSeatingCapacity);
            etCarOwner = findViewById(R.id.etCarOwner);
            etOwnerMobile = findViewById(R.id.etOwnerMobile);
            btnSaveVehicle = findViewById(R.id.btnSaveVehicle);
            btnSaveVehicle.setOnClickListener(this);

            // If the extra is absent or is not valid JSON, parsing throws, the catch below shows
            // the common error toast, and the fields stay empty.
            vehicleObject = new JSONObject(getIntent().getStringExtra("vehicle_data"));
            // Each key must be present: getString throws on a missing key, which stops filling the
            // remaining fields and shows the error toast.
            etVehicleName.setText(field("vehicleName"));
            etVehicleNumber.setText(field("vehicleNumber"));
            etRateCard.setText(field("rateCard"));
            etDescription.setText(field("description"));
            etSeatingCapacity.setText(field("seatingCapacity"));
            etCarOwner.setText(field("carOwner"));
            etOwnerMobile.setText(field("mobile"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A JSON null reads as the text "null" and shows as an empty field.
     */
    private String field(String key) throws Exception {
        // Numbers come back in string form, so a seatingCapacity of 4 shows as "4". A stored value
        // that is literally the text "null" also shows as empty.
        String value = vehicleObject.getString(key);
        return "null".equals(value) ? "" : value;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveVehicle) {
            // When offline, nothing is sent and only a toast appears; the form keeps its edits.
            if (CONSTANTS.haveNetworkConnection(this)) {
                saveVehicle();
            } else {
                Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void saveVehicle() {
        // Vehicle number is the only required field, and whitespace alone counts as empty here.
        // The other fields are sent untrimmed.
        if (etVehicleNumber.getText().toString().trim().isEmpty()) {
            etVehicleNumber.setError("Vehicle number cannot be empty");
            etVehicleNumber.requestFocus();
            return;
        }
        try {
            JSONObject vehicleObj = new JSONObject();
            // vehicleId comes from the received object, not the form, and tells the server which
            // record to update. A missing key throws and ends in the error toast.
            vehicleObj.put("vehicleId", vehicleObject.getString("vehicleId"));
            // An emptied field goes back as a JSON null, as the list expects for a missing value.
            EditText[] fields = {etVehicleName, etVehicleNumber, etRateCard, etDescription, etSeatingCapacity, etCarOwner, etOwnerMobile};
            String[] keys = {"vehicleName", "vehicleNumber", "rateCard", "description", "seatingCapacity", "carOwner", "mobile"};
            // fields and keys are parallel arrays, so index i of one must match index i of the
            // other. For example, an emptied rate card is sent as "rateCard": null, while a single
            // space is sent as " ".
            for (int i = 0; i < keys.length; i++) {
                String value = fields[i].getText().toString();
                vehicleObj.put(keys[i], value.isEmpty() ? JSONObject.NULL : value);
            }
            // Because the dialog is not cancelable, the back key does not close it; it stays until
            // a callback dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Saving vehicle please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            CONSTANTS.printLog("update vehicle urlll " + CONSTANTS.URL_UPDATE_VEHICLE + " vehicle obj " + vehicleObj.toString());
            // The request posts vehicleObj as the body and parses the reply as a JSON object; a
            // reply that is not JSON goes to the error listener.
            JsonObjectRequest vehicleReq = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_UPDATE_VEHICLE, vehicleObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progressDialog.dismiss();
                        CONSTANTS.printLog("response of update vehicle " + response.toString());
                        // The message is shown before status is read, so a reply with a message
                        // but no status shows both that toast and the common error toast.
                        Toast.makeText(AddVehicleActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                        // Only status 200 closes the screen. Any other status leaves the form open
                        // with the server's message, so the user can correct it and save again.
                        if (response.getInt("status") == 200) {
                            // The vehicle list reloads in its onResume.
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(AddVehicleActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures, timeouts after the last retry and HTTP error codes all
                    // arrive here; the server's message is not read in this path.
                    error.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(AddVehicleActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Returns only this header, in place of the request's default empty header
                    // map.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            // CONSTANTS creates one queue for the whole app on first use and returns that same
            // queue afterward.
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            // The timeout grows by the timeout times the multiplier on each retry. With Volley's
            // usual defaults of one retry and a multiplier of 1, the request waits 5 s, then 10 s.
            vehicleReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(vehicleReq);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }
}

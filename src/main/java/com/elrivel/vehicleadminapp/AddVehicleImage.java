/*
 * Picks an image through the system chooser and uploads it for one vehicle. onCreate reads the
 * target vehicleId from the intent and wires the choose button. onClick starts a picker for any
 * image type, and onActivityResult passes a successful pick to uploadImage when a network is
 * available. uploadImage reads the whole file into memory and base64-encodes it into a JSON body
 * with the vehicleId. It then posts that body with Volley on the shared queue while a
 * non-cancelable progress dialog is shown; a reply with status 200 closes the screen.
 */
package com.elrivel.vehicleadminapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivel.vehicleadminapp.utils.CONSTANTS;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lets the user pick an image and uploads it, base64 in a JSON body, for the vehicle given by the
 * "vehicleId" extra.
 */
public class AddVehicleImage extends AppCompatActivity implements View.OnClickListener {

    /**
     * Ties the picker's result back to this screen in onActivityResult; results with any other
     * code are ignored.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 300;
    Button btnChooseImage;
    /**
     * Read once in onCreate and used only when the upload body is built.
     */
    String vehicleId;
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_add_vehicle_image);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Add image");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            vehicleId = getIntent().getStringExtra("vehicleId");
            btnChooseImage = findViewById(R.id.btnChooseImage);
            btnChooseImage.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnChooseImage) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a content URI, does nothing, and the screen stays
        // open for another try.
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (CONSTANTS.haveNetworkConnection(this)) {
                uploadImage(data);
            } else {
                Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void uploadImage(Intent data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // If the content cannot be opened, the call throws and ends in the catch's error
            // toast.
            InputStream in = getContentResolver().openInputStream(data.getData());
            byte[] buffer = new byte[8192];
            // Copies at most 8192 bytes per read until read returns -1 at end of stream. For
            // example, a 20,000-byte image can take reads of 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            JSONObject imageObj = new JSONObject();
            imageObj.put("vehicleId", vehicleId);
            // NO_WRAP keeps the base64 text on one line with no newlines. The encoded text is
            // about 4/3 the file size, so a 3 MB image becomes about 4 MB of JSON.
            imageObj.put("image", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Uploading image please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Logs only the URL and vehicle id, not the image data.
            CONSTANTS.printLog("add image urlll " + CONSTANTS.URL_ADD_VEHICLE_IMAGE + " vehicle " + vehicleId);
            JsonObjectRequest imageReq = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_ADD_VEHICLE_IMAGE, imageObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progressDialog.dismiss();
                        CONSTANTS.printLog("response of add image " + response.toString());
                        Toast.makeText(AddVehicleImage.this, response.getString("message"), Toast.LENGTH_LONG).show();
                        // Only status 200 closes the screen; otherwise the server's message is
                        // shown and the user can pick again.
                        if (response.getInt("status") == 200) {
                            // The vehicle list reloads in its onResume and shows the new image.
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(AddVehicleImage.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // The picked image is held only inside uploadImage, so after any failure a
                    // retry means picking it again.
                    progressDialog.dismiss();
                    Toast.makeText(AddVehicleImage.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            // Uses the same 5000 ms initial timeout and default retries as the vehicle save.
            imageReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(imageReq);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }
}

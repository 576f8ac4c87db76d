/*
 * Signs a user in by posting email and password as JSON. On a status-200 reply it saves the
 * returned "result" object in SharedPreferences and opens MainActivity, unless that result carries
 * a dealerStatus of "Inactive", in which case a toast refuses the login. When created, it asks for
 * location, storage and camera permissions if location is not yet granted. If location is then
 * denied while Android still allows an explanation, it asks again through a dialog. The
 * forgot-password link opens ForgotPasswordActivity on top of this screen.
 */
package com.elrivel.vehicleadminapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    EditText etEmail, etPassword;
    Button btnLogin;
    TextView tvForgotPassword;
    /**
     * Opened in onCreate on the private "VAAPP" preferences file; saveSession writes into it.
     */
    SharedPreferences prefs;
    public ProgressDialog progressDialog;
    LinearLayout llParentLayout;
    /**
     * Links each permission request to its result callback; the first request and the retry from
     * the dialog both use this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_login);
            tvForgotPassword = findViewById(R.id.tvForgotPassword);
            btnLogin = findViewById(R.id.btnLogin);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
            llParentLayout = findViewById(R.id.llParentLayout);
            btnLogin.setOnClickListener(this);
            etPassword = findViewById(R.id.etPassword);
            etEmail = findViewById(R.id.etEmail);
            prefs = getSharedPreferences("VAAPP", MODE_PRIVATE);
            tvForgotPassword.setOnClickListener(this);
            // Only the two location grants decide whether to ask, so a user who already granted
            // both is not asked here for storage or camera.
            if (!checkPermission()) {
                requestPermission();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogin:
                // The network check runs before field validation, so with no connection the toast
                // appears even when the fields are empty.
                if (CONSTANTS.haveNetworkConnection(this)) {
                    loginNow();
                } else {
                    Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tvForgotPassword:
                // This activity is not finished, so pressing back on the recovery screen returns
                // here. A successful reset also lands here, because ForgotPasswordActivity
                // finishes itself.
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
        }
    }

    private void loginNow() {
        // Fields are checked in order and only the first problem is flagged: an empty email, then
        // an email refused by CONSTANTS.emailValidator, then an empty password.
        if (etEmail.getText().toString().isEmpty()) {
            etEmail.setError("Email cannot be empty");
            etEmail.requestFocus();
        } else if (!CONSTANTS.emailValidator(etEmail.getText().toString())) {
            etEmail.setError("Please enter valid email id");
            etEmail.requestFocus();
        } else if (etPassword.getText().toString().isEmpty()) {
            etPassword.setError("Password cannot be empty");
            etPassword.requestFocus();
        } else {
            try {
                JSONObject loginData = new JSONObject();
                loginData.accumulate("email", etEmail.getText().toString());
                loginData.accumulate("password", etPassword.getText().toString());
                // The non-cancelable dialog stays up until the response or error callback
                // dismisses it.
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage("Signing in please wait...");
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
                CONSTANTS.printLog("login urlll " + CONSTANTS.URL_LOGIN);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_LOGIN, loginData,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    progressDialog.dismiss();
                                    CONSTANTS.printLog("response of login " + response.toString());
                                    // Login needs a 200 in the body's "status" field, not just an
                                    // HTTP 200.
                                    if (response.getInt("status") == 200) {
                                        // A result without dealerStatus counts as an active
                                        // account. With it, only a case-insensitive "Inactive"
                                        // blocks login, so "inactive" is refused while any other
                                        // value, such as "Active", goes through.
                                        if (response.getJSONObject("result").has("dealerStatus")) {
                                            if (response.getJSONObject("result").getString("dealerStatus").equalsIgnoreCase("Inactive")) {
                                                Toast.makeText(LoginActivity.this, "Your account in not active please contact sales executive", Toast.LENGTH_LONG).show();
                                            } else {
                                                // getString on a nested object returns its JSON
                                                // text, so the whole result object is stored as one
                                                // string.
                                                saveSession(response.getString("result"));
                                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                                startActivity(intent);
                                                // finish removes the login screen, so pressing back
                                                // from MainActivity does not return to it.
                                                finish();
                                            }
                                        } else {
                                            saveSession(response.getString("result"));
                                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(LoginActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Also reached when a response lacks "status" or "result"; the
                                    // user then gets the generic message.
                                    progressDialog.dismiss();
                                    Toast.makeText(LoginActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(LoginActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Content-Type", "application/json; charset=utf-8");
                        return params;
                    }
                };
                RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
                // Uses a 5000 ms initial timeout with Volley's default retry count and backoff
                // multiplier.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(jsonObjectRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the result JSON under "vaApp" and sets PREVIOUSLY_STARTED_VA_APP to true. apply
     * updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void saveSession(String result) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vaApp", result);
        editor.putBoolean("PREVIOUSLY_STARTED_VA_APP", true);
        editor.apply();
    }

    /**
     * Returns true only when both fine and coarse location are granted; the storage and camera
     * permissions are not checked.
     */
    private boolean checkPermission() {
        int resultFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int resultCoarseLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        return resultFineLocation == PackageManager.PERMISSION_GRANTED &&
                resultCoarseLocation == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // Requests five permissions in one call, and their order fixes the indexes of grantResults
        // in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An interrupted request can deliver an empty array, and this check skips that
                // case.
                if (grantResults.length > 0) {

                    // Indexes follow the request order: 0 is fine location and 1 is coarse location. At
                    // least two results are read.
                    boolean locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean coarseLocationAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    // Ask again if either location permission was denied
                    if (!locationAccepted || !coarseLocationAccepted) {
                        // Activity's shouldShowRequestPermissionRationale exists only from API 23,
                        // hence the version guard.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The dialog appears only when Android says an explanation is due. If
                            // this returns false, for example after the user chose not to be asked
                            // again, nothing further happens and the denial stands.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                showMessageOKCancel("You need to allow access to the permission",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    // Re-requests all five permissions with the same
                                                    // code, so the result comes back through this method
                                                    // and another denial can show the dialog again.
                                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                                            PERMISSION_REQUEST_CODE);
                                                }
                                            }
                                        });
                            }
                        }
                    }

                }

                break;
        }
    }

    /**
     * Cancel has a null listener, so it only closes the dialog and does not request permissions
     * again.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LoginActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}

/*
 * Lets the user whose userNumber comes from CONSTANTS.getSession change their password. onClick
 * checks for a network connection, then changeNow validates the three fields and posts the old
 * password, new password and userNumber as JSON to CONSTANTS.URL_CHANGE_PASSWORD through Volley. A
 * non-cancelable progress dialog is shown just before the request is queued and is dismissed by
 * whichever callback runs. On a status of 200, two preference entries are reset and LoginActivity
 * is started with this screen finished; any other status shows the server's message.
 */
package com.elrivel.vehicleadminapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener{
    EditText etNewPassword,etConfirmNewPassword,etOldPassword;
    Button btnChangePassword;
    JSONObject userObject;
    /**
     * The private "VAAPP" preference file, opened in onCreate and written only after a successful
     * change.
     */
    SharedPreferences prefs;
    /**
     * Created anew for each valid submission; it stays null until the first one.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.activity_change_password);
            // Keeps the keyboard hidden when the window gains focus, so no password field raises
            // it on entry.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            Toolbar toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle("Change password");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            etNewPassword = findViewById(R.id.etNewPassword);
            etConfirmNewPassword = findViewById(R.id.etConfirmNewPassword);
            etOldPassword = findViewById(R.id.etOldPassword);
            btnChangePassword = findViewById(R.id.btnChangePassword);
            // The activity itself is the button's listener; onClick tells taps apart by view id.
            btnChangePassword.setOnClickListener(this);
            userObject = CONSTANTS.getSession(this);
            prefs = this.getSharedPreferences("VAAPP", Context.MODE_PRIVATE);
        }catch (Exception e){
            // An exception here leaves later fields unset. For example, a failure before
            // btnChangePassword is bound means the button never reacts.
            e.printStackTrace();
            Toast.makeText(ChangePasswordActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btnChangePassword){
            // The network check runs before validation, so an offline tap shows the no-internet
            // toast even when the fields are invalid.
            if (CONSTANTS.haveNetworkConnection(this)) {
                changeNow();
            } else {
                Toast.makeText(ChangePasswordActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Validate input and change the password
     */
    private void changeNow() {

        // Checks run in order and stop at the first failure, which gets an inline error and focus:
        // empty old password, empty new password, then confirmation mismatch. Emptiness is tested
        // after trim, so "   " counts as empty. The confirmation is compared untrimmed, so a new
        // password of "abc " with a confirmation of "abc" is rejected.
        if (etOldPassword.getText().toString().trim().isEmpty()) {
            etOldPassword.setError("Password cannot be empty");
            etOldPassword.requestFocus();
        } else if (etNewPassword.getText().toString().trim().isEmpty()) {
            etNewPassword.setError("Password cannot be empty");
            etNewPassword.requestFocus();
        }else if (!etConfirmNewPassword.getText().toString().equals(etNewPassword.getText().toString())) {
            etConfirmNewPassword.setError("Password not matching");
            etConfirmNewPassword.requestFocus();
        } else {
            try {
                JSONObject pwdObj = new JSONObject();
                // Values go out untrimmed, and accumulate on a fresh key stores the value like
                // put, giving {"password":old,"newPassword":new,"userNumber":...}. userNumber is
                // read before the dialog exists, so a session without it throws into the outer
                // catch with no dialog left open.
                pwdObj.accumulate("password", etOldPassword.getText().toString());
                pwdObj.accumulate("newPassword", etNewPassword.getText().toString());
                pwdObj.accumulate("userNumber", userObject.getString("userNumber"));
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Changing password please wait...");
                // Because it is not cancelable, the dialog cannot be dismissed by the user and
                // another tap cannot land while the request is in flight.
                progressDialog.setCancelable(false);
                progressDialog.show();
                CONSTANTS.printLog("change pwd  urlll "+ CONSTANTS.URL_CHANGE_PASSWORD);
                JsonObjectRequest pwdReq = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_CHANGE_PASSWORD , pwdObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Dismissed before parsing, so a malformed body cannot leave the
                            // dialog on screen.
                            progressDialog.dismiss();
                            CONSTANTS.printLog("response of change pwd  " + response.toString());
                            switch (response.getInt("status")) {
                                case 200:
                                    /*Clear the saved session so the user logs in again*/
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // commit writes synchronously, so both values are stored
                                    // before LoginActivity starts. putString with null removes the
                                    // "vaApp" entry.
                                    editor.putBoolean("PREVIOUSLY_STARTED_VA_APP", false);
                                    editor.putString("vaApp", null);
                                    editor.commit();
                                    Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    // finish takes this form off the back stack, so Back from the
                                    // login screen does not return to it.
                                    finish();
                                    break;
                                default:
                                    // The form keeps its text and the server's "message" is shown
                                    // as is.
                                    Toast.makeText(ChangePasswordActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } catch (Exception e) {
                            // A malformed response is printed and the generic message shown.
                            e.printStackTrace();
                            Toast.makeText(ChangePasswordActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // On a network failure or timeout the dialog is dismissed and the fields
                        // stay as entered for another try.
                        progressDialog.dismiss();
                        Toast.makeText(ChangePasswordActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }) {
                    // The header map holds only the JSON content type.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        return headers;
                    }
                };
                RequestQueue requestQueue = CONSTANTS.getRequestQueue(ChangePasswordActivity.this);
                // No retry: a resent change would carry the old password that the first one
                // already replaced.
                pwdReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(pwdReq);
            } catch (Exception e) {
                // Only printed; a failure while building the request shows no message.
                e.printStackTrace();
            }
        }
    }
}

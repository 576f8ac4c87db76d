/*
 * Runs a three-step password recovery on one screen: the user enters an email, then an OTP, then a
 * new password, and each step has its own LinearLayout panel. For each click, onClick checks the
 * relevant fields and passes a JSON body to networkCall. When the server replies with status 200,
 * networkCall hides the current panel, shows the next one and tints that step's indicator. The
 * email step has to succeed first, because its response supplies userNumber, and the OTP, resend
 * and reset requests all send that value.
 */
package com.elrivel.vehicleadminapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

/**
 * onCreate saves and restores no state, so userNumber starts as null again whenever the activity
 * is recreated.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    Button btnResetPassword;
    ImageView ivImg1, ivImg2, ivImg3;
    View v1, v2;
    LinearLayout llForgotPassword, llVerifyOtp, llResetPassword;
    ImageButton ibFPNext, ibVeriyOTP;
    TextView tvResendOTP;
    EditText etFPEmail, etVerifyOTP, etRConfirmPassword, etRPassword;
    /**
     * Set from the "result" field of the forgot-password response. It stays null until that call
     * succeeds and is sent as "userNumber" in every later request.
     */
    String userNumber;
    /**
     * networkCall assigns a new non-cancelable dialog here on every call. The response callbacks
     * dismiss whichever dialog the field holds when they run.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception in this block is only printed, so views looked up after the failure stay
        // null and buttons wired after it get no click listener.
        try {
            setContentView(R.layout.activity_forgot_password);
            // Keeps the soft keyboard hidden when the screen first appears, even if a text field
            // takes focus.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
            btnResetPassword = findViewById(R.id.btnResetPassword);
            ivImg1 = findViewById(R.id.ivImg1);
            ivImg2 = findViewById(R.id.ivImg2);
            ivImg3 = findViewById(R.id.ivImg3);
            v1 = findViewById(R.id.v1);
            v2 = findViewById(R.id.v2);
            etRConfirmPassword = findViewById(R.id.etRConfirmPassword);
            etRPassword = findViewById(R.id.etRPassword);
            llForgotPassword = findViewById(R.id.llForgotPassword);
            ibVeriyOTP = findViewById(R.id.ibVeriyOTP);
            llVerifyOtp = findViewById(R.id.llVerifyOtp);
            ibFPNext = findViewById(R.id.ibFPNext);
            etFPEmail = findViewById(R.id.etFPEmail);
            tvResendOTP = findViewById(R.id.tvResendOTP);
            etVerifyOTP = findViewById(R.id.etVerifyOTP);
            tvResendOTP.setOnClickListener(this);
            ibFPNext.setOnClickListener(this);
            ibVeriyOTP.setOnClickListener(this);
            llResetPassword = findViewById(R.id.llResetPassword);
            btnResetPassword.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Every branch except the email step's own path checks CONSTANTS.haveNetworkConnection
        // first and shows NO_INTERNET_MSG instead of sending when it returns false. The email step
        // does the same check before calling confirmEmailForgetPassword.
        switch (v.getId()) {

            case R.id.btnResetPassword:
                try {
                    if (CONSTANTS.haveNetworkConnection(this)) {
                        // Validation stops at the first failing field. An empty password is
                        // reported on the password field. Otherwise the two fields must match
                        // exactly, so "abc" against "abd", or an empty confirmation, puts the
                        // error on the confirmation field.
                        if (etRPassword.getText().toString().isEmpty()) {
                            etRPassword.setError("Please enter password");
                            etRPassword.requestFocus();
                        } else if (!etRConfirmPassword.getText().toString().equals(etRPassword.getText().toString())) {
                            etRConfirmPassword.setError("Password not matching");
                            etRConfirmPassword.requestFocus();
                        } else {
                            JSONObject requestObj = new JSONObject();
                            requestObj.accumulate("userNumber", this.userNumber);
                            requestObj.accumulate("password", etRPassword.getText().toString());
                            // On success networkCall finishes the activity, returning to the
                            // screen that started it.
                            networkCall(CONSTANTS.URL_RESET_PASSWORD, requestObj);
                        }
                    } else {
                        Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.ibFPNext:
                if (CONSTANTS.haveNetworkConnection(this)) {
                    confirmEmailForgetPassword();
                } else {
                    Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.ibVeriyOTP:
                try {
                    if (CONSTANTS.haveNetworkConnection(this)) {
                        // Only emptiness is checked here; the OTP's length and format are left to
                        // the server.
                        if (etVerifyOTP.getText().toString().isEmpty()) {
                            etVerifyOTP.setError("Please enter otp");
                            etVerifyOTP.requestFocus();
                        } else {
                            JSONObject requestObj = new JSONObject();
                            requestObj.accumulate("userNumber", this.userNumber);
                            requestObj.accumulate("otp", etVerifyOTP.getText().toString());
                            networkCall(CONSTANTS.URL_VERIFY_OTP, requestObj);
                        }
                    } else {
                        Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
                break;

            // Resend posts only userNumber. Its URL matches none of the branches in networkCall,
            // so on success the user just sees the server's message and the OTP panel stays
            // visible.
            case R.id.tvResendOTP:
                try {
                    if (CONSTANTS.haveNetworkConnection(this)) {
                        JSONObject requestObj = new JSONObject();
                        requestObj.accumulate("userNumber", this.userNumber);
                        networkCall(CONSTANTS.URL_RESEND_OTP, requestObj);
                    } else {
                        Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Rejects an empty email first, then one that CONSTANTS.emailValidator refuses; only an email
     * that passes both checks is posted. Unlike the other actions, an exception here is printed
     * with no toast.
     */
    private void confirmEmailForgetPassword() {
        try {
            if (etFPEmail.getText().toString().isEmpty()) {
                etFPEmail.setError("Email cannot be empty");
                etFPEmail.requestFocus();
            } else if (!CONSTANTS.emailValidator(etFPEmail.getText().toString())) {
                etFPEmail.setError("Please enter valid email id");
                etFPEmail.requestFocus();
            } else {
                JSONObject requestObj = new JSONObject();
                requestObj.accumulate("email", etFPEmail.getText().toString());
                networkCall(CONSTANTS.URL_FORGOT_PASSWORD, requestObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Posts the request and, on success, moves to the next step depending on which endpoint was called.
    private void networkCall(final String url, JSONObject data) {
        try {
            // Each request builds a new dialog. setCancelable(false) stops the back button from
            // closing it, so it stays up until the response or error callback dismisses it.
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage("Please wait while we process your request");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            CONSTANTS.printLog("action urlll " + url);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                progressDialog.dismiss();
                                CONSTANTS.printLog("response of actionn " + response.toString());
                                // Success is judged by the "status" integer in the JSON body, not
                                // by the HTTP code. Any other value shows the server's "message"
                                // and leaves the current panel in place.
                                if (response.getInt("status") == 200) {
                                    Toast.makeText(ForgotPasswordActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                                    // url is the final parameter captured by this callback, so the
                                    // branch taken always matches the endpoint this request was
                                    // sent to.
                                    if (url.equalsIgnoreCase(CONSTANTS.URL_FORGOT_PASSWORD)) {
                                        // Stored before the panels change so the OTP and resend
                                        // controls on the newly shown panel can send it.
                                        userNumber = response.getString("result");
                                        llForgotPassword.setVisibility(View.GONE);
                                        llVerifyOtp.setVisibility(View.VISIBLE);
                                        // The SRC_IN tint replaces the icon's colors with
                                        // colorPrimaryDark to mark step one as done, and v1's
                                        // background takes the same color. Step two does the same
                                        // with ivImg2 and v2.
                                        ivImg1.setColorFilter(ContextCompat.getColor(ForgotPasswordActivity.this, R.color.colorPrimaryDark), android.graphics.PorterDuff.Mode.SRC_IN);
                                        v1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                    } else if (url.equalsIgnoreCase(CONSTANTS.URL_VERIFY_OTP)) {
                                        llVerifyOtp.setVisibility(View.GONE);
                                        llResetPassword.setVisibility(View.VISIBLE);
                                        ivImg2.setColorFilter(ContextCompat.getColor(ForgotPasswordActivity.this, R.color.colorPrimaryDark), android.graphics.PorterDuff.Mode.SRC_IN);
                                        v2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                    } else if (url.equalsIgnoreCase(CONSTANTS.URL_RESET_PASSWORD)) {
                                        finish();
                                    }
                                } else {
                                    Toast.makeText(ForgotPasswordActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                // A missing "status" or "message" key ends up here with the
                                // generic toast.
                                e.printStackTrace();
                                Toast.makeText(ForgotPasswordActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(ForgotPasswordActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };
            // The retry policy is set before the request is added to the queue, so the first
            // attempt already uses it.
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            // Uses a 5000 ms initial timeout with Volley's default retry count and backoff
            // multiplier.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ForgotPasswordActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }
}

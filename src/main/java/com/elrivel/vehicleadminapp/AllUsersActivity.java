/*
 * Lists the users returned by the server for the signed-in user's role. The role id comes from the
 * session object and is posted by getAllUsers through the shared Volley queue, on create and again
 * on every resume. The whole result array is handed unfiltered to UsersAdapter, which fills one
 * row per user. The progress container, spinner and message label are shared fields, switched
 * between loading, empty, server-message and error states by the callbacks.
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

public class AllUsersActivity extends AppCompatActivity {

    ListView lvUsers;
    TextView tvLoading;
    LinearLayout llProgressBar;
    ProgressBar pbLoading;
    /**
     * Session object read once in onCreate; its nested "role" object supplies the roleId sent on
     * every fetch.
     */
    JSONObject userObject;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_all_vehicle);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("All users");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            userObject = CONSTANTS.getSession(AllUsersActivity.this);

            lvUsers = findViewById(R.id.lvVehicle);
            tvLoading = findViewById(R.id.tvLoading);
            llProgressBar = findViewById(R.id.llProgressBar);
            pbLoading = findViewById(R.id.pbLoading);

            if (CONSTANTS.haveNetworkConnection(AllUsersActivity.this)) {
                getAllUsers(userObject.getJSONObject("role").getInt("roleId"));
            } else {
                Toast.makeText(AllUsersActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AllUsersActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts a body such as {"roleId":2} to URL_LIST_USERS. A non-empty result array is bound as it
     * is to a new UsersAdapter, which replaces any earlier one.
     */
    private void getAllUsers(int userRoleId) {
        try {

            // Loading state is shown before sending; each callback then decides what stays
            // visible.
            llProgressBar.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);

            JSONObject userObj = new JSONObject();
            userObj.put("roleId", userRoleId);

            CONSTANTS.printLog("users list urlll " + CONSTANTS.URL_LIST_USERS + " users obj " + userObj.toString());
            JsonObjectRequest userList = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_LIST_USERS,
                    userObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        pbLoading.setVisibility(View.GONE);
                        CONSTANTS.printLog("response of users " + response.toString());
                        // The body's "status" field decides success; any other value shows the
                        // server's "message" in the label and in a toast.
                        if (response.getInt("status") == 200) {

                            // An empty array keeps the container up with the no-data text and
                            // clears rows left from an earlier load.
                            if (response.getJSONArray("result").length() == 0) {
                                tvLoading.setText(CONSTANTS.NO_DATA_MSG);
                                lvUsers.setAdapter(null);
                            } else {
                                llProgressBar.setVisibility(View.GONE);
                                UsersAdapter usersAdapter = new UsersAdapter(AllUsersActivity.this, response.getJSONArray("result"));
                                lvUsers.setAdapter(usersAdapter);
                            }
                        } else {
                            tvLoading.setText(response.getString("message"));
                            Toast.makeText(AllUsersActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(AllUsersActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    llProgressBar.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    tvLoading.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                    Toast.makeText(AllUsersActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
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
            RequestQueue queue = CONSTANTS.getRequestQueue(AllUsersActivity.this);
            // First timeout is 5000 ms; retry count and backoff use Volley's defaults.
            userList.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(userList);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AllUsersActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (CONSTANTS.haveNetworkConnection(AllUsersActivity.this)) {
                getAllUsers(userObject.getJSONObject("role").getInt("roleId"));
            } else {
                Toast.makeText(AllUsersActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the server's user array to list rows by position; getItem and getItemId are
     * placeholders and are not used for lookups.
     */
    private class UsersAdapter extends BaseAdapter {

        Activity activity;
        JSONArray adptDataArr;
        LayoutInflater layoutInflater;

        public UsersAdapter(FragmentActivity activity, JSONArray result) {

            this.activity = activity;
            this.adptDataArr = result;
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

            View view = layoutInflater.inflate(R.layout.users_list_item, null);
            try {

                TextView tvUserStatus = view.findViewById(R.id.tvUserStatus);
                TextView tvUserEmail = view.findViewById(R.id.tvUserEmail);
                TextView tvUserMobile = view.findViewById(R.id.tvUserMobile);
                TextView tvUserNumber = view.findViewById(R.id.tvUserNumber);
                TextView tvUserName = view.findViewById(R.id.tvUserName);

                // The status is upper-cased for display, for example "active" becomes "STATUS :
                // ACTIVE".
                String str = "STATUS : " + adptDataArr.getJSONObject(position).getString("status").toUpperCase();

                tvUserStatus.setText(str);

                String userEmail = "Email : " + adptDataArr.getJSONObject(position).getString("email");

                tvUserEmail.setText(userEmail);

                String userMobile = "Mobile : " + adptDataArr.getJSONObject(position).getString("mobileNumber");

                tvUserMobile.setText(userMobile);

                String userNumber = "Number : " + adptDataArr.getJSONObject(position).getString("userNumber");

                tvUserNumber.setText(userNumber);

                tvUserName.setText(adptDataArr.getJSONObject(position).getString("userName"));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}

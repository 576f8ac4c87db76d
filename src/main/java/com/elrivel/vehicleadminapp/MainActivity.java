/*
 * Decides at launch whether to show sign-in or the dashboard, and routes each dashboard button to
 * its screen. onCreate reads a boolean flag from the "VAAPP" preferences. Without the flag, it
 * starts LoginActivity and finishes before any layout is set. With it, the dashboard layout is
 * shown and every listed button id is bound to onClick, which maps ids to target activities. Some
 * targets get an extra, because one screen serves several lists.
 */
package com.elrivel.vehicleadminapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.elrivel.vehicleadminapp.utils.CONSTANTS;

/**
 * Launcher: opens the login screen until a session is saved, then serves as the dashboard that
 * opens every other screen.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Opened in onCreate and only read in this class.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // LoginActivity sets the flag on sign-in; ChangePasswordActivity clears it.
            prefs = getSharedPreferences("VAAPP", MODE_PRIVATE);
            if (!prefs.getBoolean("PREVIOUSLY_STARTED_VA_APP", false)) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                // The early return stops setup, so a finishing launcher never inflates the
                // dashboard or binds its buttons.
                return;
            }
            setContentView(R.layout.activity_main);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setTitle("Dashboard");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            // Each id here must exist in activity_main, or findViewById returns null and the loop
            // throws, leaving later buttons unbound. Each id also needs a case in onClick to do
            // anything.
            int[] buttons = {R.id.btnActiveVehicles, R.id.btnInactiveVehicles, R.id.btnAllVehicles, R.id.btnTodaysBookings,
                    R.id.btnAllBookings, R.id.btnCancelledBookings, R.id.btnUsers, R.id.btnFeedback, R.id.btnChangePassword};
            for (int id : buttons) {
                findViewById(id).setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        // AllVehicleActivity shows active, inactive or all vehicles, chosen by the string extra
        // "true", "false" or "all". AllBookingsActivity likewise takes "All" or "Cancel". A
        // clicked id with no case does nothing.
        switch (view.getId()) {
            case R.id.btnActiveVehicles:
                startActivity(new Intent(this, AllVehicleActivity.class).putExtra("vehicleType", "true"));
                break;
            case R.id.btnInactiveVehicles:
                startActivity(new Intent(this, AllVehicleActivity.class).putExtra("vehicleType", "false"));
                break;
            case R.id.btnAllVehicles:
                startActivity(new Intent(this, AllVehicleActivity.class).putExtra("vehicleType", "all"));
                break;
            case R.id.btnTodaysBookings:
                startActivity(new Intent(this, BookingsActivity.class));
                break;
            case R.id.btnAllBookings:
                startActivity(new Intent(this, AllBookingsActivity.class).putExtra("bookingType", "All"));
                break;
            case R.id.btnCancelledBookings:
                startActivity(new Intent(this, AllBookingsActivity.class).putExtra("bookingType", "Cancel"));
                break;
            case R.id.btnUsers:
                startActivity(new Intent(this, AllUsersActivity.class));
                break;
            case R.id.btnFeedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.btnChangePassword:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
        }
    }
}

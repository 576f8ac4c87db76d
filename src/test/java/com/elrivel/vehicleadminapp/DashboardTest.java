/*
 * Signs in as the admin, clicks each of the nine dashboard buttons in turn and checks, from
 * Robolectric's record of started activities, which screen each click asks for and, where the row
 * names an extra, that extra's string value.
 */
package com.elrivel.vehicleadminapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class DashboardTest extends Screens {

    @Test
    public void dashboardOpensEveryScreenWithItsExtras() throws Exception {
        MainActivity dashboard = adminDashboard();
        // Each row holds the button id, the expected activity class, and the extra's key and
        // value; a null key means that row checks no extra.
        Object[][] buttons = {
                {R.id.btnActiveVehicles, AllVehicleActivity.class, "vehicleType", "true"},
                {R.id.btnInactiveVehicles, AllVehicleActivity.class, "vehicleType", "false"},
                {R.id.btnAllVehicles, AllVehicleActivity.class, "vehicleType", "all"},
                {R.id.btnTodaysBookings, BookingsActivity.class, null, null},
                {R.id.btnAllBookings, AllBookingsActivity.class, "bookingType", "All"},
                {R.id.btnCancelledBookings, AllBookingsActivity.class, "bookingType", "Cancel"},
                {R.id.btnUsers, AllUsersActivity.class, null, null},
                {R.id.btnFeedback, FeedbackActivity.class, null, null},
                {R.id.btnChangePassword, ChangePasswordActivity.class, null, null}};
        for (Object[] button : buttons) {
            dashboard.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the one started by its own click.
            Intent next = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            if (button[2] != null) {
                assertEquals(button[3], next.getStringExtra((String) button[2]));
            }
        }
    }
}

/*
 * Checks the list screens a dashboard opens against the seeded backend: user and feedback rows as
 * the screens' adapters render them, the no-data text for an empty list, a refused request shown
 * as a toast and as status text, and a screen that sends nothing while no network is active. Each
 * test reaches its screen by signing in through the helpers it inherits.
 */
package com.elrivel.vehicleadminapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elrivel.vehicleadminapp.utils.CONSTANTS;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ListTest extends Screens {

    @Test
    public void listsTheUsersUnderTheSignedInRole() throws Exception {
        View[] users = rows(open(adminDashboard(), R.id.btnUsers, AllUsersActivity.class).lvUsers);
        // The admin has role 1 and the backend lists only users with a higher role id, so all four
        // others appear; the last of them is the inactive customer.
        assertEquals(4, users.length);
        assertEquals("Dev Dealer", text(users[0], R.id.tvUserName));
        assertEquals("Email : dealer@vaapp.test", text(users[0], R.id.tvUserEmail));
        assertEquals("STATUS : INACTIVE", text(users[3], R.id.tvUserStatus));
    }

    @Test
    public void listsTheFeedback() throws Exception {
        View[] feedback = rows(open(adminDashboard(), R.id.btnFeedback, FeedbackActivity.class).lvVehicle);
        // Only one seeded booking carries feedback, so one row shows that booking's vehicle.
        assertEquals(1, feedback.length);
        assertEquals("Swift Dzire", text(feedback[0], R.id.tvVehicleName));
        assertEquals("Number : KA02CD5678", text(feedback[0], R.id.tvVehicleNumber));
    }

    @Test
    public void anEmptyListShowsTheNoDataText() throws Exception {
        // A customer has no roles under it.
        AllUsersActivity users = open(dashboard("ravi@vaapp.test", "ravi123"), R.id.btnUsers, AllUsersActivity.class);
        waitUntil(() -> CONSTANTS.NO_DATA_MSG.equals(users.tvLoading.getText().toString()));
        assertEquals(View.VISIBLE, users.llProgressBar.getVisibility());
        assertEquals(View.GONE, users.pbLoading.getVisibility());
    }

    @Test
    public void aRefusedRequestShowsTheServersMessage() throws Exception {
        AllBookingsActivity screen = open(adminDashboard(), R.id.btnAllBookings, AllBookingsActivity.class);
        rows(screen.lvBookings)[0].findViewById(R.id.tvCancelBooking).performClick();
        // Another admin removes the booking in the meantime.
        backend.bookings.remove(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal still comes back as HTTP 200, with 404 and this message in the JSON body;
        // the screen both toasts the message and writes it into its loading text.
        waitUntil(() -> "Booking not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Booking not found", screen.tvLoading.getText().toString());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        MainActivity dashboard = adminDashboard();
        // With no active network set before the screen opens, the screen's connectivity check
        // fails and the no-internet toast is already up when open returns.
        shadowOf((ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AllVehicleActivity vehicles = open(dashboard, R.id.btnAllVehicles, AllVehicleActivity.class);
        assertEquals(CONSTANTS.NO_INTERNET_MSG, ShadowToast.getTextOfLatestToast());
        // The pause and the idle give any request that had been sent time to answer; a null
        // adapter and the unchanged Loading... text show that none was.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(vehicles.lvVehicle.getAdapter());
        assertEquals("Loading...", vehicles.tvLoading.getText().toString());
    }
}

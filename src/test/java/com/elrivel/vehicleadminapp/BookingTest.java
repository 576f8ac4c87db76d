/*
 * Checks the booking screens against the backend's seeded bookings: the full and cancelled lists,
 * completing a trip, today's list and dialling a customer. Each test reaches its screen from the
 * admin dashboard by button id. It then reads the rendered list rows and compares their text and
 * visibility, waiting wherever a server reply changes the screen.
 */
package com.elrivel.vehicleadminapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elrivel.vehicleadminapp.utils.CONSTANTS;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

public class BookingTest extends Screens {

    @Test
    public void listsAllBookingsAndTheCancelledOnes() throws Exception {
        MainActivity dashboard = adminDashboard();
        View[] all = rows(open(dashboard, R.id.btnAllBookings, AllBookingsActivity.class).lvBookings);
        // Four bookings in all; the assertions below read rows by position.
        assertEquals(4, all.length);
        // Newest booking first, as the screen asks.
        assertEquals("Swift Dzire (KA02CD5678)", text(all[0], R.id.tvVehicleName));
        // Rows differ in what they show: the newest row has the action and no feedback, while the
        // third has feedback and no action.
        assertEquals("Feedback : 4 Stars, Smooth ride", text(all[2], R.id.tvTripFeedback));
        assertEquals(View.GONE, all[0].findViewById(R.id.tvTripFeedback).getVisibility());
        assertEquals(View.VISIBLE, all[0].findViewById(R.id.tvCancelBooking).getVisibility());
        assertEquals(View.GONE, all[2].findViewById(R.id.tvCancelBooking).getVisibility());

        // This list comes from the dashboard's "Cancel" bookingType extra.
        View[] cancelled = rows(open(dashboard, R.id.btnCancelledBookings, AllBookingsActivity.class).lvBookings);
        assertEquals(1, cancelled.length);
        assertEquals("STATUS : CANCEL", text(cancelled[0], R.id.tvStatus));
        // The single cancelled booking offers no action.
        assertEquals(View.GONE, cancelled[0].findViewById(R.id.tvCancelBooking).getVisibility());
    }

    @Test
    public void completingATripReloadsTheList() throws Exception {
        AllBookingsActivity screen = open(adminDashboard(), R.id.btnAllBookings, AllBookingsActivity.class);
        // The first row's action opens a confirm dialog, and its positive button sends the change.
        rows(screen.lvBookings)[0].findViewById(R.id.tvCancelBooking).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row is fetched again on each poll because the list reloads. After the reply, the
        // first booking reads COMPLETE and loses its action.
        waitUntil(() -> "STATUS : COMPLETE".equals(text(row(screen.lvBookings, 0), R.id.tvStatus)));
        assertEquals(View.GONE, rows(screen.lvBookings)[0].findViewById(R.id.tvCancelBooking).getVisibility());
    }

    @Test
    public void listsTodaysBookings() throws Exception {
        BookingsActivity screen = open(adminDashboard(), R.id.btnTodaysBookings, BookingsActivity.class);
        View[] today = rows(screen.lvBookings);
        assertEquals(2, today.length);
        for (View row : today) {
            // Every row's date must match today's date on the test machine's clock.
            assertEquals("Date : " + LocalDate.now(), text(row, R.id.tvBookingDate));
        }
        assertEquals("Vehicle owner : Suresh", text(today[0], R.id.tvVehicleOwner));
        // The second row hides its owner line, while the first shows it.
        assertEquals(View.GONE, today[1].findViewById(R.id.tvVehicleOwner).getVisibility());

        // The server has none left for today when the user comes back: no row stays.
        backend.bookings.clear();
        backTo(screen);
        // An empty reply must show the no-data message and leave no adapter, so no old rows
        // remain.
        waitUntil(() -> CONSTANTS.NO_DATA_MSG.contentEquals(screen.tvLoading.getText()));
        assertNull(screen.lvBookings.getAdapter());
    }

    @Test
    public void tappingTheCustomersMobileOpensTheDialer() throws Exception {
        MainActivity dashboard = adminDashboard();
        BookingsActivity today = open(dashboard, R.id.btnTodaysBookings, BookingsActivity.class);
        // Tapping the mobile number starts a dial intent rather than a call, which needs no call
        // permission.
        rows(today.lvBookings)[0].findViewById(R.id.tvUserMobile).performClick();
        Intent dial = shadowOf(today).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876500001", dial.getDataString());

        AllBookingsActivity all = open(dashboard, R.id.btnAllBookings, AllBookingsActivity.class);
        // The all-bookings list behaves the same way, here for the third row's customer.
        rows(all.lvBookings)[2].findViewById(R.id.tvUserMobile).performClick();
        assertEquals("tel:9876500002", shadowOf(all).getNextStartedActivity().getDataString());
    }
}

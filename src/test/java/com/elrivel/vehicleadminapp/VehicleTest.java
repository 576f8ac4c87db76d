/*
 * Drives the vehicle screens from an admin dashboard against the seeded backend: the active,
 * inactive and all lists with their row text and downloaded images, switching a status through its
 * confirmation dialog, editing a vehicle including the empty-number check, and uploading a picked
 * image. When a screen that a list opened finishes, the test returns to the list through backTo
 * and waits for the list to show the change.
 */
package com.elrivel.vehicleadminapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.elrivel.vehicleadminapp.utils.CONSTANTS;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class VehicleTest extends Screens {

    private static AllVehicleActivity vehicles(MainActivity dashboard, int button) {
        return open(dashboard, button, AllVehicleActivity.class);
    }

    /** Width of the bitmap in the row's image, 0 while none shows. */
    private static int imageWidth(View row) {
        Drawable image = ((ImageView) row.findViewById(R.id.ivVehicle)).getDrawable();
        // Any other drawable, or none at all, counts as width 0, so a wait on a width only passes
        // once a downloaded bitmap is set.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth() : 0;
    }

    @Test
    public void listsActiveInactiveAndAllVehiclesWithTheirImages() throws Exception {
        MainActivity dashboard = adminDashboard();
        View[] active = rows(vehicles(dashboard, R.id.btnActiveVehicles).lvVehicle);
        // Two of the three seeded vehicles are active: Innova with every field filled, and a
        // second vehicle whose owner and mobile are JSON nulls.
        assertEquals(2, active.length);
        assertEquals("Innova", text(active[0], R.id.tvVehicleName));
        assertEquals("Number : KA01AB1234", text(active[0], R.id.tvVehicleNumber));
        assertEquals("Rate : 12 per km", text(active[0], R.id.tvVehicleRateCard));
        assertEquals("Seating capacity : 7", text(active[0], R.id.tvVehicleCapacity));
        assertEquals("Mobile : 9800000001", text(active[0], R.id.tvOwnerMobile));
        assertEquals("STATUS : ACTIVE", text(active[0], R.id.tvVehicleStatus));
        // Seeded images are 8 by 8 pixels, so a width of 8 means the row's image request has
        // answered and the bitmap has been drawn.
        waitUntil(() -> imageWidth(active[0]) == 8);
        // A JSON null owner and mobile hide their lines.
        assertEquals(View.GONE, active[1].findViewById(R.id.tvOwnerName).getVisibility());
        assertEquals(View.GONE, active[1].findViewById(R.id.tvOwnerMobile).getVisibility());

        View[] inactive = rows(vehicles(dashboard, R.id.btnInactiveVehicles).lvVehicle);
        assertEquals(1, inactive.length);
        assertEquals("STATUS : INACTIVE", text(inactive[0], R.id.tvVehicleStatus));
        // The inactive vehicle has a null name, and its name line is hidden rather than shown
        // empty.
        assertEquals(View.GONE, inactive[0].findViewById(R.id.tvVehicleName).getVisibility());

        assertEquals(3, rows(vehicles(dashboard, R.id.btnAllVehicles).lvVehicle).length);
    }

    @Test
    public void switchingAStatusReloadsTheList() throws Exception {
        MainActivity dashboard = adminDashboard();
        AllVehicleActivity screen = vehicles(dashboard, R.id.btnAllVehicles);
        // Row 0 is the active Innova; tapping its status line opens a confirmation dialog, and the
        // positive button sends the switch.
        rows(screen.lvVehicle)[0].findViewById(R.id.tvVehicleStatus).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "STATUS : INACTIVE".equals(text(row(screen.lvVehicle, 0), R.id.tvVehicleStatus)));
        // A freshly opened inactive list holds the seeded inactive vehicle plus Innova, so it has
        // 2 rows.
        assertEquals(2, rows(vehicles(dashboard, R.id.btnInactiveVehicles).lvVehicle).length);
    }

    @Test
    public void switchingTheOnlyInactiveVehicleEmptiesThatList() throws Exception {
        AllVehicleActivity screen = vehicles(adminDashboard(), R.id.btnInactiveVehicles);
        rows(screen.lvVehicle)[0].findViewById(R.id.tvVehicleStatus).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once no vehicle is inactive, the screen shows the no-data text and leaves the list
        // without an adapter instead of showing it empty.
        waitUntil(() -> CONSTANTS.NO_DATA_MSG.contentEquals(screen.tvLoading.getText()));
        assertNull(screen.lvVehicle.getAdapter());
    }

    @Test
    public void editingAVehicleSavesItAndTheListShowsIt() throws Exception {
        MainActivity dashboard = adminDashboard();
        AllVehicleActivity screen = vehicles(dashboard, R.id.btnAllVehicles);
        // Row 2 is the vehicle seeded with a null name, which opens in the editor as an empty name
        // field next to its prefilled number.
        rows(screen.lvVehicle)[2].performClick();
        AddVehicleActivity edit = follow(screen, AddVehicleActivity.class);
        assertEquals("", edit.etVehicleName.getText().toString());
        assertEquals("KA03EF9012", edit.etVehicleNumber.getText().toString());

        // The first save, with an empty number, tests the form's own check; only the second save,
        // with both fields filled, is expected to finish the editor.
        edit.etVehicleNumber.setText("");
        edit.btnSaveVehicle.performClick();
        assertEquals("Vehicle number cannot be empty", edit.etVehicleNumber.getError());

        edit.etVehicleName.setText("Traveller");
        edit.etVehicleNumber.setText("KA03ZZ0001");
        edit.btnSaveVehicle.performClick();
        waitUntil(edit::isFinishing);
        // backTo pauses and resumes the list screen, as returning from the editor would; the row
        // then has to show the saved name, while the owner, which the edit does not touch, keeps
        // its seeded value.
        backTo(screen);
        waitUntil(() -> "Traveller".equals(text(row(screen.lvVehicle, 2), R.id.tvVehicleName)));
        View row = row(screen.lvVehicle, 2);
        assertEquals("Number : KA03ZZ0001", text(row, R.id.tvVehicleNumber));
        assertEquals("Prakash", text(row, R.id.tvOwnerName));
    }

    @Test
    public void anAddedImageIsUploadedAndShownInItsRow() throws Exception {
        MainActivity dashboard = adminDashboard();
        AllVehicleActivity screen = vehicles(dashboard, R.id.btnAllVehicles);
        rows(screen.lvVehicle)[1].findViewById(R.id.tvAddImage).performClick();
        AddVehicleImage upload = follow(screen, AddVehicleImage.class);
        upload.btnChooseImage.performClick();
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 5 by 3 PNG differs in width from the 8 pixel seeded images, so a row width of 5 later
        // shows the uploaded image has replaced the old one.
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://media/picked/1");
        // The shadow content resolver serves these bytes for the picked URI, and receiveResult
        // hands the picker's answer back as if the user had chosen that file.
        shadowOf(upload.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(upload::isFinishing);

        backTo(screen);
        waitUntil(() -> imageWidth(row(screen.lvVehicle, 1)) == 5);
    }
}

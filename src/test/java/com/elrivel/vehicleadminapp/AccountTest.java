/*
 * Exercises sign-in, password recovery and password change end to end, driving the real activities
 * and checking what they show, store and start. Tests use helpers inherited from Screens to open
 * screens and sign in, then click views. They wait on toasts or view visibility because server
 * replies arrive asynchronously. The preference flag "PREVIOUSLY_STARTED_VA_APP" is the visible
 * sign of a session. It is set after a successful sign-in and stays unset after a refused one.
 * After a password change it is stored as false.
 */
package com.elrivel.vehicleadminapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elrivel.vehicleadminapp.utils.CONSTANTS;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends Screens {

    /**
     * The five permissions the sign-in screen is expected to request together. The order matters,
     * because assertArrayEquals compares position by position.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * The same preferences file that MainActivity reads its launch flag from.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VAAPP", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherWithoutSessionOpensSignIn() {
        MainActivity launcher = launcher();
        // With no flag set, the launcher finishes itself and its next started activity must be the
        // sign-in screen.
        assertTrue(launcher.isFinishing());
        follow(launcher, LoginActivity.class);
    }

    @Test
    public void signInChecksFieldsInOrder() {
        LoginActivity login = signInScreen();
        // Each attempt fixes one more field, so each assertion sees the first failing check in
        // order: empty email, then malformed email, then empty password. No attempt may start
        // another screen.
        signIn(login, "", "");
        assertEquals("Email cannot be empty", login.etEmail.getError());
        signIn(login, "admin@", "");
        assertEquals("Please enter valid email id", login.etEmail.getError());
        signIn(login, "admin@vaapp.test", "");
        assertEquals("Password cannot be empty", login.etPassword.getError());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void signInAsksForPermissionsUntilGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        LoginActivity login = signInScreen();
        // While the permissions are denied, opening sign-in requests all five at once.
        assertArrayEquals(PERMISSIONS, shadowOf(login).getLastRequestedPermission().requestedPermissions);

        // A denial with a rationale explains, and OK asks again.
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        int denied = PackageManager.PERMISSION_DENIED;
        // Delivers the result with request code 200 and all five denied, as if the user refused
        // the system prompt.
        login.onRequestPermissionsResult(200, PERMISSIONS, new int[]{denied, denied, denied, denied, denied});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow access to the permission",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Keeping the first request lets the test prove that OK made a new request, rather than
        // the old one still being the latest.
        Object firstRequest = shadowOf(login).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(firstRequest, shadowOf(login).getLastRequestedPermission());
        assertArrayEquals(PERMISSIONS, shadowOf(login).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Once the permissions are granted, a newly opened sign-in screen makes no request at all.
        assertNull(shadowOf(signInScreen()).getLastRequestedPermission());
    }

    @Test
    public void signInSavesSessionAndOpensDashboard() throws Exception {
        LoginActivity login = signInScreen();
        signIn(login, "admin@vaapp.test", "wrong");
        // A wrong password must produce the server's rejection toast and leave sign-in in place.
        // waitUntil polls because the reply arrives asynchronously.
        waitUntil(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).peekNextStartedActivity());

        signIn(login, "admin@vaapp.test", "admin123");
        MainActivity dashboard = followWhenStarted(login, MainActivity.class);
        assertEquals("Dashboard", dashboard.getTitle());
        assertTrue(prefs().getBoolean("PREVIOUSLY_STARTED_VA_APP", false));
        // The saved session can be read through CONSTANTS.getSession and carries the seeded
        // admin's user number.
        assertEquals("U1001", CONSTANTS.getSession(dashboard).getString("userNumber"));
        // With the flag now set, a new launcher stays open as the dashboard.
        assertFalse(launcher().isFinishing());
    }

    @Test
    public void inactiveDealerIsRefused() throws Exception {
        LoginActivity login = signInScreen();
        signIn(login, "inactive@vaapp.test", "dealer123");
        // The message is compared exactly, including its wording.
        waitUntil(() -> "Your account in not active please contact sales executive".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        // A refused account must not leave the session flag set.
        assertFalse(prefs().getBoolean("PREVIOUSLY_STARTED_VA_APP", false));
    }

    /** Opens "Forgot password" from sign-in and gets the OTP step for a seeded email. */
    private static ForgotPasswordActivity otpStep(LoginActivity login) throws InterruptedException {
        login.tvForgotPassword.performClick();
        ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
        forgot.etFPEmail.setText("ravi@vaapp.test");
        forgot.ibFPNext.performClick();
        // The OTP section appears only after the server accepts the email.
        waitUntil(() -> forgot.llVerifyOtp.getVisibility() == View.VISIBLE);
        return forgot;
    }

    @Test
    public void forgotPasswordResetsItThroughTheOtp() throws Exception {
        LoginActivity login = signInScreen();
        ForgotPasswordActivity forgot = otpStep(login);
        // The email step is hidden once the OTP step shows.
        assertEquals(View.GONE, forgot.llForgotPassword.getVisibility());

        // backend.lastOtp holds the code the server issued. The test waits until a resend changes
        // it, then enters only the newest code.
        String firstOtp = backend.lastOtp;
        forgot.tvResendOTP.performClick();
        waitUntil(() -> !firstOtp.equals(backend.lastOtp));
        forgot.etVerifyOTP.setText(backend.lastOtp);
        forgot.ibVeriyOTP.performClick();
        waitUntil(() -> forgot.llResetPassword.getVisibility() == View.VISIBLE);

        forgot.etRPassword.setText("fresh123");
        forgot.etRConfirmPassword.setText("fresh123");
        forgot.btnResetPassword.performClick();
        // A successful reset finishes the screen, and the new password must then sign in.
        waitUntil(forgot::isFinishing);

        signIn(login, "ravi@vaapp.test", "fresh123");
        followWhenStarted(login, MainActivity.class);
    }

    @Test
    public void wrongOtpKeepsTheOtpStep() throws Exception {
        LoginActivity login = signInScreen();
        ForgotPasswordActivity forgot = otpStep(login);
        // Picks a code sure to differ from the issued one: "000000", or "111111" when the issued
        // code is "000000".
        forgot.etVerifyOTP.setText(backend.lastOtp.equals("000000") ? "111111" : "000000");
        forgot.ibVeriyOTP.performClick();
        waitUntil(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, forgot.llVerifyOtp.getVisibility());
        assertEquals(View.GONE, forgot.llResetPassword.getVisibility());
    }

    @Test
    public void changePasswordClearsSessionAndOpensSignIn() throws Exception {
        ChangePasswordActivity change = open(adminDashboard(), R.id.btnChangePassword, ChangePasswordActivity.class);
        change.etOldPassword.setText("wrong");
        change.etNewPassword.setText("newpass1");
        change.etConfirmNewPassword.setText("newpass1");
        change.btnChangePassword.performClick();
        waitUntil(() -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong old password leaves the session flag set.
        assertTrue(prefs().getBoolean("PREVIOUSLY_STARTED_VA_APP", false));

        change.etOldPassword.setText("admin123");
        // The new and confirm fields keep their earlier values; only the old password has changed.
        change.btnChangePassword.performClick();
        LoginActivity login = followWhenStarted(change, LoginActivity.class);
        // The default of true means this check passes only if the flag is stored as false, not
        // merely absent.
        assertFalse(prefs().getBoolean("PREVIOUSLY_STARTED_VA_APP", true));
        // The launcher now hands on to sign-in again.
        follow(launcher(), LoginActivity.class);

        signIn(login, "admin@vaapp.test", "newpass1");
        followWhenStarted(login, MainActivity.class);
    }
}

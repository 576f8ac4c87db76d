package com.elrivel.vehicleadminapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * Starts the app as Android would, under Robolectric, with the stub backend running in the same
 * process: the launcher activity, then each screen it hands on to. Prints the screen shown.
 * Not part of the test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start(Backend.PORT);
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null; ) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen shown: " + screen.getClass().getSimpleName() + ", title: " + screen.getTitle());
    }
}

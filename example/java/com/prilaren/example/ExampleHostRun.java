/*
 * Creates and fully sets up ExampleHostActivity under Robolectric, then keeps driving the main
 * looper.
 */
package com.prilaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host under Robolectric: README "Run the example".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // Fifty rounds of a 20 ms sleep and a main-looper idle give background work about one
        // second to post results, and each idle runs what was posted.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

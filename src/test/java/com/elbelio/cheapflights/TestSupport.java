package com.elbelio.cheapflights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import skyscanner.SkyScannerStub;

/** Starts the stand-in price server once and waits for work done on background threads. */
final class TestSupport {

    static void startStub() throws IOException {
        if (System.getProperty("skyscanner.host") == null) {
            int port = SkyScannerStub.start(0).getAddress().getPort();
            System.setProperty("skyscanner.host", "http://127.0.0.1:" + port);
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("still waiting after ten seconds");
    }
}

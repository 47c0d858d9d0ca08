package com.sollezo.incomingcallflashlight;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/** A camera with a torch, and the main looper's clock, for the tests. */
final class Harness {

    private Harness() {
    }

    static CameraManager addTorch() throws Exception {
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", characteristics);
        cm.setTorchMode("0", false);
        return cm;
    }

    static boolean torch(CameraManager cm) {
        return shadowOf(cm).getTorchMode("0");
    }

    /**
     * Does the action and runs what it makes due now, once each thread that it started has posted
     * its message and ended; a thread that still runs after a second fails the test.
     */
    static void run(Runnable action) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(1000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass in 50 ms steps and lists each torch change as on@t or off@t. */
    static String trace(CameraManager cm, int ms) {
        StringBuilder sb = new StringBuilder();
        boolean on = torch(cm);
        for (int t = 50; t <= ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (torch(cm) != on) {
                on = !on;
                sb.append(on ? " on@" : " off@").append(t);
            }
        }
        return sb.toString().trim();
    }
}

package con.andraft.durak;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Starts screens as the app does and runs the main looper until their background work is back. */
final class Apps {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Frames, and so animations, run only as the test moves the clock, as they would on a device.
        ShadowChoreographer.setPaused(true);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Only created: not resumed, so a game screen does not connect. */
    static <T extends Activity> T create(Class<T> screen, Intent intent) {
        ShadowChoreographer.setPaused(true);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        started.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : started) if (controller.get() == activity) return (ActivityController<T>) controller;
        return null;
    }

    /** Stops what a test started, so that nothing of it runs on into the next test. */
    static void stopAll() {
        // Dismissing a RequestDialog also ends its connection timeout, which would fire into the next test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        for (ActivityController<?> controller : started) {
            if (controller.get().isDestroyed()) continue;
            if (controller.get().getWindow().getDecorView().isAttachedToWindow()) controller.pause().stop();
            controller.destroy();
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the time pass frame by frame, so that what the app posts again meanwhile runs too. */
    static void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    static void idleUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("the app did not get there in 15 s");
    }
}

/*
 * Gathers the steps the tests share. At most one BackendServer is kept in a static field: serve
 * replaces it, and finish and stopServer end it. sampleData copies the sample folder to a temp
 * directory and rewrites or deletes listed files, so a test can serve altered data without
 * touching the original. Waiting polls Robolectric's paused main looper, so work posted back from
 * background threads gets run; startMain and click also idle once after acting.
 */
package com.galviria.rates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.BackendServer;

/** Starts the stand-in server and the app as the host does, and waits for their work. */
final class TestSupport {
    /**
     * Stored as Settings.Secure.ANDROID_ID before activities start; other tests build expected
     * account and push data from it.
     */
    static final String DEVICE_ID = "9774d56d682e549c";
    /**
     * If the stubserver.data property is unset, Paths.get(null) throws and the class fails to
     * initialise.
     */
    static final Path SAMPLE_DATA = Paths.get(System.getProperty("stubserver.data"));
    /**
     * Null while no server runs; shared by every test in the JVM.
     */
    private static BackendServer server;

    private TestSupport() {
    }

    static BackendServer serve(Path data) throws Exception {
        // Stopping first keeps at most one server, so a test can call serve again mid-test to swap
        // the data.
        stopServer();
        server = new BackendServer(data);
        server.start();
        return server;
    }

    /** Ends the activity (its pause stops the page timers) and the server. */
    static void finish(ActivityController<?> controller) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        stopServer();
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A copy of the sample data with files written over: pairs of name and content, null to delete. */
    static Path sampleData(String... nameAndContent) throws IOException {
        // Each call makes a new temp directory that nothing here deletes.
        Path copy = Files.createTempDirectory("stubdata");
        try (Stream<Path> files = Files.walk(SAMPLE_DATA)) {
            // Files.walk yields the root first and each directory before its contents, so every
            // folder exists before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(SAMPLE_DATA.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // Arguments are read in pairs, e.g. ("news.json", "not json") rewrites that file and
        // (path, null) deletes it; an odd count throws ArrayIndexOutOfBoundsException, and
        // deleting an absent file throws.
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Path file = copy.resolve(nameAndContent[i]);
            if (nameAndContent[i + 1] == null) {
                Files.delete(file);
            } else {
                Files.write(file, nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return copy;
    }

    /** Runs the main looper until done holds; background tasks run on their own threads meanwhile. */
    static void waitUntil(BooleanSupplier done) {
        // The deadline is twenty seconds of wall-clock time, not Robolectric's fake clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so a condition that is already true returns after one pass.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The sleep gives background threads real time to progress between passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work started now finish and its results show. */
    static void settle() {
        // 1.5 s of wall-clock time spent idling the looper, for cases with nothing to poll for.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    static ActivityController<MainActivity> startMain() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // setup() runs create, start, postCreate, resume and visible; the idle then runs what
        // those posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // performClick runs the listener at once; the idle runs anything it posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

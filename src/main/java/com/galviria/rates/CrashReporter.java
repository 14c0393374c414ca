/*
 * Builds a text report for any uncaught exception, with the thread, the exception's message and
 * localised message, the page name given at construction and the stack trace. It logs the report
 * at assert level and sends it, with the throwable, to Firebase Crash. It then hands the exception
 * to the handler that was installed before the first reporter.
 */
package com.galviria.rates;

import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Report crashes to firebase with extra context
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final String fragmentName;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(String fragmentName) {
        super();
        this.fragmentName = fragmentName;
        // each page installs its own reporter: keep the handler that was there before the first
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Example: page A installs reporter R1, which saves the system handler H; page B's R2 then
        // sees R1 as the default and copies R1's saved H, so a crash is reported once and not
        // passed through R1 again.
        this.defaultHandler = previous instanceof CrashReporter ? ((CrashReporter) previous).defaultHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final StringWriter causeWriter = new StringWriter();
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        result.append("************ CAUSE OF ERROR ************");
        result.append("\n");
        result.append(causeWriter.toString());
        result.append("\n");
        result.append("\n");
        result.append("******THREAD*******");
        result.append("\n");
        result.append(thread.toString());
        result.append("\n");
        result.append("\n");
        result.append("******WITH EXCEPTION*******");
        result.append("\n");
        result.append(ex.getMessage());
        result.append("\n");
        result.append("\n");
        result.append("******WITH LOCALISED MESSAGE*******");
        result.append("\n");
        result.append(ex.getLocalizedMessage());
        result.append("\n");
        result.append("\n");
        result.append("******IN FRAGMENT*******");
        result.append("\n");
        result.append(fragmentName);
        result.append("\n");
        result.append("\n");
        // The print writer writes into the same buffer, so the stack trace lands after the
        // fragment section.
        ex.printStackTrace(printWriter);
        Log.wtf("iraqiTag", result.toString());

        FirebaseCrash.log(result.toString());
        FirebaseCrash.report(ex);
        // the system's handler ends the process as it would without this report
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}

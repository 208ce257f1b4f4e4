/*
 * Writes uncaught exceptions to timestamped files under the app's external files directory, then
 * passes them on. install saves the current default handler and puts this one in its place.
 * uncaughtException writes the thread name and stack trace through writeReport, then forwards to
 * the saved handler. uninstall restores the saved handler.
 */
package com.selvirex.wi_fish.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    
    public CrashLogger(Context context) {
        Log.d("CrashLogger", "Created");
        this.context = context;
    }

    
    public void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        Log.d("CrashLogger", "Installed");
    }

    
    public void writeReport(String type, String report) {
        File path = context.getExternalFilesDir(null);
        File logPath = new File(path.getAbsolutePath() + "/logs");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case. If
        // neither is true, nothing is written.
        if (logPath.mkdirs() || logPath.isDirectory()) {
        	// The type is quoted as literal text, giving names such as crash_ followed by
        	// yyyyMMdd_HHmmss and .log. A quote character inside the type would break the pattern.
        	String format = new StringBuilder().append("'").append(type).append("_'yyyyMMdd'_'HHmmss'.log'").toString();
            String name = new SimpleDateFormat(format, Locale.UK).format(new Date());
            File file = new File(path.getAbsolutePath() + "/logs/" + name);
            // The writer is closed either way, and a failed write is only logged.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(report);
            } catch (IOException ex) {
            	Log.e("CrashLogger", "Could not write report: " + ex.getMessage());
            }
        } 
    }

    
    public void uninstall() {
        // Acts only once after install; a second call leaves the handler unchanged.
        if (defaultHandler != null) { 
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            defaultHandler = null;
            Log.d("CrashLogger", "Uninstalled");
        }
    }

    
    @Override
    public void uncaughtException(Thread t, Throwable ex) {
    	Log.e("CrashLogger", "Caught! " + ex.getMessage() + " from " + t.getName());
    	String stackTrace = Log.getStackTraceString(ex);
        String report = new StringBuilder()
            .append("Crash report - thread: ").append(t.getName()).append("\n")
            .append(stackTrace).toString();
        writeReport("crash", report);
        // Forwarding after the report is written lets the previous handler go on to handle the
        // crash.
        defaultHandler.uncaughtException(t, ex);
    }
}

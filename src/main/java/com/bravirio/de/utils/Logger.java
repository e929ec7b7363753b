package com.bravirio.de.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to logcat and into a buffer that flush appends to a file in the
 * app's storage; copyLogFile puts a copy where a mail app can attach it.
 */
public class Logger {

    public enum LogLevel {
        OK, NOK
    }

    private static final String LOG_FILE = "bravirio.log";
    private static final String LOG_COPY = "bravirio_log.txt";

    private static final StringBuilder buffer = new StringBuilder();

    private Logger() {
    }

    public static void log(String tag, String message, LogLevel level) {
        if (level == LogLevel.NOK) {
            Log.w(tag, message);
        } else {
            Log.i(tag, message);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        synchronized (buffer) {
            buffer.append(time).append(' ').append(level).append(' ').append(tag).append(": ").append(message).append('\n');
        }
    }

    public static void logError(String tag, String message, Exception e) {
        log(tag, message + ": " + Log.getStackTraceString(e), LogLevel.NOK);
    }

    /**
     * Appends the buffered lines to the log file and empties the buffer.
     */
    public static void flush(Context context) {
        String lines;
        synchronized (buffer) {
            lines = buffer.toString();
            buffer.setLength(0);
        }
        if (lines.isEmpty()) return;
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), LOG_FILE), true)) {
            out.write(lines.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w("Logger", "log file not written", e);
        }
    }

    /**
     * Flushes the log and copies the file to the app's external files folder.
     *
     * @return the path of the copy, or null when there is no log or it could not be copied
     */
    public static String copyLogFile(Context context) {
        flush(context);
        File log = new File(context.getFilesDir(), LOG_FILE);
        File dir = context.getExternalFilesDir(null);
        if (!log.exists() || dir == null) return null;
        File copy = new File(dir, LOG_COPY);
        try (InputStream in = new FileInputStream(log); OutputStream out = new FileOutputStream(copy)) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
        } catch (IOException e) {
            Log.w("Logger", "log file not copied", e);
            return null;
        }
        return copy.getAbsolutePath();
    }
}

/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.evsario;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The SDK log: every line goes to logcat, and to the log file while logging is on. */
public class EvsarioLog {
    private static File file;
    private static boolean enabled = false;

    public static synchronized void log(String line) {
        Log.d("EvsarioLog", line);
        if (!enabled || file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException ex) {
            Log.w("EvsarioLog", "log file: " + ex);
        }
    }

    public static synchronized void setFile(File logFile) { file = logFile; }
    public static synchronized void setEnabled(boolean on) { enabled = on; }
    public static synchronized File getFile() { return file; }
}

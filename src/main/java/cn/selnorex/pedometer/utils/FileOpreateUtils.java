/*
 * Copies one file to another in 4096-byte chunks. Any I/O failure is logged instead of thrown, so
 * the caller gets no sign of whether the copy worked.
 */
package cn.selnorex.pedometer.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOpreateUtils {
    private static final String TAG = "FileOpreateUtils";

    /** Copies fromFile to toFile when fromFile exists; an existing toFile is replaced only if rewrite. */
    public static void copyfile(File fromFile, File toFile, Boolean rewrite) {
        // Nothing is copied when the source is missing, or when the target exists and rewrite is
        // false; rewrite is unboxed only in that second case.
        if (!fromFile.exists() || (toFile.exists() && !rewrite)) {
            return;
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(fromFile);
            out = new FileOutputStream(toFile);
            byte[] b = new byte[4096];
            int n;
            // read returns how many bytes it filled, so only those n bytes are written; -1 marks
            // the end of the source.
            while ((n = in.read(b)) != -1) {
                out.write(b, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "copyfile: " + e);
        } finally {
            try {
                if (in != null) in.close();
                // Both streams are closed here, on success or failure; a failing close is logged
                // like a failing copy.
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e(TAG, "copyfile close: " + e);
            }
        }
    }
}

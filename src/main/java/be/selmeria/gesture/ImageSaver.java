/*
 * Saves a bitmap as a PNG under external storage, named from the prefix and a local-time stamp,
 * and reports the outcome as text. Success gives "~S" and the file path; failure gives "~E" and
 * the message. Exceptions are logged to Crashlytics instead of thrown.
 */
package be.selmeria.gesture;

import android.graphics.Bitmap;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ImageSaver {
    static String save(Bitmap bitmap, String directory, String prefix) {
        String detail;
        // directory is appended as is, so it needs a leading separator.
        String outputPath = Environment.getExternalStorageDirectory().getPath() + directory;
        // The stamp has second resolution, so two saves with one prefix in the same second write
        // the same file, and the second overwrites the first.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date());
        String filename = prefix + "_" + timestamp + ".png";
        FileOutputStream stream = null;
        try {
            File dir = new File(outputPath);
            File file = new File(outputPath, filename);
            dir.mkdirs();
            file.createNewFile();
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            detail = "~S " + file.getPath();
        } catch (Exception e) {
            Crashlytics.logException(e);
            detail = "~E " + e.getMessage();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }
        }
        return detail;
    }
}

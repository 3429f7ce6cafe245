/*
 * Small Android helpers: an activity's display size, and ACTION_VIEW intents for a local video or
 * image file, which the caller then starts.
 */
package cc.mirovia.lexus.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import java.io.File;

public class UtilSystem {

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * null when the file does not exist.
     */
    public static Intent playVideo(String path) {
        return view(path, "video/*");
    }

    public static Intent playImage(String path) {
        return view(path, "image/*");
    }

    private static Intent view(String path, String type) {
        File file = new File(path);
        // playImage goes through this check too, so both builders return null for a missing path
        // and callers must test for null.
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }
}

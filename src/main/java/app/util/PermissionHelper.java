package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The storage permission that saving to and reading from the gallery needs. */
public class PermissionHelper {

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * True when storage access is granted. Otherwise the permission is asked for with the given
     * request code (when the context is an activity) and false is returned; the user acts again
     * once it is granted.
     */
    public static boolean checkOrRequestPermission(Context context, int requestCode) {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context, STORAGE_PERMISSIONS, requestCode);
                }
                return false;
            }
        }
        return true;
    }
}

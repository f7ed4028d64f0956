// A small stand-in for the Android support library's ActivityCompat, written from this app's
// calls: shouldShowRequestPermissionRationale and requestPermissions, handed to the Activity.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

	protected ActivityCompat() {
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			return activity.shouldShowRequestPermissionRationale(permission);
		}
		return false;
	}

	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		// Before runtime permissions: answer with what the manifest grants, as a later callback
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int[] results = new int[permissions.length];
				for (int i = 0; i < permissions.length; i++) {
					results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
				}
				activity.onRequestPermissionsResult(requestCode, permissions, results);
			}
		});
	}
}

// A small stand-in for the Android support library's ContextCompat, written from this app's
// calls: checkSelfPermission and startForegroundService.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

	protected ContextCompat() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static ComponentName startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			return context.startForegroundService(intent);
		}
		return context.startService(intent);
	}
}

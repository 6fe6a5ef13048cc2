/*
 * Static helpers for dp-to-pixel conversion, timestamped export file paths on external storage,
 * and short toasts. The ShowToast pair shows a toast only when called on the main thread.
 * ShowToastUI posts the toast to the activity's UI thread, so it can be called from any thread.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class Util {

    private static final String TAG = "Util";

    /**
     * Converts with the device display density and truncates the result: at density 1.5, 10 dp
     * gives 15.0 and so 15 px, and 3 dp gives 4.5 and so 4 px.
     */
    public static int DpToPx(Context context, float dp) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Calendar months start at zero, so one is added. The hour uses %2d and is padded with a
     * space, while the other fields are padded with zeros: hour 9, minute 5, second 7 gives the
     * suffix " 90507". Two calls in the same second return the same path.
     */
    public static String GetExportFileName() {
        Calendar cal = Calendar.getInstance();
        String fileName = String.format(
                Locale.US,
                "%s/pops_%04d%02d%02d_%2d%02d%02d.json",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
        );
        return fileName;
    }

    /**
     * Same format as GetExportFileName but with a pops_frame_ prefix, so a frame export and a full
     * export made in the same second still get different names.
     */
    public static String GetFrameExportFileName() {
        Calendar cal = Calendar.getInstance();
        String fileName = String.format(
                Locale.US,
                "%s/pops_frame_%04d%02d%02d_%2d%02d%02d.json",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
        );
        return fileName;
    }

    public static void ShowToast(Context context, int resId) {
        // Off the main thread this silently does nothing; use ShowToastUI there.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static void ShowToast(Context context, String message) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * runOnUiThread runs the toast at once when already on the UI thread and queues it otherwise,
     * so this works from background threads.
     */
    public static void ShowToastUI(final Activity activity, final int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void ShowToastUI(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}//end class

/*
 * Shows short toasts from any thread by posting their creation and display to the main looper. The
 * last toast is kept in a static field so that a new request cancels the one before it.
 */
package tru.cn.com.trudianlibrary.helper.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * @Description : 工具类
 */
public class ToastUtil {

    private static Toast toast;
    private static Handler mainHandler;

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    private static void showToast(final Context context, final String message, final int duration) {
        // Cancelling the previous toast first stops messages from queuing up behind one another.
        if (toast != null) {
            toast.cancel();
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Using the application context keeps the toast from holding a reference to an
                // Activity.
                toast = Toast.makeText(context.getApplicationContext(), message, duration);
                toast.show();
            }
        });
    }

    private static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (ToastUtil.class) {
                if (mainHandler == null) {
                    return new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }


}

/*
 * Screen helpers: a smallest-width check in density-independent pixels, and a keep-screen-on
 * toggle that can be called from any thread.
 */
package com.alvafen.util;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.alvafen.app.logger.AviOnLogger;

public class ScreenUtils {
	/**
	 * Return whether the screen's smallest width is more than 720dp.
	 * 
	 * @return true if the smallest width is more than 720dp.
	 */
	public static boolean is720Sw(WindowManager windowManager) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int widthPx = metrics.widthPixels;
		int heightPx = metrics.heightPixels;
		float scaleFactor = metrics.density;
		// Dividing pixels by density gives dp, so a 1600x2560 screen at density 2.0 is 800x1280 dp
		// and its smallest width, 800, gives true. Exactly 720 gives false.
		float widthDp = widthPx / scaleFactor;
		float heightDp = heightPx / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		if (smallestWidth > 720)
			return true;
		else
			return false;
	}

    /**
     * Posts the flag change to the main looper, so any thread may call this, but the change takes
     * effect after the method returns. name is used only as the log tag.
     */
    public static void keepScreenON(String name, final Window window, boolean doKeepScreenOn) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        if (doKeepScreenOn) {
            AviOnLogger.i(name, "Keep screen ON");
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } else {
            AviOnLogger.i(name, "Remove keep screen on");
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }
}

// Stand-in for the PDF viewer library (not served anywhere): file and screen helpers (default folder, messages, dp to px, icons).
package com.solvalio.viewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class AndroidUtils {

	/** The folder documents are saved to by default. */
	public static File getDefaultFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static int dpToPixels(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** The named icon: a plain blue square placeholder. */
	public static Bitmap getIcon(String name, Context context, Class<?> owner) {
		int size = dpToPixels(32, context);
		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.rgb(0, 90, 200));
		return icon;
	}
}

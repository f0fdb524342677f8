/*
 * Stand-in for POSLink's POSLinkPrinter (PAX's SDK, which no registry serves), the terminal's printer
 * (a device): each print is the bitmap, turned by the given degrees, written as a PNG into the app's
 * files folder.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class POSLinkPrinter {
    public interface PrintListener {
        void onSuccess();

        void onError(ProcessResult result);
    }

    final Context context;
    int gray;

    POSLinkPrinter(Context context) {
        this.context = context;
    }

    public static POSLinkPrinter getInstance(Context context) {
        return new POSLinkPrinter(context);
    }

    public void setGray(int gray) {
        this.gray = gray;
    }

    public void print(Bitmap bitmap, int degrees, PrintListener listener) {
        if (null == bitmap || 0 == bitmap.getWidth() || 0 == bitmap.getHeight()) {
            listener.onError(new ProcessResult("nothing to print"));
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = new File(context.getFilesDir(), "print_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!turned.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG not written");
        } catch (Exception e) {
            listener.onError(new ProcessResult("print failed: " + e.getMessage()));
            return;
        }
        listener.onSuccess();
    }
}

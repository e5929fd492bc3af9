/*
 * Turns a bitmap into printable data: toGrayscale flattens colour and transparency to grey on
 * white, resize scales it with filtering, and toBlackWhitePixels marks each dark pixel with 1, in
 * row order.
 */
package escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapRaster {
    // The weight of pixels 0..6 of a packed byte; pixel 7 adds itself
    public static final int[] bitWeight0 = {0, 128};
    public static final int[] bitWeight1 = {0, 64};
    public static final int[] bitWeight2 = {0, 32};
    public static final int[] bitWeight3 = {0, 16};
    public static final int[] bitWeight4 = {0, 8};
    public static final int[] bitWeight5 = {0, 4};
    public static final int[] bitWeight6 = {0, 2};

    // Grey levels, transparent parts on white paper.
    public static Bitmap toGrayscale(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Luma weights of 299, 587 and 114 per thousand; pure red 255,0,0 gives 76245/1000 =
            // 76.
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            // Blends toward white by alpha: alpha 0 gives 255, alpha 255 keeps the grey, and grey
            // 76 at alpha 128 gives 255 - 128*179/255 = 255 - 89 = 166.
            gray = 255 - Color.alpha(p) * (255 - gray) / 255;
            pixels[i] = Color.rgb(gray, gray, gray);
        }
        return Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static byte[] toBlackWhitePixels(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        byte[] result = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Reads only the red channel, which equals the grey level after toGrayscale; below 128
            // gives 1, and 128 and up gives 0.
            result[i] = (byte) (Color.red(pixels[i]) < 128 ? 1 : 0);
        }
        return result;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so the array is row-major with index y*width+x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}

/*
 * Converts CameraX YUV frames to ARGB bitmaps pixel by pixel and crops a bitmap to a box clipped
 * to its bounds. clamp keeps each converted channel between 0 and 255.
 */
package com.belsavo.camerax;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public class ImageUtils {

    // Turns a YUV_420_888 camera frame into an ARGB bitmap (BT.601).
    public static Bitmap imageProxyToBitmap(ImageProxy image) {
        if (image == null || image.getImage() == null) return null;
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride(), yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride(), uvPixelStride = planes[1].getPixelStride();
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Chroma is sampled once per 2x2 block, so pixel row 5, column 3 reads chroma row
                // 2, column 1. The V plane is indexed with plane 1's strides too.
                int uv = row / 2 * uvRowStride + col / 2 * uvPixelStride;
                // Absolute gets leave the buffers' positions untouched.
                float luma = y.get(row * yRowStride + col * yPixelStride) & 0xFF;
                float cb = (u.get(uv) & 0xFF) - 128, cr = (v.get(uv) & 0xFF) - 128;
                pixels[row * width + col] = Color.rgb(clamp(luma + 1.402f * cr),
                        clamp(luma - 0.344f * cb - 0.714f * cr), clamp(luma + 1.772f * cb));
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // Cuts the box out of the bitmap, kept inside it; null when the box lies outside.
    public static Bitmap cropBitmap(Bitmap bitmap, Rect box) {
        // Copied because intersect shrinks its receiver to the overlap and would otherwise alter
        // the caller's box. A box from -10,-10 to 50,50 on a 100x100 bitmap becomes 0,0 to 50,50.
        Rect inside = new Rect(box);
        if (!inside.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return null;
        return Bitmap.createBitmap(bitmap, inside.left, inside.top, inside.width(), inside.height());
    }

    private static int clamp(float value) {
        // Rounds, then limits: 300.4 gives 255 and -3.2 gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}

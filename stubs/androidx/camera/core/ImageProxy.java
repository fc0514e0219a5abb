// Stand-in for CameraX (a device): one camera frame, an image file turned into a YUV_420_888
// android.media.Image with Y, U and V planes (BT.601, chroma at half resolution).
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public final class ImageProxy implements AutoCloseable {

    public interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }

    public interface ImageInfo {
        int getRotationDegrees();
    }

    private final Frame image;
    private final Runnable onClose;

    ImageProxy(Image image, Runnable onClose) {
        this.image = (Frame) image;
        this.onClose = onClose;
    }

    static Image read(File file) throws IOException {
        BufferedImage picture = ImageIO.read(file);
        if (picture == null) throw new IOException("Not an image: " + file);
        int width = picture.getWidth(), height = picture.getHeight();
        int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
        byte[] y = new byte[width * height], u = new byte[chromaWidth * chromaHeight], v = new byte[u.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int rgb = picture.getRGB(col, row);
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                y[row * width + col] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int at = row / 2 * chromaWidth + col / 2;
                    u[at] = (byte) Math.round(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                    v[at] = (byte) Math.round(0.5 * r - 0.419 * g - 0.081 * b + 128);
                }
            }
        }
        FramePlane[] planes = {new FramePlane(y, width), new FramePlane(u, chromaWidth), new FramePlane(v, chromaWidth)};
        return new Frame(width, height, planes);
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        // Rotation is always 0 here, unlike CameraX, which gives the turn needed to show the frame
        // upright.
        return () -> 0;
    }

    public PlaneProxy[] getPlanes() {
        return image.planes;
    }

    public int getWidth() {
        return image.width;
    }

    public int getHeight() {
        return image.height;
    }

    @Override
    public void close() {
        onClose.run();
    }

    private static final class Frame extends Image {
        private final int width, height;
        private final FramePlane[] planes;

        Frame(int width, int height, FramePlane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Always 0 here, unlike a camera frame, whose timestamp is its capture time.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public FramePlane[] getPlanes() { return planes; }
        @Override public void close() { }
    }

    private static final class FramePlane extends Image.Plane implements PlaneProxy {
        private final byte[] data;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
    }
}

// Stand-in for an Android JPEG 2000 decoder (none is served): decodes with jai-imageio-jpeg2000 into
// a Bitmap; null when the bytes are no JPEG 2000 image.
package com.gemalto.jp2;

import android.graphics.Bitmap;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class JP2Decoder {
    private final byte[] data;

    public JP2Decoder(byte[] data) {
        this.data = data;
    }

    public Bitmap decode() {
        try {
            ImageReader reader = new J2KImageReaderSpi().createReaderInstance();
            reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
            BufferedImage image = reader.read(0);
            int width = image.getWidth(), height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}

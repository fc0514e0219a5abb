/*
 * Builds the inputs the tests feed to the stub camera. Faces are drawn with Java 2D and encoded as
 * JPEG 2000, then packed with the text fields into a Secure QR number. qrFrame draws that number
 * as a QR code on a white 1280x720 frame, and faceFrame puts a face on such a frame. Frames are
 * saved as temporary PNG files, whose paths can be given in the camera.back and camera.front
 * properties that the camera stubs read.
 */
package com.belsavo;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

// Makes the tests' camera frames, QR codes and JPEG 2000 photos.
final class TestData {
    // V2 fields: district, landmark, house, location, pincode, post office, state, street in between.
    static final String[] V2_FIELDS = {"V2", "2", "123420250101120000000", "Ravi Kumar", "01-01-1990", "M",
            "S/O Mohan Kumar", "Bengaluru Urban", "Near Temple", "12", "Indiranagar", "560038", "Indiranagar",
            "Karnataka", "100 Feet Road", "Bengaluru East", "Bengaluru", "9876"};

    // A plain drawn face; other colours and shapes make another "person".
    static BufferedImage face(Color skin, Color background, boolean round) {
        // In this 80x96 image the round face's oval spans x 8 to 72 and y 8 to 88, leaving an 8
        // pixel background border.
        BufferedImage image = new BufferedImage(80, 96, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 80, 96);
        g.setColor(skin);
        if (round) g.fillOval(8, 8, 64, 80); else g.fillRect(12, 10, 56, 76);
        g.setColor(Color.BLACK);
        // The eyes are drawn after the skin so they sit on top of it.
        g.fillOval(22, 36, 10, 8);
        g.fillOval(48, 36, 10, 8);
        g.drawLine(40, 46, 37, 60);
        // The mouth is 4 pixels tall on a round face and 8 on a square one.
        g.fillRect(30, 68, 20, round ? 4 : 8);
        g.dispose();
        return image;
    }

    /**
     * Encodes lossy JPEG 2000 at a rate of 1.0 bit per pixel through an in-memory stream. The
     * stream is closed before toByteArray so that its cached bytes reach out.
     */
    static byte[] jp2(BufferedImage image) throws IOException {
        ImageWriter writer = new J2KImageWriterSpi().createWriterInstance();
        J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
        param.setLossless(false);
        param.setEncodingRate(1.0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return out.toByteArray();
    }

    // The Secure QR V2 number: text fields, the photo, one (mobile) hash and the signature, gzipped.
    static String secureQr(String[] fields, byte[] photo) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String field : fields) {
            // ISO-8859-1 gives one byte per character, and the 255 written after every field, the
            // last one included, separates them, so the photo starts right after the final 255.
            data.write(field.getBytes(StandardCharsets.ISO_8859_1));
            data.write(255);
        }
        data.write(photo);
        // The 32 hash bytes and 256 signature bytes all hold 0x5A, so the data ends with 288 equal
        // bytes after the photo.
        byte[] hashAndSignature = new byte[32 + 256];
        Arrays.fill(hashAndSignature, (byte) 0x5A);
        data.write(hashAndSignature);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            data.writeTo(gzip);
        }
        // Signum 1 reads the gzip bytes as an unsigned big-endian number, which is printed in
        // decimal as the text the QR code carries.
        return new BigInteger(1, zipped.toByteArray()).toString();
    }

    // A 1280x720 camera frame showing the QR code, 3 pixels a module.
    static File qrFrame(String text) throws Exception {
        // Width and height 0 give a matrix of one cell per module, and margin 0 leaves out the
        // quiet zone; the white frame around the code takes its place.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
        BufferedImage frame = blankFrame();
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.BLACK);
        // This centres the code. The largest QR code, 177 modules, is 531 pixels wide, giving left
        // = (1280 - 531) / 2 = 374 and top = (720 - 531) / 2 = 94, so every code fits.
        int left = (1280 - matrix.getWidth() * 3) / 2, top = (720 - matrix.getHeight() * 3) / 2;
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                if (matrix.get(x, y)) g.fillRect(left + 3 * x, top + 3 * y, 3, 3);
            }
        }
        return save(frame);
    }

    // A camera frame with the face drawn twice its size into the box (600, 200, 760, 392).
    static File faceFrame(BufferedImage face) throws IOException {
        BufferedImage frame = blankFrame();
        frame.getGraphics().drawImage(face, 600, 200, 160, 192, null);
        return save(frame);
    }

    private static BufferedImage blankFrame() {
        // A new BufferedImage starts black, which is why the frame is filled white.
        BufferedImage frame = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1280, 720);
        return frame;
    }

    private static File save(BufferedImage frame) throws IOException {
        File file = File.createTempFile("frame", ".png");
        // The file stays until the JVM exits, so a frame can be read for the whole run.
        file.deleteOnExit();
        // PNG keeps the pixels exact, so the camera stub reads back exactly the frame drawn here.
        ImageIO.write(frame, "png", file);
        return file;
    }
}

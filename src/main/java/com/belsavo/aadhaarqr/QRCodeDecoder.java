/*
 * Parses a scanned Secure QR string into named text fields and a photo bitmap. decodeAadhaarQR
 * turns the decimal digits into bytes with BigInteger and inflates them with gunzip. It then
 * stores the first eighteen 255-terminated runs under FIELDS in order and decodes the bytes
 * between the last separator and the trailing hashes and signature as the photo. Any failure
 * returns a DecodedQRResult with null fields, which isSuccess reports. convertPhotoBase64ToBitmap
 * is a separate path for a base64 JPEG 2000 photo.
 */
package com.belsavo.aadhaarqr;

import android.graphics.Bitmap;
import android.util.Base64;

import com.gemalto.jp2.JP2Decoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

// Decodes the Aadhaar Secure QR (V2): a decimal number holding GZIP data whose text fields are
// separated by byte 255, followed by the JPEG 2000 photo, the email/mobile hashes and the signature.
public class QRCodeDecoder {

    /**
     * Compared against the byte masked with 0xFF, since a Java byte holding 255 reads as -1.
     */
    private static final int SEPARATOR = 255;
    private static final int HASH_LENGTH = 32;
    /**
     * Always taken off the end of the inflated data, whatever the indicator says.
     */
    private static final int SIGNATURE_LENGTH = 256;
    // The V2 text fields in order.
    private static final String[] FIELDS = {"Version", "EmailMobileIndicator", "ReferenceId", "Name", "DOB",
            "Gender", "CareOf", "District", "Landmark", "House", "Location", "Pincode", "PostOffice",
            "State", "Street", "SubDistrict", "VTC", "MobileLast4"};

    /**
     * Only a null field map marks failure; the photo is not part of that test.
     */
    public static class DecodedQRResult {
        private final Map<String, String> fields;
        private final Bitmap photo;

        DecodedQRResult(Map<String, String> fields, Bitmap photo) {
            this.fields = fields;
            this.photo = photo;
        }

        public boolean isSuccess() {
            return fields != null;
        }

        public String getField(String name) {
            return fields == null ? null : fields.get(name);
        }

        public String getAadhaarNumber() {
            return getField("ReferenceId");
        }

        public String getName() {
            return getField("Name");
        }

        public String getGender() {
            return getField("Gender");
        }

        public String getDateOfBirth() {
            return getField("DOB");
        }

        public String getMobileNumber() {
            // Gives only the MobileLast4 text field, not a full number.
            return getField("MobileLast4");
        }

        public Bitmap getPhotoBitmap() {
            return photo;
        }
    }

    public static DecodedQRResult decodeAadhaarQR(String digits) {
        DecodedQRResult failed = new DecodedQRResult(null, null);
        byte[] data;
        try {
            // BigInteger throws NumberFormatException for an empty or non-decimal string.
            // toByteArray gives big-endian two's complement bytes, which can start with an extra
            // zero sign byte.
            byte[] number = new BigInteger(digits).toByteArray();
            // Drops that sign byte: the number 255 comes back as {0x00, 0xFF} and is cut to
            // {0xFF}.
            if (number.length > 1 && number[0] == 0) number = Arrays.copyOfRange(number, 1, number.length);
            // Bytes without a GZIP header, or with corrupt data, end in an IOException that is
            // caught below as a failure.
            data = gunzip(number);
        } catch (IOException | NumberFormatException e) {
            return failed;
        }
        // Count the text fields: the photo after them holds 255 bytes too.
        Map<String, String> fields = new HashMap<>();
        int start = 0;
        for (String field : FIELDS) {
            int end = start;
            while (end < data.length && (data[end] & 0xFF) != SEPARATOR) end++;
            // No separator before the end of the data means fewer than eighteen fields, so the
            // whole decode fails.
            if (end == data.length) return failed;
            // ISO-8859-1 maps each byte to one character, so no byte sequence can fail to decode.
            fields.put(field, new String(data, start, end - start, StandardCharsets.ISO_8859_1));
            // Skips the separator, so after the last field start is the first photo byte. For data
            // beginning V2, 255, 3, 255, the first two fields are V2 and 3 and start becomes 5.
            start = end + 1;
        }
        // Both lookups are non-null because the loop stored every field. A single digit 0 to 3 is
        // required, so parseInt below cannot throw.
        if (!"V2".equals(fields.get("Version")) || !fields.get("EmailMobileIndicator").matches("[0-3]")) return failed;
        // One hash per set bit: indicator 0 gives none, 1 or 2 give one, and 3 gives two, which is
        // 64 bytes.
        int hashes = Integer.bitCount(Integer.parseInt(fields.get("EmailMobileIndicator")));
        // With 5000 inflated bytes and indicator 3 the photo ends at 5000 - 256 - 64 = 4680.
        int photoEnd = data.length - SIGNATURE_LENGTH - hashes * HASH_LENGTH;
        if (photoEnd <= start) return failed;
        Bitmap photo = new JP2Decoder(Arrays.copyOfRange(data, start, photoEnd)).decode();
        return new DecodedQRResult(fields, photo);
    }

    // The XML QR's photo: base64 of a JPEG 2000 image.
    public static Bitmap convertPhotoBase64ToBitmap(String base64) {
        // Android's Base64.decode throws IllegalArgumentException on malformed input, and nothing
        // here catches it.
        return new JP2Decoder(Base64.decode(base64, Base64.DEFAULT)).decode();
    }

    /**
     * Reads the inflated stream in 8 KB chunks until end of stream; try-with-resources closes it
     * on every path.
     */
    private static byte[] gunzip(byte[] compressed) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }
}

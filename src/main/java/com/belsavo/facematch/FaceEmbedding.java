/*
 * Loads a TensorFlow Lite model from the app assets once, in the constructor. Each call scales a
 * face bitmap to 112x112, normalises its RGB channels, runs a batch of two and returns the first
 * output row. cosineSimilarity compares two such vectors.
 */
package com.belsavo.facematch;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

// Turns a face into a MobileFaceNet embedding (192 floats).
public class FaceEmbedding {

    private static final String MODEL_FILE = "MobileFaceNet.tflite";
    private static final int INPUT_SIZE = 112;
    private static final int EMBEDDING_SIZE = 192;
    private static final int BATCH_SIZE = 2; // fixed in the model

    private final Interpreter interpreter;

    /**
     * openFd works only for assets stored uncompressed. The model is memory-mapped read-only at
     * the asset's offset and length inside the package.
     */
    public FaceEmbedding(Context context) throws IOException {
        try (AssetFileDescriptor fd = context.getAssets().openFd(MODEL_FILE);
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            MappedByteBuffer model = in.getChannel().map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getDeclaredLength());
            interpreter = new Interpreter(model);
        }
    }

    public float[] getFaceEmbedding(Bitmap face) {
        Bitmap scaled = Bitmap.createScaledBitmap(face, INPUT_SIZE, INPUT_SIZE, true);
        int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
        float[][][][] input = new float[BATCH_SIZE][INPUT_SIZE][INPUT_SIZE][3];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel index i lands at row i / 112, column i % 112, so i = 113 fills row 1, column
            // 1.
            float[] rgb = input[0][i / INPUT_SIZE][i % INPUT_SIZE];
            rgb[0] = normalize(pixels[i] >> 16 & 0xFF);
            rgb[1] = normalize(pixels[i] >> 8 & 0xFF);
            rgb[2] = normalize(pixels[i] & 0xFF);
        }
        // Both batch entries share one array; output[1] is computed and ignored.
        input[1] = input[0]; // the one face fills both slots of the batch
        float[][] output = new float[BATCH_SIZE][EMBEDDING_SIZE];
        interpreter.run(input, output);
        return output[0];
    }

    public static float cosineSimilarity(float[] a, float[] b) {
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            // Each product is formed in float and summed in double. b must be at least as long as
            // a, and a vector of zeros makes the result 0/0, which is NaN.
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return (float) (dot / (Math.sqrt(normA) * Math.sqrt(normB)));
    }

    private static float normalize(int channel) {
        // Maps 0 to about -0.996 and 255 to about 0.996.
        return (channel - 127.5f) / 128f;
    }
}

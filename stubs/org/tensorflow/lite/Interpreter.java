// Stand-in for TensorFlow Lite's Interpreter (its AAR holds only Android natives): runs the model for
// real with org.bytedeco:tensorflow-lite on the JVM. Float32 tensors, one input and one output.
package org.tensorflow.lite;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;

import java.nio.ByteBuffer;

public class Interpreter {
    // The model's memory and the op resolver stay referenced while the interpreter lives.
    private final BytePointer modelBytes;
    private final FlatBufferModel model;
    private final BuiltinOpResolver resolver = new BuiltinOpResolver();
    private final org.bytedeco.tensorflowlite.Interpreter interpreter = new org.bytedeco.tensorflowlite.Interpreter((Pointer) null);

    public Interpreter(ByteBuffer modelBuffer) {
        ByteBuffer buffer = modelBuffer.duplicate();
        buffer.rewind();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        modelBytes = new BytePointer(bytes);
        model = FlatBufferModel.BuildFromBuffer(modelBytes, bytes.length);
        if (model == null || model.isNull()
                || new InterpreterBuilder(model, resolver).apply(interpreter) != 0
                || interpreter.AllocateTensors() != 0) {
            throw new IllegalArgumentException("Not a usable TensorFlow Lite model");
        }
    }

    /**
     * Takes only float[] or nested arrays of float[], with one input and one output tensor, and
     * never checks sizes against the tensor shape. TensorFlow Lite's run also accepts ByteBuffers
     * and other element types, which throw ClassCastException here.
     */
    public void run(Object input, Object output) {
        copy(input, interpreter.typed_input_tensor_float(0), 0, true);
        if (interpreter.Invoke() != 0) throw new IllegalStateException("Model run failed");
        copy(output, interpreter.typed_output_tensor_float(0), 0, false);
    }

    // Copies a (nested) float array into or out of the tensor's memory, in row-major order.
    private static long copy(Object array, FloatPointer tensor, long at, boolean intoTensor) {
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            tensor.position(at);
            if (intoTensor) tensor.put(values); else tensor.get(values);
            return at + values.length;
        }
        for (Object part : (Object[]) array) at = copy(part, tensor, at, intoTensor);
        return at;
    }
}

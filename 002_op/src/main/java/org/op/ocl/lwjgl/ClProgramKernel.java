/*
 * Compiles OpenCL source on one execution context and creates a named kernel from it; release
 * frees both. isFor matches on the source text and the kernel name, so an existing instance can
 * serve the same request again.
 */
package org.op.ocl.lwjgl;

import static org.lwjgl.opencl.CL10.*;
import static org.lwjgl.opencl.Util.checkCLError;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLProgram;

/**
 * A program built from source on a context, and its kernel of the given name.
 */
public class ClProgramKernel {

    private final String source;
    private final String kernelName;
    private final CLProgram program;
    private final CLKernel kernel;

    public ClProgramKernel(ClExecutionContext context, String source, String kernelName) {
        this.source = source;
        this.kernelName = kernelName;
        IntBuffer err = BufferUtils.createIntBuffer(1);
        program = clCreateProgramWithSource(context.getContext(), source, err);
        checkCLError(err.get(0));
        // A null device list builds for every device of the context, with empty build options; a
        // compile error throws here.
        checkCLError(clBuildProgram(program, (PointerBuffer) null, "", null));
        kernel = clCreateKernel(program, kernelName, err);
        checkCLError(err.get(0));
    }

    public boolean isFor(String source, String kernelName) {
        return this.source.equals(source) && this.kernelName.equals(kernelName);
    }

    /**
     * The kernel is released before the program it was made from.
     */
    public void release() {
        clReleaseKernel(kernel);
        clReleaseProgram(program);
    }

    public CLKernel getKernel() {
        return kernel;
    }
}

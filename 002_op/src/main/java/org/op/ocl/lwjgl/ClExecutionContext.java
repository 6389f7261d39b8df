/*
 * Wraps an OpenCL context made for a single device together with one command queue on it; both are
 * created in the constructor and freed by release. isFor compares by device, so the context
 * matching a device can be found.
 */
package org.op.ocl.lwjgl;

import static org.lwjgl.opencl.CL10.*;
import static org.lwjgl.opencl.Util.checkCLError;

import java.nio.IntBuffer;
import java.util.Collections;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;

/**
 * A context and command queue for one device.
 */
public class ClExecutionContext {

    private final CLDevice device;
    private final CLContext context;
    private final CLCommandQueue queue;

    public ClExecutionContext(CLDevice device, CLPlatform platform) throws LWJGLException {
        this.device = device;
        IntBuffer err = BufferUtils.createIntBuffer(1);
        context = CLContext.create(platform, Collections.singletonList(device), err);
        // checkCLError throws when the code is not success, so a failed context never reaches the
        // queue call.
        checkCLError(err.get(0));
        // Properties 0 give an in-order queue without profiling.
        queue = clCreateCommandQueue(context, device, 0, err);
        checkCLError(err.get(0));
    }

    public boolean isFor(CLDevice device) {
        return this.device.equals(device);
    }

    /**
     * Releases the kernel built on this context (if any), then the queue and the context.
     */
    public void release(ClProgramKernel programKernel) {
        // The kernel and its program were built on this context, so they are released first, then
        // the queue, and the context last.
        if (null != programKernel) {
            programKernel.release();
        }
        clReleaseCommandQueue(queue);
        clReleaseContext(context);
    }

    public CLContext getContext() {
        return context;
    }

    public CLCommandQueue getQueue() {
        return queue;
    }
}

/*
 * Runs an OpenCL kernel over a set of same-sized RGBA frames and returns one BGR image.
 * getInstance picks, once, between this class and an RMI stub wrapper. isOclCapable must run
 * first, because it fills the device-to-platform map that getDeviceNames lists and that process
 * searches by trimmed name. process keeps its execution context and compiled program between calls
 * and rebuilds each only when the device, or the kernel source and name, change; image memory
 * objects live for a single call. process is synchronized because it reuses these fields and the
 * staging buffers across calls.
 */
package org.op.ocl.lwjgl;

import static org.lwjgl.opencl.CL10.*;
import static org.lwjgl.opencl.Util.checkCLError;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLMem;
import org.lwjgl.opencl.CLPlatform;
import org.op.ocl.remote.OclProcRemoteStub;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.observers.Delegs;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class LwjglClProcessor implements ILwjglClProcessor {

    private static ILwjglClProcessor instance = null;
    /**
     * The RMI registry on the local host is used only on Windows when a local processor was not
     * asked for; any lookup or cast failure prints the trace and falls back to an in-process
     * processor.
     */
    private static ILwjglClProcessor createProcessor(boolean localProcessor) {

        if (OsTools.isOsWindows() && !localProcessor) {
            try {
                String name = "lqdOclRemote";
                Registry registry = LocateRegistry.getRegistry(null);
                OclProcRemoteStub stub = (OclProcRemoteStub) registry.lookup(name);
                return new LwjglClProcessorRmiWrap(stub);
            } catch (Exception err) {
                err.printStackTrace();
                return new LwjglClProcessor();
            }
        } else {
            return new LwjglClProcessor();
        }
    }

    public static ILwjglClProcessor getInstance() {
        return getInstance(false);
    }

    /**
     * The first call decides the implementation; later calls return that same instance whatever
     * localProcessor they pass.
     */
    public static ILwjglClProcessor getInstance(boolean localProcessor) {
        if (instance == null) {
            instance = createProcessor(localProcessor);
        }

        return instance;
    }

    private static final Scalar white = new Scalar(255d, 255d, 255d, 255d);
    /**
     * Set before detection runs, so a failed detection is never retried and later checks see an
     * empty device map.
     */
    private boolean oclChecked = false;
    private boolean userDisabled = false;
    /**
     * Stays empty until isOclCapable runs detection; getDeviceNames and the device lookup in
     * process both read it.
     */
    private HashMap<CLDevice, CLPlatform> deviceToPlatform = new HashMap<CLDevice, CLPlatform>();
    private final ArrayList<Delegs.VoidObserver> observersOpenClUserDisabled = new ArrayList<Delegs.VoidObserver>();

    /**
     * A one-int out parameter that clCreateImage2D fills with its status code.
     */
    private IntBuffer errorCodeBuffer = BufferUtils.createIntBuffer(1);
    /**
     * Kept between process calls so the context and the compiled kernel are reused; createContext
     * and createProgramKernel replace them when the device or the source changes.
     */
    private ClExecutionContext execContext = null;
    private ClProgramKernel programKernel = null;

    /**
     * Host-side staging arrays and Mats, sized in process from the first frame's width, height and
     * channels.
     */
    private LwjglProcessingBuffers processingBuffers = new LwjglProcessingBuffers();

    private LwjglClProcessor() {}

    @Override
    protected void finalize() throws Throwable {
        // Releases the cached context and kernel before LWJGL's OpenCL binding is shut down.
        if (null != execContext) {
            execContext.release(programKernel);
        }
        CL.destroy();
        super.finalize();
    }

    /**
     * Creates new execution context if needed (if current is not for specified device)
     * previously created will be released in this case.
     */
    private ClExecutionContext createContext(CLDevice device) {
        if (null != execContext) {
            if (execContext.isFor(device)) {
                // we already have context created
                return execContext;

            } else {
                // we need new context,
                // release previous first
                execContext.release(programKernel);
                // Cleared because the kernel belonged to the released context, so
                // createProgramKernel compiles a fresh one instead of returning it.
                programKernel = null;
            }
        }

        try {
            // The platform comes from the map filled by isOclCapable; on failure this returns
            // null, and process stores that null as the context.
            return new ClExecutionContext(device, deviceToPlatform.get(device));
        } catch (Exception err) {
            // String.valueOf turns a null message into "null", so contains never throws;
            // out-of-resource errors log only the message, all others the full exception.
            if (String.valueOf(err.getMessage()).contains("CL_OUT_OF_RESOURCES")) {
                JavaApplication.log("LWJGL OCL: " + err.getMessage());
            } else {
                JavaApplication.log(err);
            }
            return null;
        }
    }

    private ClProgramKernel createProgramKernel(String source, String kernelName) {

        // Reused only when both the source text and the kernel name match. The program is built on
        // whatever execContext holds, so process calls createContext first.
        if (null != programKernel) {
            if (programKernel.isFor(source, kernelName)) {
                return programKernel;

            } else {
                // we cant use previous one
                programKernel.release();
            }
        }

        try {
            return new ClProgramKernel(execContext, source, kernelName);
        } catch (Exception err) {
            if (String.valueOf(err.getMessage()).contains("CL_OUT_OF_RESOURCES")) {
                JavaApplication.log("LWJGL OCL: " + err.getMessage());
            } else {
                JavaApplication.log(err);
            }
            return null;
        }
    }

    @Override
    public List<String> getDeviceNames() {

        LwjglClTools clTools = new LwjglClTools();

        ArrayList<String> result = new ArrayList<String>();
        // Returns an empty list until isOclCapable has filled the map; names are trimmed, which is
        // how process compares deviceName.
        for (CLDevice device : deviceToPlatform.keySet()) {
            if (null != device) {
                result.add(String.valueOf(clTools.getDeviceName(device)).trim());
            }
        }
        return result;
    }

    @Override
    public ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled() {
        // Returns the live list, so observers that callers add here are the ones setUserDisabled
        // notifies.
        return observersOpenClUserDisabled;
    }


    public boolean isOclCapable() {
        if (!oclChecked) {
            oclChecked = true;
            try {
                LwjglClTools clTools = new LwjglClTools();
                clTools.createCL();
                deviceToPlatform = clTools.getGpuDevices();
            } catch (Exception err) {
                JavaApplication.log(err);
            } catch (Error err) {
                JavaApplication.log(err);
            }
        }

        // True when detection found at least one device; only the first call runs detection.
        return deviceToPlatform.size() > 0;
    }

    @Override
    public boolean isOclCapable(String deviceName) {
        // The device name is not consulted; any name gives the same answer as isOclCapable().
        return isOclCapable();
    }

    /**
     * Every frame should match the first frame's width, height and four RGBA channels, since
     * images and buffers are sized from it. An empty frames array fails at frames[0] inside the
     * try, where it is logged and rethrown.
     */
    @Override
    public synchronized Mat process(
            DenoiseFrameMat[] frames,
            Object[] extraArgs,
            String source, String kernelName, String deviceName) {

        CLDevice device = null;

        LwjglClTools clTools = new LwjglClTools();
        // Matches the trimmed device name, as getDeviceNames lists it; if nothing matches, device stays null.
        for (CLDevice iDevice : deviceToPlatform.keySet()) {
            if (String.valueOf(clTools.getDeviceName(iDevice)).trim().equals(deviceName)) {
                device = iDevice;
                break;
            }
        }

        // The context comes first, because createProgramKernel builds on the current execContext
        // field.
        execContext = createContext(device);
        programKernel = createProgramKernel(source, kernelName);

        CLMem memin[] = new CLMem[frames.length];
        CLMem memout = null;

        try {
            final int sourceWidth = frames[0].matRgba.width();
            final int sourceHeight = frames[0].matRgba.height();
            // Example: a 1920x1080 four-channel frame gives 1920*1080*4 = 8294400, the number of
            // float values later read back from the RGBA float output image.
            final int totalBytesInMat = sourceWidth * sourceHeight * frames[0].matRgba.channels();

            // Resize processing buffers
            processingBuffers.setSize(sourceWidth, sourceHeight, frames[0].matRgba.channels());

            // Packs a cl_image_format: channel order at byte 0 and channel data type at byte 4
            // (Integer.SIZE / 8). CL_UNORM_INT8 makes the kernel read each 8-bit channel as a
            // float from 0 to 1.
            ByteBuffer image2D = BufferUtils.createByteBuffer(8);
            image2D.putInt(0, CL_RGBA);
            image2D.putInt(Integer.SIZE / 8, CL_UNORM_INT8);

            // origin and region cover the whole image for the write and read calls; region depth
            // must be 1 for a 2D image.
            final PointerBuffer origin = BufferUtils.createPointerBuffer(3);
            origin.put(0, 0);
            origin.put(1, 0);
            origin.put(2, 0);

            final PointerBuffer region = BufferUtils.createPointerBuffer(3);
            region.put(0, sourceWidth);
            region.put(1, sourceHeight);
            region.put(2, 1);

            // All frames pass through the same staging buffer, so each image is created and
            // written with a blocking write (third argument 1) before the next frame overwrites
            // that buffer.
            for (int i = 0; i < memin.length; i++) {
                processingBuffers.getInImgBuffer().rewind();
                // Copies the Mat's pixels, starting at row 0 and column 0, into the reused byte
                // array and then into the direct buffer that OpenCL reads.
                frames[i].matRgba.get(0, 0, processingBuffers.getInByteArr());
                processingBuffers.getInImgBuffer().put(processingBuffers.getInByteArr());
                processingBuffers.getInImgBuffer().rewind();

                memin[i] = clCreateImage2D(
                        execContext.getContext(),
                        CL_MEM_READ_ONLY | CL_MEM_COPY_HOST_PTR,
                        image2D,
                        sourceWidth,
                        sourceHeight,
                        0,
                        processingBuffers.getInImgBuffer(),
                        errorCodeBuffer);
                checkCLError(
                        clEnqueueWriteImage(execContext.getQueue(), memin[i], 1, origin, region, 0, 0, processingBuffers.getInImgBuffer(), null, null));

            }

            // The output image uses CL_FLOAT channels, so the kernel writes normalized floats that
            // are scaled back to bytes below.
            image2D = BufferUtils.createByteBuffer(8);
            image2D.putInt(0, CL_RGBA);
            image2D.putInt(Integer.SIZE / 8, CL_FLOAT);

            processingBuffers.getOutImgBuffer().rewind();
            // No host pointer is given, so the device allocates the output image, which is read
            // back after the kernel runs.
            memout = clCreateImage2D(
                    execContext.getContext(), CL_MEM_READ_WRITE,
                    image2D, sourceWidth, sourceHeight, 0, (FloatBuffer) null, errorCodeBuffer);
            checkCLError(errorCodeBuffer.get(0));

            // Kernel arguments are positional: the inputs take 0 to n-1, the output takes n and
            // the extras start at n+1. Example: with 3 frames, the images are args 0 to 2, the
            // output is arg 3 and extraArgs[0] is arg 4.
            for (int i = 0; i < memin.length; i++) {
                programKernel.getKernel().setArg(i, memin[i]);
            }
            programKernel.getKernel().setArg(memin.length, memout);

            CLKernel kernel = programKernel.getKernel();
            int argumentIndex = memin.length + 1;

            // Each boxed number is unboxed to its primitive so that setArg passes the matching
            // size; a value of any other type sets nothing at its index.
            for (int i = 0; i<extraArgs.length; i++) {
                if (extraArgs[i] instanceof Integer) {
                    kernel.setArg(argumentIndex + i, (int) extraArgs[i]);
                } else if (extraArgs[i] instanceof Float) {
                    kernel.setArg(argumentIndex + i, (float) extraArgs[i]);
                } else if (extraArgs[i] instanceof Double) {
                    kernel.setArg(argumentIndex + i, (double) extraArgs[i]);
                } else if (extraArgs[i] instanceof Byte) {
                    kernel.setArg(argumentIndex + i, (byte) extraArgs[i]);
                } else if (extraArgs[i] instanceof Long) {
                    kernel.setArg(argumentIndex + i, (long) extraArgs[i]);
                } else if (extraArgs[i] instanceof Short) {
                    kernel.setArg(argumentIndex + i, (short) extraArgs[i]);
                }
            }

            //global work size define the total number of work items
            final PointerBuffer globalWorkSize = BufferUtils.createPointerBuffer(2);
            // One work item per pixel over a width-by-height 2D range; the local size is left null
            // for the implementation to choose.
            globalWorkSize.put(0, sourceWidth);
            globalWorkSize.put(1, sourceHeight);

            clEnqueueNDRangeKernel(execContext.getQueue(), programKernel.getKernel(), 2, null, globalWorkSize, null, null, null);
            clEnqueueReadImage(execContext.getQueue(), memout, 1, origin, region, 0, 0, processingBuffers.getOutImgBuffer(), null, null);

            // The read is enqueued after the kernel on the same queue; clFinish waits until both
            // have completed before the host reads the output buffer.
            clFinish(execContext.getQueue());

            // Copies exactly totalBytesInMat values, one per channel of each pixel, into the float
            // Mat.
            processingBuffers.getOutImgBuffer().get(processingBuffers.getResultArr(), 0, totalBytesInMat);
            processingBuffers.getResultFloatMat().put(0, 0, processingBuffers.getResultArr());
            // Undoes the 0 to 1 normalization by multiplying each channel by 255; convertTo to
            // CV_8UC4 then rounds and saturates. Example: 0.5 becomes 127.5 and is stored as 128,
            // while 1.2 becomes 306 and is stored as 255.
            Core.multiply(processingBuffers.getResultFloatMat(), white, processingBuffers.getResultFloatMat());
            processingBuffers.getResultFloatMat().convertTo(processingBuffers.getResultIntMat(), CvType.CV_8UC4);

            // Drops alpha and swaps the channel order to BGR, so callers get a three-channel 8-bit
            // image.
            return CvTools.convertColorMode(processingBuffers.getResultIntMat(), Imgproc.COLOR_RGBA2BGR);

        } catch (Exception err) {
            JavaApplication.log(err);
            // Logged here and rethrown to the caller; the finally block still releases the images.
            throw err;

        } finally {
            // Per-call images are released on success and on failure, while the context and kernel
            // stay cached for the next call.
            for (CLMem m : memin) {
                if (null != m) {
                    clReleaseMemObject(m);
                }
            }
            if (null != memout) {
                clReleaseMemObject(memout);
            }
        }
    }

    /**
     * Kept in memory; observersOpenClUserDisabled are told when the value changes.
     */
    @Override
    public void setUserDisabled(boolean userDisabled) {
        // Observers run synchronously on the caller's thread, in list order.
        if (this.userDisabled != userDisabled) {
            this.userDisabled = userDisabled;
            for (Delegs.VoidObserver o : observersOpenClUserDisabled) {
                o.invoke();
            }
        }
    }

    @Override
    public boolean isUserDisabled() {
        return userDisabled;
    }
}

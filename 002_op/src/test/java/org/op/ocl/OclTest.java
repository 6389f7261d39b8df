/*
 * Checks OpenCL processing through the LWJGL processor, both directly and over RMI, on two
 * constant-colored 2x4 four-channel frames. The tests are skipped when LWJGL cannot be used.
 * Direct results are checked by their mean pixel value, and the RMI path must return the same
 * bytes as the local run.
 */
package org.op.ocl;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.rmi.registry.LocateRegistry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.Sys;
import org.op.ocl.lwjgl.*;
import org.op.ocl.remote.*;
import org.op.opencv.CvLib;
import org.opencv.core.*;

class OclTest {

    // out = f(a, b) per pixel, with a and b read from the first two images
    static String kernel(String name, String f) {
        return "__kernel void " + name + "(__read_only image2d_t a, __read_only image2d_t b, __write_only image2d_t o) {"
                + "int2 p = (int2)(get_global_id(0), get_global_id(1)); sampler_t s = CLK_NORMALIZED_COORDS_FALSE;"
                + "float4 x = read_imagef(a, s, p), y = read_imagef(b, s, p); write_imagef(o, p, " + f + "); }";
    }

    static final String AVG = kernel("avg", "(x + y) / 2");
    DenoiseFrameMat[] frames;
    ILwjglClProcessor local;
    String device;

    @BeforeEach
    void setUp() throws Exception {
        try {
            // Any Throwable from this first LWJGL call turns the tests into skips instead of
            // failures.
            Sys.getVersion();
        } catch (Throwable e) {
            assumeTrue(false, "LWJGL natives do not load here");
        }
        CvLib.loadLibrary();
        frames = new DenoiseFrameMat[] {
            new DenoiseFrameMat(new Mat(2, 4, CvType.CV_8UC4, new Scalar(200, 100, 0, 255)), "a.mp4", 1),
            new DenoiseFrameMat(new Mat(2, 4, CvType.CV_8UC4, new Scalar(100, 50, 40, 255)), "a.mp4", 2) };
        local = LwjglClProcessor.getInstance(true);
        assertTrue(local.isOclCapable(null));
        device = local.getDeviceNames().get(0);
    }

    static byte[] bgr(Mat m) {
        byte[] b = new byte[(int) (m.total() * m.elemSize())];
        m.get(0, 0, b);
        return b;
    }

    static void assertPixels(Scalar bgr, Mat m) {
        assertEquals(CvType.CV_8UC3, m.type());
        assertArrayEquals(bgr.val, Core.mean(m).val);
    }

    @Test
    void openClProcessing() throws Exception {
        // Averaging (200,100,0) with (100,50,40) gives (150,75,20), expected in reverse channel
        // order. For x - y, the third channel 0-40 clamps to 0, giving (100,50,0) reversed.
        assertPixels(new Scalar(20, 75, 150), local.process(frames, new Object[0], AVG, "avg", device));
        assertPixels(new Scalar(0, 50, 100), local.process(frames, new Object[0], kernel("sub", "x - y"), "sub", device));
    }

    @Test
    void openClOverRmi() throws Exception {
        OclProcRemoteServer.main(new String[0]);
        // main starts the server, and getRegistry(null) finds the stub in the registry on the
        // local host under that name.
        OclProcRemoteStub stub = (OclProcRemoteStub) LocateRegistry.getRegistry(null).lookup("lqdOclRemote");
        LwjglClProcessorRmiWrap wrap = new LwjglClProcessorRmiWrap(stub);
        assertTrue(wrap.isOclCapable(device));
        byte[] expected = bgr(local.process(frames, new Object[0], AVG, "avg", device));
        assertArrayEquals(expected, bgr(wrap.process(frames, new Object[0], AVG, "avg", device)));
        DenoiseFrameByteArr[] names = { new DenoiseFrameByteArr(null, "a.mp4", 1), new DenoiseFrameByteArr(null, "a.mp4", 2),
            new DenoiseFrameByteArr(null, "a.mp4", 3) };
        // Only frames 1 and 2 of a.mp4 were sent through the server, so its cache reports those
        // and not frame 3.
        assertArrayEquals(new boolean[] { true, true, false }, stub.hasCache(names, 32));
        // A second run, now with the frames cached, must still give identical bytes.
        assertArrayEquals(expected, bgr(wrap.process(frames, new Object[0], AVG, "avg", device)));
        wrap.setUserDisabled(true);
        assertTrue(wrap.isUserDisabled());
    }
}

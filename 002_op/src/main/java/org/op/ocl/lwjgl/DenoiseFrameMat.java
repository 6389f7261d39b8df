/*
 * Holds one frame's RGBA pixels as an OpenCV Mat, together with its file name and frame id, for
 * OpenCL processing.
 */
package org.op.ocl.lwjgl;

import org.opencv.core.Mat;

public class DenoiseFrameMat {

    public final int frameId;
    public final String fileName;
    public final Mat matRgba;

    public DenoiseFrameMat(Mat matRgba, String fileName, int frameId) {
        this.matRgba = matRgba;
        this.fileName = fileName;
        this.frameId = frameId;
    }
}

/*
 * Holds the host-side input bytes and float output for one frame size, plus OpenCV Mats for the
 * float and 8-bit 4-channel results, and reuses them while setSize sees the same dimensions. Every
 * getter returns the current instance, which is replaced on the next size change, so references
 * held across a change go stale.
 */
package org.op.ocl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Host buffers for one frame size, kept between process calls.
 */
public class LwjglProcessingBuffers {

    private int width, height, channels;
    private ByteBuffer inImgBuffer;
    private byte[] inByteArr;
    private FloatBuffer outImgBuffer;
    private float[] resultArr;
    private Mat resultFloatMat, resultIntMat;

    /**
     * Re-allocates only when the size or channel count changes. The output holds 4 floats a pixel.
     */
    public void setSize(int width, int height, int channels) {
        // The fields start at 0, so a first call with 0, 0, 0 returns here and all getters stay
        // null.
        if (width == this.width && height == this.height && channels == this.channels) {
            return;
        }
        this.width = width;
        this.height = height;
        this.channels = channels;
        // For 1920x1080 with 3 channels, the input takes 6,220,800 bytes and the output 8,294,400
        // floats.
        inImgBuffer = BufferUtils.createByteBuffer(width * height * channels);
        inByteArr = new byte[width * height * channels];
        outImgBuffer = BufferUtils.createFloatBuffer(width * height * 4);
        resultArr = new float[width * height * 4];
        resultFloatMat = new Mat(height, width, CvType.CV_32FC4);
        resultIntMat = new Mat(height, width, CvType.CV_8UC4);
    }

    public ByteBuffer getInImgBuffer() {
        return inImgBuffer;
    }

    public byte[] getInByteArr() {
        return inByteArr;
    }

    public FloatBuffer getOutImgBuffer() {
        return outImgBuffer;
    }

    public float[] getResultArr() {
        return resultArr;
    }

    public Mat getResultFloatMat() {
        return resultFloatMat;
    }

    public Mat getResultIntMat() {
        return resultIntMat;
    }
}

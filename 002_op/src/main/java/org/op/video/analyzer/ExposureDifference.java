/*
 * Holds one frame's luma image as an OpenCV Mat together with its mean luminance, each set
 * separately.
 */
package org.op.video.analyzer;

import org.opencv.core.Mat;

/** The exposure measured on one frame. */
@Deprecated
public class ExposureDifference {

    private Mat lumaImg;
    private double meanLuminance;

    public void setLumaImg(Mat lumaImg) {
        this.lumaImg = lumaImg;
    }

    public void setMeanLuminance(double meanLuminance) {
        this.meanLuminance = meanLuminance;
    }
}

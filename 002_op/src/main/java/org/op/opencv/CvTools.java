/*
 * Thin OpenCV wrappers that each return a new Mat: loading, resizing, color conversion and joining
 * two images side by side.
 */
package org.op.opencv;

import java.util.Arrays;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CvTools {

    public static Mat loadImage(String file) {
        return Imgcodecs.imread(file);
    }

    public static Mat resize(Mat src, Size size) {
        Mat dst = new Mat();
        Imgproc.resize(src, dst, size);
        return dst;
    }

    public static Mat convertColorMode(Mat src, int code) {
        Mat dst = new Mat();
        Imgproc.cvtColor(src, dst, code);
        return dst;
    }

    /** b scaled to a's height, placed right of a. */
    public static Mat getSideBySide(Mat a, Mat b) {
        // With a at 320x240 and b at 240x320, b is scaled to 180x240, which gives a 500x240
        // result; hconcat needs both of the same type.
        Mat b2 = resize(b, new Size(b.width() * (double) a.height() / b.height(), a.height()));
        Mat dst = new Mat();
        Core.hconcat(Arrays.asList(a, b2), dst);
        // Only the scaled copy is released; a and b stay with the caller.
        b2.release();
        return dst;
    }
}

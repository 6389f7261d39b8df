package org.op.video.processor.image;

import org.opencv.core.Mat;

public interface ImageFilter {

    /** Returns the filtered picture; in stays as it was. */
    Mat filter(Mat in);
}

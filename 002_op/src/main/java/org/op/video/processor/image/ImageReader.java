/*
 * Wraps a Mat in an Image2Process for the job, with frame and part index both zero.
 */
package org.op.video.processor.image;

import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class ImageReader {

    public Image2Process createI2p(Job job, Mat mat) {
        return new Image2Process(0, 0, mat, job);
    }
}

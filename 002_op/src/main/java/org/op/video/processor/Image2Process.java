package org.op.video.processor;

import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** A picture of a job on its way through the filters. */
public class Image2Process {

    private final Job job;
    private Mat mat;

    public Image2Process(int frameIndex, int partIndex, Mat mat, Job job) {
        this.mat = mat;
        this.job = job;
    }

    public Mat getMat() {
        return mat;
    }

    public void setMat(Mat mat) {
        this.mat = mat;
    }

    /** The job's original size (probed once). */
    public Size getMeta() {
        return job.getOriginalSize();
    }
}

/*
 * Frame analyzer that runs as a single-threaded pipeline stage, measuring the mean luminance of
 * each incoming frame and collecting the results in arrival order. process keeps the previous
 * frame only to decide when it can be freed. It forwards frames when isAddToOut is set and cancels
 * the pipeline on any exception.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * analyzer to detect whether flickering is present in a video track.
 */
@Deprecated
public class FrameAnalyzerFlicker extends FrameAnalyzer {

    private Mat current = null;
    private Mat previous = null;

    public FrameAnalyzerFlicker(FrameAnalyzers analyzers) {
        super(analyzers);
    }

    private final List<ExposureDifference> exposures = new ArrayList<>();

    @Override
    protected void finishProcessing() {
    }

    /**
     * Wraps the frame with its mean over the first channel, val[0] of Core.mean; if anything
     * throws, it returns an empty ExposureDifference instead, so every frame still adds exactly
     * one entry.
     */
    private static ExposureDifference measureExposure(Mat luma) {
        ExposureDifference ret;
        try {
            ret = new ExposureDifference();
            ret.setLumaImg(luma);
            Scalar mean = Core.mean(luma);
            double meanLuma = mean.val[0];
            ret.setMeanLuminance(meanLuma);
        } catch (Exception ex) {
            ret = new ExposureDifference();
        }
        return ret;
    }

    @Override
    protected int getNrOfThreads() {
        return 1;
    }

    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    @Override
    protected boolean process(QueueElement el0) {
        try {
            QueueElement el = RandomError.makeNull(el0, 0);
            current = (Mat) el.getElement();
            if (previous == null) {
                previous = current;
            }
            exposures.add(measureExposure(current));
            // Frees the older frame only when frames are not forwarded, since no later stage
            // receives it then; on the first frame both references point at one Mat, so nothing is
            // freed.
            if (previous != current && !isAddToOut()) {
                previous.release();
            }
            previous = current;
            if (isAddToOut()) {
                addToOutQueue(el);
            }
            return true;
        } catch (Exception e) {
            JavaApplication.log(e);
            pipeline.cancel(e);
            return false;
        }
    }

    @Override
    public void putResults(Job job) {
    }

    @Override
    public boolean requiresColor() {
        return false;
    }
}

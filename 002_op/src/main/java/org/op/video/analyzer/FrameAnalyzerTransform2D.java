/*
 * Single-threaded frame analyzer that estimates the shift and rotation between each frame and the
 * one before it, converting the shift from pixels to the physical width given at construction.
 * Each frame first updates a KNN background subtractor, whose foreground mask goes into the
 * transform calculation. The results collect in a list that putResults hands to the job unless the
 * pipeline was cancelled.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.opencv.track.Trans2DCalc;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.video.BackgroundSubtractor;
import org.opencv.video.Video;

/**
 * analyzes the shift and rotation between frames
 * 
 *
 */
public class FrameAnalyzerTransform2D extends FrameAnalyzer {

    private Mat current = null;
    private Mat previous = null;
    private final List<Trans2D> transforms = new ArrayList<>();
    private final double physicalWidth;
    /**
     * KNN background model with a history of 100 frames, a squared-distance threshold of 200 and
     * shadow detection on; fgMask is rewritten on each frame.
     */
    private BackgroundSubtractor backgroundSubtractor = Video.createBackgroundSubtractorKNN(100, 200, true);
    private Mat fgMask = new Mat();

    public FrameAnalyzerTransform2D(double physicalWidth, FrameAnalyzers analyzers) {
        super(analyzers);
        this.physicalWidth = physicalWidth;
    }

    @Override
    protected void finishProcessing() {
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
            // test exception handling
            RandomError.exception(0);
            QueueElement el = RandomError.makeNull(el0, 0);
            current = (Mat) el.getElement();
            if (previous == null) {
                previous = current;
            }
            try {
                backgroundSubtractor.apply(current, fgMask);
            } catch (Exception e0) {
                JavaApplication.log(e0);
            }
            // Converts pixels to physical units: with a physicalWidth of 32.0 and a 640-pixel
            // frame, scale is 0.05, so a 10-pixel shift becomes 0.5; the angle is kept unscaled.
            double scale = physicalWidth / current.width();
            Trans2D trans = new Trans2DCalc().getTrans(current, previous, fgMask, el.getIndex());
            transforms.add(new Trans2D(trans.getX() * scale, trans.getY() * scale, trans.getA()));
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
        // A cancelled run stores null rather than a partial list.
        if (!pipeline.isCancelled()) {
            job.getAnalysisData().setFrameTransList(transforms);
        } else {
            job.getAnalysisData().setFrameTransList(null);
        }
    }

    @Override
    public boolean requiresColor() {
        return false;
    }
}

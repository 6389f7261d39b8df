/*
 * A single-threaded stage that computes a 256-bin histogram of each gray frame and keeps the
 * results in arrival order. When forwarding is set, it passes each frame to the next stage;
 * otherwise it releases the frame.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

/** A 256-bin histogram of each gray frame. */
public class FrameAnalyzerHistogram extends FrameAnalyzer {

    /**
     * One array per frame; a single worker makes a plain list sufficient.
     */
    private final List<float[]> histograms = new ArrayList<>();

    public FrameAnalyzerHistogram(FrameAnalyzers analyzers) {
        super(analyzers);
    }

    @Override
    protected boolean process(QueueElement el) {
        Mat frame = (Mat) el.getElement();
        Mat hist = new Mat();
        // Channel 0, no mask, 256 bins over [0, 256), so bin i counts the pixels with value i.
        Imgproc.calcHist(Arrays.asList(frame), new MatOfInt(0), new Mat(), hist, new MatOfInt(256), new MatOfFloat(0, 256));
        float[] h = new float[256];
        // Copies the 256 counts out of the one-column result.
        hist.get(0, 0, h);
        histograms.add(h);
        if (isAddToOut()) {
            addToOutQueue(el);
        } else {
            // Released here because no later stage will own this frame.
            frame.release();
        }
        return true;
    }

    @Override
    public void putResults(Job job) {
        // like the transforms: a cancelled run stores null
        job.getAnalysisData().setHistograms(isCancelled() ? null : histograms);
    }

    @Override
    public boolean requiresColor() {
        return false;
    }

    @Override
    protected void finishProcessing() {
    }

    @Override
    protected int getNrOfThreads() {
        // One thread keeps the histograms in the order the frames arrive.
        return 1;
    }

    @Override
    protected String getThreadPoolName() {
        return getClass().getName();
    }
}

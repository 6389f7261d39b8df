package org.op.video.analyzer;

import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;

/** A pipeline stage that measures each frame and, when asked to, forwards it. */
public abstract class FrameAnalyzer extends QueueProcessor {

    private boolean addToOut = false;

    public FrameAnalyzer(FrameAnalyzers analyzers) {
    }

    public void setAddToOut(boolean addToOut) {
        this.addToOut = addToOut;
    }

    public boolean isAddToOut() {
        return addToOut;
    }

    /** Stores the measurements in the job's analysis data. */
    public abstract void putResults(Job job);

    public abstract boolean requiresColor();
}

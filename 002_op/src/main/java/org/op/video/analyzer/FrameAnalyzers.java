package org.op.video.analyzer;

import org.op.video.job.Job;

/** Makes the analyzers of a job. */
public class FrameAnalyzers {

    private final Job job;

    public FrameAnalyzers(Job job) {
        this.job = job;
    }

    public FrameAnalyzer getHistogram() {
        return new FrameAnalyzerHistogram(this);
    }

    /** Shifts come out in the job's original pixels. */
    public FrameAnalyzer getTransform() {
        return new FrameAnalyzerTransform2D(job.getOriginalSize().width, this);
    }
}

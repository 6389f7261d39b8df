package org.op.video.job;

import java.io.Serializable;

/** A part of the video to export, frames start to end. */
public class CutSection implements Serializable {

    private static final long serialVersionUID = 1L;
    public int start, end;
    public boolean active = true;

    /** A new section spans the whole video. */
    public CutSection(Job job) {
        end = job.getFramesCount();
    }
}

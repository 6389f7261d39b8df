/*
 * Holds one input file's fix settings, cut sections and analysis results, and is serializable so
 * all of these can be saved together. Size, frame rate and frame count come from a single ffprobe
 * call that is made on first use and then cached. The inner views CutSections, OutputSettings,
 * JobParts and AnalysisData read and write the job's own fields, so a new view from each getter
 * always sees the current state. getFilters builds the OpenCV filter chain that the fix flags
 * select.
 */
package org.op.video.job;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.tools.observers.Delegs;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.image.ImageFilter;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

/** A video or photo to fix, with its settings, cut sections and analysis data. */
public class Job implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fileName;
    public String camera, outFormat, effectName;
    public int outQuality, outWidth, outHeight, rotAngle, outSpeed;
    public boolean fixColors, fixFisheye, fixSharpen, fixRotate, fixNoise, fixShake, noAudio, fixSpeed, fixEffect, fixFlicker;

    /** width, height, frame rate, frame count; read once with ffprobe */
    private double[] probe;
    private final List<CutSection> cutSections = new ArrayList<>();
    private boolean exportIndividually;
    /**
     * Null until an analysis stores it; needsAnalysis tests exactly this.
     */
    private List<Trans2D> frameTrans;
    /** not saved: about 1 KB a frame */
    private transient List<float[]> histograms;

    public transient ArrayList<Delegs.VoidObserver> observersDataReset = new ArrayList<>();
    public transient ArrayList<Delegs.VoidObserver> observersChanged = new ArrayList<>();

    public Job(String fileName) {
        this.fileName = fileName;
        // Creating a job runs ffprobe, because the first section needs the frame count.
        cutSections.add(new CutSection(this));
    }

    /**
     * Field initializers do not run on deserialization, so the transient observer lists are
     * created here; without this, changed() would fail after a load.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        observersDataReset = new ArrayList<>();
        observersChanged = new ArrayList<>();
    }

    public String getFileName() {
        return fileName;
    }

    private synchronized double[] getProbe() {
        if (probe == null) {
            // Runs once and is saved with the job; the lock keeps concurrent callers from probing
            // twice.
            probe = FfMpegExecutor.probe(fileName);
        }
        return probe;
    }

    public Size getOriginalSize() {
        return new Size(getProbe()[0], getProbe()[1]);
    }

    public double getFrameRate() {
        return getProbe()[2];
    }

    public int getFramesCount() {
        // Truncated toward zero by the cast.
        return (int) getProbe()[3];
    }

    /** Tells observersChanged; with dataReset also observersDataReset. */
    public void changed(boolean dataReset) {
        if (dataReset) {
            // Iterates over a copy, so an observer may add or remove observers while being called;
            // reset observers run before change observers.
            for (Delegs.VoidObserver o : new ArrayList<>(observersDataReset)) {
                o.invoke();
            }
        }
        for (Delegs.VoidObserver o : new ArrayList<>(observersChanged)) {
            o.invoke();
        }
    }

    public CutSections getCutSections() {
        // Each call returns a new inner view, and every view shares this job's fields.
        return new CutSections();
    }

    public OutputSettings getOutputSettings() {
        return new OutputSettings();
    }

    public JobParts getJobParts() {
        return new JobParts();
    }

    public AnalysisData getAnalysisData() {
        return new AnalysisData();
    }

    public class CutSections {

        public List<CutSection> getList() {
            // The live list, so changes made through it change the job.
            return cutSections;
        }

        public void add(CutSection section) {
            cutSections.add(section);
        }

        public void remove(CutSection section) {
            cutSections.remove(section);
        }

        public boolean isFrameInActiveCutSection(int frame) {
            for (CutSection c : cutSections) {
                // Both ends are inclusive: start 10 and end 20 include frames 10 and 20. One
                // active section is enough.
                if (c.active && frame >= c.start && frame <= c.end) {
                    return true;
                }
            }
            return false;
        }
    }

    public class OutputSettings {

        public void setCutSectionsExportIndividually(boolean individually) {
            exportIndividually = individually;
            // Notifies only the change observers; the analysis data stays valid.
            changed(false);
        }

        public boolean isExportSectionsIndividually() {
            return exportIndividually;
        }
    }

    public class JobParts {

        public boolean needsAnalysis() {
            // Only the shift data counts here; missing histograms do not require a new analysis.
            return frameTrans == null;
        }
    }

    public class AnalysisData {

        /** One shift and rotation per frame, from the previous frame, in original pixels. */
        public void setFrameTransList(List<Trans2D> list) {
            frameTrans = list;
        }

        public List<Trans2D> getFrameTransList() {
            return frameTrans;
        }

        /** A 256-bin gray histogram per frame. */
        public void setHistograms(List<float[]> list) {
            histograms = list;
        }

        public List<float[]> getHistograms() {
            return histograms;
        }
    }

    /** The filters the flags turn on, in order: rotate, sharpen, colors, noise. Frames are BGR. */
    public List<ImageFilter> getFilters(boolean preview) {
        List<ImageFilter> res = new ArrayList<>();
        // Captured once, so later changes to rotAngle do not affect filters already built.
        final int angle = rotAngle;
        // -90 is treated like 270, and any other angle, e.g. 45, adds no rotation.
        if (fixRotate && (angle == 90 || angle == 180 || angle == 270 || angle == -90)) {
            res.add(new ImageFilter() {
                @Override
                public Mat filter(Mat in) {
                    Mat out = new Mat();
                    // 90 turns clockwise and 180 turns half; 270 and -90 turn counter-clockwise.
                    Core.rotate(in, out, angle == 90 ? Core.ROTATE_90_CLOCKWISE : angle == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
                    return out;
                }
            });
        }
        if (fixSharpen) {
            res.add(new ImageFilter() {
                @Override
                public Mat filter(Mat in) {
                    // unsharp mask: 1.5 * image - 0.5 * blurred
                    Mat out = new Mat();
                    // Size (0, 0) lets the kernel size follow from sigma 3.
                    Imgproc.GaussianBlur(in, out, new Size(0, 0), 3);
                    // A pixel of 100 with a blurred value of 80 becomes 150 - 40 = 110, saturated
                    // to the Mat type's range.
                    Core.addWeighted(in, 1.5, out, -0.5, 0, out);
                    return out;
                }
            });
        }
        if (fixColors) {
            res.add(new ImageFilter() {
                @Override
                public Mat filter(Mat in) {
                    // gray world: scale each channel so its mean becomes the mean of all
                    Scalar m = Core.mean(in);
                    // Means of 100, 120 and 140 give gray 120, so the scales are 1.2, 1.0 and
                    // about 0.857.
                    double gray = (m.val[0] + m.val[1] + m.val[2]) / 3;
                    Mat out = new Mat();
                    // The floor of 1 keeps an all-black channel from dividing by zero.
                    Core.multiply(in, new Scalar(gray / Math.max(m.val[0], 1), gray / Math.max(m.val[1], 1), gray / Math.max(m.val[2], 1)), out);
                    return out;
                }
            });
        }
        if (fixNoise) {
            // the preview searches a smaller window, which is faster
            final int search = preview ? 7 : 21;
            res.add(new ImageFilter() {
                @Override
                public Mat filter(Mat in) {
                    Mat out = new Mat();
                    // Filter strength 3 for brightness and color, a 7-pixel template, and the
                    // chosen search window.
                    Photo.fastNlMeansDenoisingColored(in, out, 3, 3, 7, search);
                    return out;
                }
            });
        }
        return res;
    }
}

package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.Arrays;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/** Writes a job's frames as JPEG files into the temp folder for the video player. */
public class VideoThumbnailExtractor {

    private static final VideoThumbnailExtractor instance = new VideoThumbnailExtractor();
    private Job job;
    private Process process;

    public static VideoThumbnailExtractor getExtractor() {
        return instance;
    }

    /** Runs ffmpeg once per job (again after cancel or a failed run); frames at most 800 px wide. */
    public synchronized void beginExtractThumbnails(Job job) {
        if (job == this.job && process != null && (process.isAlive() || process.exitValue() == 0)) {
            return;
        }
        cancel();
        this.job = job;
        try {
            File dir = getDir(job);
            dir.mkdirs();
            // atomic writing: a frame file appears only when it is complete
            process = FfMpegExecutor.start(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", job.getFileName(),
                    "-vsync", "passthrough", "-vf", "scale='min(800,iw)':-2", "-q:v", "3", "-atomic_writing", "1",
                    "-start_number", "0", new File(dir, "%d.jpg").getPath()));
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }

    public synchronized void cancel() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    /** Frame (0-based) of the job, or null until it has been written. */
    public Mat getThumbnail(Job job, int frame) {
        File f = new File(getDir(job), frame + ".jpg");
        return f.exists() ? Imgcodecs.imread(f.getPath()) : null;
    }

    private static File getDir(Job job) {
        return new File(FileTools.getTempPath() + "thumbs" + Integer.toHexString(job.getFileName().hashCode()));
    }
}

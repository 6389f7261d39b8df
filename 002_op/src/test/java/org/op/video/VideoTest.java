/*
 * End-to-end tests on media generated by ffmpeg: a 960x540 clip of 10 frames panning steadily, and
 * a 320x240 still. They cover VideoAnalyzer's per-frame shifts, histograms and progress, and its
 * failure on a non-video file. They also run a reader, gray converter and flicker analyzer
 * pipeline, match scaled frames against extracted thumbnails, and exercise the job's image
 * filters. Each test has a 60-second limit.
 */
package org.op.video;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.tools.threading.pipeline.*;
import org.op.video.analyzer.*;
import org.op.video.job.*;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.*;
import org.op.video.processor.image.*;
import org.opencv.core.*;
import org.opencv.imgproc.Imgproc;

@Timeout(60)
class VideoTest {

    // 960x540, 10 frames; the picture moves 6 px to the right each frame
    static final String CLIP = "target/moving.mp4", IMG = "target/still.png";

    /**
     * lavfi input makes ffmpeg synthesize its test sources, and a nonzero exit fails the setup.
     */
    static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi"));
        cmd.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void media() throws Exception {
        CvLib.loadLibrary();
        // Crop x is 200-n*6, so frame n's window moves 6 px left and the content moves 6 px right;
        // frame 9 starts at x=146.
        ffmpeg("-i", "testsrc=size=1280x720:rate=25", "-vf", "crop=960:540:200-n*6:90", "-frames:v", "10", "-pix_fmt", "yuv420p", CLIP);
        ffmpeg("-i", "testsrc=size=320x240", "-frames:v", "1", IMG);
    }

    static double diff(Mat a, Mat b) {
        return Core.norm(a, b, Core.NORM_L1);
    }

    @Test
    void videoAnalysis() {
        Job job = new Job(CLIP);
        List<JobProgress> progress = analyze(job);
        List<Trans2D> trans = job.getAnalysisData().getFrameTransList();
        assertEquals(10, trans.size());
        // Frame 0 has no predecessor, so its shift is about zero, while frames 1 to 9 each shift
        // about 6 px in x.
        assertEquals(0, trans.get(0).getX(), 0.5);
        for (Trans2D t : trans.subList(1, 10)) {
            assertEquals(6, t.getX(), 1);
            assertEquals(0, t.getY(), 1);
        }
        assertEquals(10, job.getAnalysisData().getHistograms().size());
        // The last progress value counts all 10 frames.
        assertEquals(10, progress.get(progress.size() - 1).getValue());
        assertNull(progress.get(0).getError());

        // pom.xml is not a video: its first report carries the error, and the job still needs
        // analysis.
        Job bad = new Job("pom.xml");
        progress = analyze(bad);
        assertNotNull(progress.get(0).getError());
        assertTrue(bad.getJobParts().needsAnalysis());
    }

    static List<JobProgress> analyze(Job job) {
        List<JobProgress> progress = new CopyOnWriteArrayList<>();
        VideoAnalyzer va = new VideoAnalyzer(job);
        va.observersProgress.add(progress::add);
        va.process();
        return progress;
    }

    @Test
    void exposureAnalyzer() throws Exception {
        QueueProcessor reader = QpVideoFramesReader.getReader(new Job(CLIP), null, null, "test");
        FrameAnalyzerFlicker flicker = new FrameAnalyzerFlicker(null);
        flicker.setAddToOut(true);
        AtomicInteger measured = new AtomicInteger();
        flicker.observersProgress.add(measured::set);
        PipelineProcessor pipeline = new PipelineProcessor();
        pipeline.setProcessors(List.of(reader, new QpFormatConverter(null, Imgproc.COLOR_BGR2GRAY), flicker));
        pipeline.begin();
        int n = 0;
        // take blocks until END arrives; counting 10 proves that the converter and the analyzer
        // forward every frame.
        while (flicker.getOutQueue().take() != QueueProcessor.END) {
            n++;
        }
        assertEquals(10, n);
        assertEquals(10, measured.get());
    }

    @Test
    void framesOfAVideo() throws Exception {
        Job job = new Job(CLIP);
        // -s scales the frames to 800x450, and their number must equal the job's frame count.
        QueueProcessor reader = QpVideoFramesReader.getReader(job, null, new String[] { "-s", "800x450" }, "test");
        reader.begin();
        List<Mat> frames = new java.util.ArrayList<>();
        for (QueueElement el; (el = reader.getOutQueue().take()) != QueueProcessor.END;) {
            frames.add((Mat) el.getElement());
        }
        assertEquals(job.getFramesCount(), frames.size());
        assertEquals(new Size(800, 450), frames.get(9).size());

        VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job);
        Mat thumb;
        // A thumbnail file appears only once it is fully written, so this polls until frame 9
        // exists.
        while ((thumb = VideoThumbnailExtractor.getExtractor().getThumbnail(job, 9)) == null) {
            Thread.sleep(50);
        }
        assertEquals(new Size(800, 450), thumb.size());
        // Thumbnail 9 must lie closer in L1 distance to frame 9 than to frame 8, showing that both
        // numberings start at 0.
        assertTrue(diff(thumb, frames.get(9)) < diff(thumb, frames.get(8)));
    }

    @Test
    void filters() {
        Mat img = CvTools.loadImage(IMG);
        Job job = new Job(IMG);
        // With no fix flag set, the filters leave the image unchanged, giving an L1 difference of
        // zero.
        assertEquals(0, diff(filter(job, img), img));
        job.fixRotate = true;
        job.rotAngle = 90;
        // A 90-degree rotation turns 320x240 into 240x320.
        assertEquals(new Size(240, 320), filter(job, img).size());
        job.fixRotate = false;
        job.fixSharpen = true;
        assertTrue(diff(filter(job, img), img) > 0);
        job.fixSharpen = false;
        job.fixColors = true;
        assertTrue(diff(filter(job, img), img) > 0);
        job.fixColors = false;
        job.fixNoise = true;
        assertTrue(diff(filter(job, img), img) > 0);
    }

    static Mat filter(Job job, Mat img) {
        // The clone keeps img unchanged as the reference for later comparisons.
        Image2Process i2p = new ImageReader().createI2p(job, img.clone());
        new ImageFilterer(job.getFilters(true)).filter(i2p);
        return i2p.getMat();
    }
}

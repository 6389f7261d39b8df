/*
 * Decodes a job's video with an ffmpeg process that writes raw bgr24 bytes to its stdout, and
 * turns each full frame into a Mat queued under a running index from 0. getReader primes the input
 * queue with one job element followed by END, so process runs once per reader while the pipeline
 * drives it on one thread. Any failure is wrapped in a RuntimeException and thrown.
 */
package org.op.video.processor.ffmpeg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** Source stage: ffmpeg decodes the job's video to raw BGR on a pipe; each frame is queued as a Mat. */
public class QpVideoFramesReader extends QueueProcessor {

    private final Job job;
    private final String[] inArgs, outArgs;
    private final String name;

    private QpVideoFramesReader(Job job, String[] inArgs, String[] outArgs, String name) {
        this.job = job;
        this.inArgs = inArgs;
        this.outArgs = outArgs;
        this.name = name;
    }

    /** "-s WxH" in outArgs sets the frame size, else the original size is kept. */
    public static QueueProcessor getReader(Job job, String[] inArgs, String[] outArgs, String name) {
        QpVideoFramesReader reader = new QpVideoFramesReader(job, inArgs, outArgs, name);
        // The element only triggers the single run; process takes the job from the field, not from
        // el.
        reader.inQueue.add(new QueueElement(0, job));
        reader.inQueue.add(END);
        return reader;
    }

    @Override
    protected boolean process(QueueElement el) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error"));
        if (inArgs != null) {
            cmd.addAll(Arrays.asList(inArgs));
        }
        cmd.addAll(Arrays.asList("-i", job.getFileName(), "-vsync", "passthrough"));
        // Frame size defaults to the original size; for example, outArgs {"-s", "800x450"} gives
        // w=800, h=450 and a buffer of 800*450*3 = 1,080,000 bytes.
        int w = (int) job.getOriginalSize().width, h = (int) job.getOriginalSize().height;
        if (outArgs != null) {
            cmd.addAll(Arrays.asList(outArgs));
            int s = Arrays.asList(outArgs).indexOf("-s");
            if (s >= 0) {
                String[] wh = outArgs[s + 1].split("x");
                w = Integer.parseInt(wh[0]);
                h = Integer.parseInt(wh[1]);
            }
        }
        cmd.addAll(Arrays.asList("-f", "rawvideo", "-pix_fmt", "bgr24", "-"));
        int frames = 0;
        try {
            // A zero width or height aborts before ffmpeg is started.
            if (w * h == 0) {
                throw new Exception("no video found");
            }
            Process p = FfMpegExecutor.start(cmd);
            InputStream in = p.getInputStream();
            byte[] buf = new byte[w * h * 3];
            // readNBytes blocks until a whole frame or the end of the stream, so a short read ends
            // the loop and a partial last frame is dropped.
            while (!isCancelled() && in.readNBytes(buf, 0, buf.length) == buf.length) {
                Mat m = new Mat(h, w, CvType.CV_8UC3);
                m.put(0, 0, buf);
                addToOutQueue(new QueueElement(frames++, m));
            }
            // On cancel the process is killed instead of waited for; otherwise a nonzero exit
            // code, or no frames at all, counts as failure.
            if (isCancelled()) {
                p.destroy();
            } else if (p.waitFor() != 0 || frames == 0) {
                throw new Exception("ffmpeg could not read the video");
            }
        } catch (Exception e) {
            // goes to observersException, which cancels the pipeline
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    protected void finishProcessing() {
    }

    @Override
    protected int getNrOfThreads() {
        // The one queued job is read sequentially, and the frame counter lives in this single
        // call.
        return 1;
    }

    @Override
    protected String getThreadPoolName() {
        return "ffmpeg reader " + name;
    }
}

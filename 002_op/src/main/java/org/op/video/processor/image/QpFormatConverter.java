/*
 * Pipeline stage that converts each incoming frame with Imgproc.cvtColor using the given code. It
 * then releases the input Mat and queues the result under the same index.
 */
package org.op.video.processor.image;

import java.util.concurrent.BlockingQueue;

import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/** Converts each frame's color (e.g. BGR to gray) and forwards it. */
public class QpFormatConverter extends QueueProcessor {

    private final int cvtCode;

    /**
     * in may be null, as in VideoTest, where the PipelineProcessor chains the queues.
     */
    public QpFormatConverter(BlockingQueue<QueueElement> in, int cvtCode) {
        setInQueue(in);
        this.cvtCode = cvtCode;
    }

    @Override
    protected boolean process(QueueElement el) {
        Mat in = (Mat) el.getElement();
        Mat out = new Mat();
        Imgproc.cvtColor(in, out, cvtCode);
        // The input's native memory is freed here, so a stage must not reuse a Mat after passing
        // it on.
        in.release();
        addToOutQueue(new QueueElement(el.getIndex(), out));
        return true;
    }

    @Override
    protected void finishProcessing() {
    }

    @Override
    protected int getNrOfThreads() {
        // one thread keeps the frames in order
        return 1;
    }

    @Override
    protected String getThreadPoolName() {
        return getClass().getName();
    }
}

/*
 * Runs getNrOfThreads worker threads that take elements from the in queue, pass each to process(),
 * and report errors, progress and the end to the observer lists. Stages are chained by giving a
 * stage the previous stage's out queue through setInQueue, and process() forwards results through
 * addToOutQueue. END marks the end of the stream: each worker that sees it puts it back and stops,
 * and the last worker to stop runs finishProcessing and then puts END on its own out queue for the
 * next stage.
 */
package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;

/**
 * A stage between two queues. The out queue is bounded, so a fast stage waits for a slow one
 * instead of piling up frames; waits give up when the stage is cancelled.
 */
public abstract class QueueProcessor {

    /**
     * Compared by identity, so only this instance ends a stream; a new element with index -1 would
     * be processed.
     */
    public static final QueueElement END = new QueueElement(-1, null);

    public final ArrayList<Delegs.ExceptionObserver> observersException = new ArrayList<>();
    public final ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<>();
    public final ArrayList<Delegs.IntObserver> observersProgress = new ArrayList<>();

    protected BlockingQueue<QueueElement> inQueue = new LinkedBlockingQueue<>();
    protected PipelineProcessor pipeline;
    /**
     * Holds at most 16 elements.
     */
    private final BlockingQueue<QueueElement> outQueue = new LinkedBlockingQueue<>(16);
    private volatile boolean cancelled = false;
    private final AtomicInteger done = new AtomicInteger();
    /**
     * Live workers; whichever one brings this to zero calls end() exactly once.
     */
    private final AtomicInteger running = new AtomicInteger();

    protected abstract boolean process(QueueElement el);

    protected abstract void finishProcessing();

    protected abstract int getNrOfThreads();

    protected abstract String getThreadPoolName();

    public BlockingQueue<QueueElement> getOutQueue() {
        return outQueue;
    }

    public void setInQueue(BlockingQueue<QueueElement> q) {
        inQueue = q;
    }

    public void setPipeline(PipelineProcessor pipeline) {
        this.pipeline = pipeline;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Stops taking elements; the stage still finishes and passes END on.
     */
    public void cancel(Exception e) {
        cancelled = true;
    }

    public void begin() {
        int n = getNrOfThreads();
        // Set before any thread starts, so a worker that finishes early cannot see zero and end
        // the stage too soon.
        running.set(n);
        for (int t = 0; t < n; t++) {
            ThreadTools.start(new Runnable() {

                @Override
                public void run() {
                    work();
                }
            }, getThreadPoolName());
        }
    }

    private void work() {
        try {
            while (!cancelled) {
                // A timed poll, so a cancel is noticed within 100 ms even when nothing arrives.
                QueueElement el = inQueue.poll(100, TimeUnit.MILLISECONDS);
                if (el == END) {
                    // let the other threads of this stage see it too
                    inQueue.offer(END);
                    break;
                }
                // Null means the poll timed out, and the loop checks cancel again.
                if (el != null && !cancelled) {
                    try {
                        // An exception only affects this element; the worker goes on with the
                        // next.
                        process(el);
                    } catch (Exception e) {
                        notifyException(e);
                    }
                    // Counted even when process threw, so the value passed to observers counts
                    // elements handled, e.g. 3 after three.
                    int d = done.incrementAndGet();
                    for (Delegs.IntObserver o : observersProgress) {
                        o.invoke(d);
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt, e.g. from ThreadTools.terminate, cancels the whole stage.
            cancelled = true;
        } finally {
            if (running.decrementAndGet() == 0) {
                end();
            }
        }
    }

    private void end() {
        try {
            // A failure here is reported, and END is still sent.
            finishProcessing();
        } catch (Exception e) {
            notifyException(e);
        }
        // a cancelled downstream may no longer read: make room for END
        try {
            while (!outQueue.offer(END, 100, TimeUnit.MILLISECONDS)) {
                if (cancelled) {
                    outQueue.clear();
                }
            }
        } catch (InterruptedException e) {
            // After an interrupt, emptying the queue lets this offer succeed, so the next stage
            // still sees END.
            outQueue.clear();
            outQueue.offer(END);
        }
        // Runs after END is queued.
        for (Delegs.VoidObserver o : observersFinished) {
            o.invoke();
        }
    }

    private void notifyException(Exception e) {
        for (Delegs.ExceptionObserver o : observersException) {
            o.invoke(e);
        }
    }

    /**
     * Waits while the out queue is full; drops el once the stage is cancelled.
     */
    public void addToOutQueue(QueueElement el) {
        try {
            // The loop body is empty: it retries every 100 ms until the element fits or the stage
            // is cancelled.
            while (!cancelled && !outQueue.offer(el, 100, TimeUnit.MILLISECONDS)) {
            }
        } catch (InterruptedException e) {
            cancelled = true;
        }
    }
}

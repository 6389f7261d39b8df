/*
 * Runs an ordered chain of queue processors as one pipeline, each stage reading the previous
 * stage's output queue. setProcessors must come first to link the queues. begin then gives every
 * stage this pipeline and an exception observer, so a failure in any stage cancels all of them. A
 * cancel sets the shared flag, reports a non-null cause to observersCancelCause and then cancels
 * each stage.
 */
package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;

public class PipelineProcessor {

    /**
     * Only told when a cancel carries an exception; the plain cancel() passes null and so reaches
     * none of them.
     */
    public final ArrayList<Delegs.ExceptionObserver> observersCancelCause = new ArrayList<>();

    private List<QueueProcessor> queueProcessors = new ArrayList<>();
    private boolean cancelled = false;

    public void begin() {
        cancelled = false;
        // connect the exception listeners
        Delegs.ExceptionObserver ex = new Delegs.ExceptionObserver() {

            @Override
            public final void invoke(Exception ex) {
                PipelineProcessor.this.cancel(ex);
            }
        };
        for (QueueProcessor qp : queueProcessors) {
            qp.setPipeline(this);
            qp.observersException.add(ex);
            qp.begin();
        }
    }

    public void cancel() {
        cancelled = true;
        cancel(null);
    }

    public void cancel(Exception e) {
        cancelled = true;
        // Told before the stages stop, so the cause is out before anyone waiting on them wakes.
        triggerCancelCause(e);
        for (QueueProcessor qp : queueProcessors) {
            qp.cancel(e);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setExceptionObserver(Delegs.ExceptionObserver o) {
        for (QueueProcessor qp : queueProcessors) {
            qp.observersException.add(o);
        }
    }

    public void setProcessors(List<QueueProcessor> queueProcessors) {
        this.queueProcessors = queueProcessors;
        // Rewires every stage but the first to read the out queue of the stage before it; with
        // [reader, a, b] only a and b are rewired, and the reader keeps its own input.
        for (int i = 1; i < queueProcessors.size(); i++) {
            QueueProcessor p1 = queueProcessors.get(i - 1);
            QueueProcessor p2 = queueProcessors.get(i);
            p2.setInQueue(p1.getOutQueue());
        }
    }

    public void triggerCancelCause(Exception e) {
        if (e != null) {
            for (Delegs.ExceptionObserver ob : observersCancelCause) {
                ob.invoke(e);
            }
        }
    }

}

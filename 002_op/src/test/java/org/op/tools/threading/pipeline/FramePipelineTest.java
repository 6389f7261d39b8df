/*
 * Tests PipelineProcessor with three single-thread stages a, b and c that append their names to a
 * string element, so the output shows the chaining order. Each stage counts down a shared latch
 * when it finishes, and cancel causes are collected. The cases cover normal flow ending in END,
 * one stage throwing, and a cancel without a cause.
 */
package org.op.tools.threading.pipeline;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class FramePipelineTest {

    final List<Exception> causes = new CopyOnWriteArrayList<>();
    /**
     * One count per stage, so await succeeds only once all three have reported finishing.
     */
    final CountDownLatch finished = new CountDownLatch(3);
    final PipelineProcessor pipe = new PipelineProcessor();
    final List<QueueProcessor> stages = new ArrayList<>();

    /** Stages a, b, c; each appends its name to the element, the one named failAt throws. */
    void build(String failAt) {
        for (String n : new String[] { "a", "b", "c" }) {
            QueueProcessor q = new QueueProcessor() {
                protected boolean process(QueueElement el) {
                    if (n.equals(failAt)) {
                        throw new IllegalStateException(n);
                    }
                    addToOutQueue(new QueueElement(el.getIndex(), el.getElement() + n));
                    return true;
                }
                protected void finishProcessing() {
                }
                protected int getNrOfThreads() {
                    return 1;
                }
                protected String getThreadPoolName() {
                    return n;
                }
            };
            q.observersFinished.add(finished::countDown);
            stages.add(q);
        }
        pipe.observersCancelCause.add(causes::add);
        pipe.setProcessors(stages);
        pipe.begin();
        // Fed after begin; the element "" leaves the last stage as "abc".
        stages.get(0).inQueue.add(new QueueElement(0, ""));
    }

    @Test
    void chainsStagesInListOrder() throws Exception {
        build(null);
        stages.get(0).inQueue.add(QueueProcessor.END);
        assertEquals("abc", stages.get(2).getOutQueue().poll(5, SECONDS).getElement());
        // END passes through every stage and reaches the last out queue after the data.
        assertSame(QueueProcessor.END, stages.get(2).getOutQueue().poll(5, SECONDS));
        assertTrue(finished.await(5, SECONDS));
    }

    @Test
    void failingStageCancelsAllAndEachFinishes() throws Exception {
        build("b"); // no END: only the cancel can end the stages
        assertTrue(finished.await(5, SECONDS));
        // The single exception from b yields exactly one cause, yet a and c are cancelled too.
        assertEquals(1, causes.size());
        for (QueueProcessor q : stages) {
            assertTrue(q.isCancelled());
        }
    }

    @Test
    void cancelWithoutCauseTellsNobody() throws Exception {
        build(null);
        // A plain cancel must still finish every stage but notify no cause observer.
        pipe.cancel();
        assertTrue(finished.await(5, SECONDS));
        assertTrue(causes.isEmpty());
    }
}

/*
 * Pairs a payload with its index; QueueProcessor.END uses index -1 and no payload.
 */
package org.op.tools.threading.pipeline;

public class QueueElement {

    private final int index;
    private final Object element;

    public QueueElement(int index, Object element) {
        this.index = index;
        this.element = element;
    }

    public int getIndex() {
        return index;
    }

    public Object getElement() {
        return element;
    }
}

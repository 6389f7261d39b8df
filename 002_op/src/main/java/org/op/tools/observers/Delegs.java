package org.op.tools.observers;

/**
 * Callback types for the observer lists.
 */
public class Delegs {

    public interface VoidObserver {
        void invoke();
    }

    public interface ExceptionObserver {
        void invoke(Exception ex);
    }

    public interface IntObserver {
        void invoke(int val);
    }
}

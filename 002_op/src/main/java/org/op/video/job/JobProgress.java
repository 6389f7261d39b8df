/*
 * Holds one progress report of a job: either a label with a counted value and a fraction, or an
 * exception. The nested observer interface is how listeners receive each report.
 */
package org.op.video.job;

public class JobProgress {

    public interface JobProgressObserver {
        void invoke(JobProgress jp);
    }

    private String label;
    private int value;
    private float fraction;
    private Exception error;

    public JobProgress(String label, int value, float fraction) {
        this.label = label;
        this.value = value;
        this.fraction = fraction;
    }

    /**
     * An error report leaves label null and value and fraction zero, so a non-null getError is
     * what marks a failure.
     */
    public JobProgress(Exception error) {
        this.error = error;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    public float getFraction() {
        return fraction;
    }

    public Exception getError() {
        return error;
    }
}

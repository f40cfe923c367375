/*
 * Checked exception of detect that keeps the task it failed on. The tests check that getTask
 * returns the very task passed in, so a caller running many tasks can tell which one failed.
 */
package umich.ms.ims.algos.api;

/**
 * Cluster detection failed for a task.
 */
public class PeakClusteringException extends Exception {
    private final PeakClusteringTask task;

    public PeakClusteringException(String message, PeakClusteringTask task) {
        super(message);
        this.task = task;
    }

    public PeakClusteringException(Exception cause, PeakClusteringTask task) {
        super(cause);
        this.task = task;
    }

    public PeakClusteringTask getTask() {
        return task;
    }
}

/*
 * Polled to stop retry loops. NOT_CANCELLED always answers false.
 */
package app.request.task;

public interface CancelChecker {

    CancelChecker NOT_CANCELLED = new CancelChecker() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    boolean isCancelled();
}

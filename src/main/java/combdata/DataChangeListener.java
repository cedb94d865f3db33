/*
 * Receiver interface for a project's changed file, identified by id, version and file index.
 */
package combdata;

/**
 * Handles a data change that DataChangeBroadcast received.
 */
public interface DataChangeListener {
    void handleDataChanged(int projectId, int projectVersion, int fileIndex);
}

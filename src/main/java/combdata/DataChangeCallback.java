/*
 * Callback that receives a project's id, version and the index of the changed file.
 */
package combdata;

/**
 * Told when a file of a comb project has changed.
 */
public interface DataChangeCallback {
    void onDataChanged(int projectId, int projectVersion, int fileIndex);
}

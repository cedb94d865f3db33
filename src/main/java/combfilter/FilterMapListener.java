/*
 * Callback that carries only the project id whose filter map should be requested again.
 */
package combfilter;

/**
 * Asked to request the filter map of a project again once its request delay has passed.
 */
public interface FilterMapListener {
    void onFilterMapRequest(int projectId);
}

package localcloud;

/**
 * Part of LocalCloudServer.
 */
public class StorageHandler implements LocalCloudServer.Area {
    @Override
    public void install(LocalCloudServer server) {
    }
}

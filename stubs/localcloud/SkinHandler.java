package localcloud;

/**
 * Part of LocalCloudServer.
 */
public class SkinHandler implements LocalCloudServer.Area {
    @Override
    public void install(LocalCloudServer server) {
    }
}

package localcloud;

/**
 * Part of LocalCloudServer.
 */
public class NoteHandler implements LocalCloudServer.Area {
    @Override
    public void install(LocalCloudServer server) {
    }
}

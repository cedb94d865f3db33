/*
 * Keeps the latest status and percentage for each download key in an ArrayMap, which is not
 * synchronized, so it belongs to one thread; Download writes to it only from its handler. Updates
 * for an unknown key create an entry instead of being ignored.
 */
package cn.norvavio.note.theme.download;

public class DownloadKeeping {

    private androidx.collection.ArrayMap<String, DownloadInfo> infos = new androidx.collection.ArrayMap<>();

    public void markReady(String key) {
        infos.put(key, new DownloadInfo(0, DownloadStatus.ready));
    }

    /**
     * Example: for a missing key, progress 40 is stored with status progress. For an existing
     * entry, that same object is changed in place, so anyone holding it from getInfo sees the
     * change.
     */
    public void updateProgress(String key, int progress) {
        DownloadInfo downloadInfo = infos.get(key);
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfo(progress, DownloadStatus.progress);
            infos.put(key, downloadInfo);
        } else {
            downloadInfo.progress = progress;
            downloadInfo.status = DownloadStatus.progress;
        }
    }

    public void updateStatus(String key, DownloadStatus status) {
        DownloadInfo downloadInfo = infos.get(key);
        if (downloadInfo == null) {
            // A status set for an unknown key starts at progress 0.
            downloadInfo = new DownloadInfo(0, status);
            infos.put(key, downloadInfo);
        } else {
            downloadInfo.status = status;
        }
    }

    public DownloadInfo getInfo(String key) {
        return infos.get(key);
    }

    public void removeInfo(String key) {
        infos.remove(key);
    }

    public enum DownloadStatus {
        ready, progress, success, fail
    }

    /**
     * Inner, non-static class, so each instance keeps a reference to its DownloadKeeping; its
     * public fields are changed in place.
     */
    public class DownloadInfo {
        public int progress;
        public DownloadStatus status;

        public DownloadInfo(int progress, DownloadStatus status) {
            this.progress = progress;
            this.status = status;
        }
    }
}

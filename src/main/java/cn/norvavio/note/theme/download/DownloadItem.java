/*
 * Describes one download: source URL, expected checksum, unique key and target archive path.
 */
package cn.norvavio.note.theme.download;

public interface DownloadItem {

    String getUrl();

    String getChecksum();

    String getKey();

    String getFilePath();
}

/*
 * Declares operations on ThemeInfo records: listing by user, saving, and removing or checking by
 * user and thumbnail id, plus lookup by thumbnail id alone or by both ids.
 */
package cn.norvavio.note.dao;

import cn.norvavio.note.model.ThemeInfo;

import java.util.List;

public interface ThumbnailDao {

	public List<ThemeInfo> listThumbnails(String userId);

	public boolean saveThumbnail(ThemeInfo thumbnail);

	public boolean removeThumbnail(String userId, String thumbnailId);

	public ThemeInfo findThumbnail(String thumbnailId);

	public ThemeInfo findThumbnailByPair(String userId, String thumbnailId);

	public boolean hasThumbnail(String userId, String thumbnailId);
}

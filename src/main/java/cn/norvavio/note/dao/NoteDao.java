package cn.norvavio.note.dao;

import cn.norvavio.note.model.Bookmark;
import cn.norvavio.note.model.Label;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteDeleteBean;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.NoteSyncBean;

import java.util.Iterator;
import java.util.List;

/**
 * 笔记相关的数据表操作。userId为空时对应未登录时保存的记录。
 */
public interface NoteDao {
	public boolean saveNotes(List<Note> notes);

	public boolean removeAll(String userId, Iterator<String> noteIds);

	/**
	 * 保存一组笔记
	 * @param userId 当前用户userId
	 * @param noteIds 多条笔记
	 * @return 是否保存成功
	 */
	public boolean saveNoteIds(String userId, List<String> noteIds);

	/**
	 * 查询设置了提醒的笔记（未删除）
	 * @param userId 当前userId
	 * @return 笔记列表
	 */
	public List<Note> listNotes(String userId);

	/**
	 * 删除一组笔记
	 * @param userId 当前的userId
	 * @param noteIds 待删除的笔记ID列表
	 * @return 是否删除成功
	 */
	public boolean deleteIds(String userId, List<String> noteIds);

	/**
	 * 是否存在分组不在给定分组中的笔记
	 * @param userId 当前userId
	 * @param groupIds 现有的分组ID列表
	 * @return 是否存在
	 */
	public boolean removeIds(String userId, List<String> groupIds);

	/**
	 * 获取指定的笔记
	 * @param userId 当前userId
	 * @param noteId 笔记Id
	 * @return 笔记对象
	 */
	public Note findNote(String userId, String noteId);

	/**
	 * 保存一条笔记内容信息
	 * @param noteInfo 笔记信息对象
	 * @return 是否保存成功
	 */
	public boolean saveTag(NoteInfo noteInfo);

	/**
	 * 保存一条待删除的笔记记录
	 * @param noteDeleteBean 待删除的笔记信息
	 * @return 是否保存成功
	 */
	public boolean saveDocument(NoteDeleteBean noteDeleteBean);

	/**
	 * 获取某个分组下的笔记列表
	 * @param userId 当前userId
	 * @param groupId 分组ID
	 * @return 笔记列表
	 */
	public List<Note> listNotesByTag(String userId, String groupId);

	/**
	 * 根据笔记ID获取一组笔记列表
	 * @param userId 当前userId
	 * @param noteIds 笔记ID列表
	 * @return 笔记列表
	 */
	public List<Note> listNotesByIds(String userId, List<String> noteIds);

	/**
	 * 获取需要删除的笔记记录
	 * @param userId 当前userId
	 * @return 待删除的笔记记录列表
	 */
	public List<NoteDeleteBean> listDocuments(String userId);

	/**
	 * 获取已删除（回收站中）的笔记
	 * @param userId 当前userId
	 * @return 已删除的笔记列表
	 */
	public List<Note> listUnsynced(String userId);

	/**
	 * 根据笔记ID获取指定的笔记同步信息
	 * @param userId 当前userId
	 * @param noteId 指定的笔记ID
	 * @return 指定的笔记同步信息
	 */
	public NoteSyncBean findSetting(String userId, String noteId);

	/**
	 * 获取待上传的删除更新记录
	 * @param userId 当前userId
	 * @return 删除更新记录列表
	 */
	public List<Label> listLabels(String userId);

	/**
	 * 获取未被标签关联的笔记列表
	 * @param userId 当前userId
	 * @return 未被关联的列表
	 */
	public List<Note> getNotesNotInFolder(String userId);

	/**
	 * 获取匹配书签ID的书签列表
	 * @param userId 当前userId
	 * @param idsInBookmark 书签ID列表
	 * @return 匹配的书签列表
	 */
	public List<Bookmark> getCorrespondingBookmarks(String userId, List<String> idsInBookmark);

	/**
	 * 判断笔记存在与否
	 * @param noteId 指定的笔记ID
	 * @param userId 当前userId
	 * @return 笔记是否存在
	 */
	public boolean exists(String noteId, String userId);

	/**
	 * 保存一条删除更新记录
	 * @param label 删除更新记录
	 * @return 是否保存成功
	 */
	public boolean saveLabel(Label label);

	/**
	 * 判断标签是否存在
	 * @param labelName 标签名称
	 * @param userId 当前userId
	 * @return 标签是否存在
	 */
	public boolean hasTag(String labelName,String userId);

	/**
	 * 获取笔记关联的标签
	 * @param userId 当前userID
	 * @return 标签列表
	 */
	public List<NoteInfo> getNoteInfosByUserId(String userId);

	/**
	 * 标签是否已被绑定
	 * @param labelId 标签ID
	 * @param userId 当前userId
	 * @return 标签是否已被绑定
	 */
	public boolean hasBeenBounded(String labelId, String userId);

	/**
	 * 保存一条笔记属性
	 * @param property 笔记属性
	 * @return 是否保存成功
	 */
	public boolean saveFolder(NoteProperty property);

	/**
	 * 保存一条笔记Bookmark
	 * @param bookmark bookmark对象
	 * @return 是否保存成功
	 */
	public boolean saveBookmark(Bookmark bookmark);

	/**
	 * 保存一条笔记同步信息
	 * @param setting 设置对象
	 * @return 是否保存成功
	 */
	public boolean saveSetting(NoteSyncBean setting);

	/**
	 * 获取所有的笔记同步信息
	 * @param userId 当前userId
	 * @return 笔记同步信息列表
	 */
	public List<NoteSyncBean> listSettings(String userId);

	/**
	 * 删除多个笔记的内容上传记录
	 * @param userId
	 * @param ids
	 * @return
	 */
	public boolean restoreIds(String userId, List<String> ids);

	/**
	 * 列出所有已删除的笔记属性
	 * @param userId 当前userId
	 * @return 笔记属性列表
	 */
	public List<NoteProperty> listFolders(String userId);

	/**
	 * 获取指定的笔记属性
	 * @param userId 当前userId
	 * @param noteId 笔记ID
	 * @return 指定的笔记属性
	 */
	public NoteProperty findFolder(String userId, String noteId);

	/**
	 * 标签ID和用户ID能否对应上一条笔记标签记录
	 * @param folderId 标签ID
	 * @param userId 当前userId
	 * @return 是否能对应上
	 */
	public boolean folderCheck(String folderId, String userId);

	/**
	 * 笔记ID能否对应上一条笔记记录
	 * @param noteId 笔记ID
	 * @param userId 当前userId
	 * @return 是否能对应上
	 */
	public boolean noteCheck(String noteId, String userId);

	/**
	 * 收藏记录和用户ID能否对应上一条同步信息
	 * @param userId 当前userId
	 * @param noteId 收藏记录ID
	 * @return 是否能对应上一条同步信息
	 */
	public boolean bookmarkCheck(String userId, String noteId);

	/**
	 * 获取一条笔记内容的Bookmark
	 * @param userId 当前userId
	 * @param noteId 书签笔记ID
	 * @return 一条书签对象
	 */
	public Bookmark findBookmark(String userId, String noteId);

	/**
	 * 获取一条标签记录
	 * @param folderId 标签ID
	 * @param userId 当前userId
	 * @return 一条标签记录
	 */
	public NoteProperty getFolderInfo(String folderId, String userId);

	/**
	 * 获取一条笔记删除记录
	 * @param noteId 笔记ID
	 * @param userId 当前userId
	 * @return 一条笔记删除记录
	 */
	public NoteDeleteBean getDocumentInfo(String noteId, String userId);

	/**
	 * 获取被删除的笔记列表
	 * @param userId 当前userId
	 * @return 被删除的笔记列表
	 */
	public List<Note> getNotesInTrash(String userId);

	/**
	 * 获取一条删除更新记录
	 * @param userId 当前userId
	 * @param noteId 笔记ID
	 * @return 一条删除更新记录
	 */
	public Label findLabel(String userId, String noteId);

	/**
	 * 获取未被绑定的笔记列表
	 * @param userId 当前userId
	 * @param idsInBookmark 已经绑定的笔记ID列表
	 * @return 未被绑定的笔记列表
	 */
	public List<Note> listNotesNotInBookmarkIds(String userId, List<String> idsInBookmark);

	/**
	 * 获取某一笔记关联标签的数量
	 *
	 * @param userId
	 *            当前用户ID
	 * @param noteId
	 *            笔记ID
	 * @return 该笔记关联标签的条数
	 */
	public int countTags(String userId, String noteId);

	/**
	 * 获取所有的文件夹
	 * 
	 * @param userId
	 *            用户userId
	 * @return
	 */
	public List<NoteProperty> listNotePropertiesInFolder(String userId);

	/**
	 * 更新文件夹对应的上传状态
	 * 
	 * @param property
	 *            文件夹属性
	 * @return 是否更新成功
	 */
	public boolean updateNoteProperty(NoteProperty property);

	/**
	 * 根据笔记ID判断该笔记关联标签的数量
	 * 
	 * @param annotationId
	 *            笔记ID
	 * @param userId
	 *            当前用户ID
	 * @return 该笔记关联标签的个数
	 */
	public int countLabelsByAnnotationId(String annotationId, String userId);

	/**
	 * 根据标签ID判断该标签下面的笔记条数
	 *
	 * @param labelId
	 *            标签ID
	 * @param userId
	 *            用户ID
	 * @return 该标签下的笔记个数
	 */
	public int countNotesByLabelId(String labelId, String userId);

	/**
	 * 根据标签ID获取标签信息
	 * 
	 * @param labelId
	 *            标签ID
	 * @param userId
	 *            用户ID
	 * @return NoteInfo信息
	 */
	public NoteInfo findNoteInfoBy(String labelId, String userId);

	/**
	 * Its contract is not documented here; read the implementation before relying on its result.
	 */
	boolean updateNotes(String userId, List<String> affordNotes);

	// 笔记内容信息
	public NoteInfo findTag(String userId, String noteId);

	public List<NoteInfo> listTags(String userId, List<String> noteIds);

	// 本地保存的笔记内容版本，没有记录时为0
	public int countFolders(String userId, String noteId);

	// 笔记的星标
	public int countNotes(String userId, String noteId);

	// 某个分组下未删除的笔记数
	public int countLabels(String userId, String groupId);

	// 用户的全部笔记（包括已删除的）
	public List<Note> listNotesInFolder(String userId);

	// 首页笔记：未删除、无提醒、无分组
	public List<Note> listTrashed(String userId);

	// 分组不在给定分组中的未删除笔记
	public List<Note> listNotesByIdsAndTag(String userId, List<String> groupIds);

	// 笔记内容上传记录：待上传列表、删除
	public List<Bookmark> listBookmarkIds(String userId);

	public boolean isLocked(String userId, String noteId);

	// 笔记属性上传记录：获取、保存、待上传列表、删除、批量删除
	public Bookmark findBookmarkById(String userId, String noteId);

	public boolean removeBookmark(Bookmark bookmark);

	public List<Bookmark> listBookmarks(String userId);

	public boolean existsFolder(String userId, String noteId);

	public boolean updateIds(String userId, List<String> noteIds);

	// 笔记删除上传记录：获取、删除、批量删除
	public NoteDeleteBean findDocument(String userId, String noteId);

	public boolean existsTag(String userId, String noteId);

	public boolean hasAnyFolder(String userId, List<String> noteIds);

	// 删除一条删除更新记录
	public boolean hasFolder(String userId, String noteId);

	// 删除一条笔记同步信息
	public boolean isShared(String userId, String noteId);

	// 从所有笔记表中清除一条笔记
	public boolean hasLabel(String userId, String noteId);

}

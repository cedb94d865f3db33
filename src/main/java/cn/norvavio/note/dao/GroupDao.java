/*
 * Declares storage operations on note groups scoped by user id: saving and deleting one group or a
 * list, listing valid, invalid and pending-upload groups, and marking groups uploaded or invalid.
 */
package cn.norvavio.note.dao;

import cn.norvavio.note.model.NoteGroup;

import java.util.List;

public interface GroupDao {

	public boolean save(NoteGroup group);

	public boolean delete(String userId, String groupId);

	public boolean saveAll(List<NoteGroup> groupList);

	public boolean deleteAll(String userId, List<String> groupIds);

	public List<NoteGroup> listValid(String userId);

	public NoteGroup find(String userId, String groupId);

	public List<NoteGroup> listInvalid(String userId);

	public boolean markUploaded(NoteGroup group);

	public List<NoteGroup> listPendingUpload(String userId);

	boolean remove(NoteGroup deleted);

	public boolean markInvalid(String userId, String groupId);
}

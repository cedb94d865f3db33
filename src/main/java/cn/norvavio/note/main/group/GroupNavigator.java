package cn.norvavio.note.main.group;

/**
 * Switches between the group list and a single group's notes.
 */
public interface GroupNavigator {
    /**
     * 转换到分组列表
     *
     * @param groupId   分组id
     * @param groupName 分组名
     */
    void showGroup(String groupId, String groupName);

    /**
     * 转换到分组列表
     */
    void hideGroup();
}

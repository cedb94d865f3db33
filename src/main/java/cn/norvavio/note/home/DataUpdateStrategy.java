package cn.norvavio.note.home;

/**
 * Describes how list data changed, so the view knows what to refresh.
 */
public enum DataUpdateStrategy {
    /**
     * 静默更新
     */
    SILENCE_ALL_UPDATE,
    /**
     * 全量更新
     */
    ALL_UPDATE,
    /**
     * 删除更新
     */
    SOME_DELETE,
    /**
     * 移动更新
     */
    SOME_MOVE,
    /**
     * 标记星标更新
     */
    SOME_STAR,
    /**
     * 恢复更新
     */
    SOME_RECOVER,
    /**
     * 彻底删除更新
     */
    SOME_REAL_DELETE,
    /**
     * 取消标记星标更新
     */
    SOME_CANCEL_STAR,
    /**
     * 无变化，无需更新
     */
    NO_UPDATE,
    /**
     * 数据添加更新
     */
    ADD_DATA,
    /**
     * 网络请求失败
     */
    REQUEST_FAIL,
    /**
     * 网络请求成功
     */
    REQUEST_SUCCESS;
}

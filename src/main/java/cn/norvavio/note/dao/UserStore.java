package cn.norvavio.note.dao;

import cn.norvavio.note.model.UserInfo;

/**
 * Persists the signed-in user and its token.
 */
public interface UserStore {

    /**
     * 获取登录的用户
     *
     * @return 返回数据中已登录的用户
     */
    public UserInfo getUser();

    /**
     * 存储用户信息
     *
     * @param user: 当前的用户
     * @return 成功返回true，否则返回false
     */
    public boolean saveUser(UserInfo user);

    /**
     * 清除用户ID所对应的token
     * @param userId: 用户ID
     * @return 成功返回true
     */
    public boolean clearUserToken(String userId);
}

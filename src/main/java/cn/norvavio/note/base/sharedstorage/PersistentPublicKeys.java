package cn.norvavio.note.base.sharedstorage;

/**
 * Each constant is stored under its own enum name, so renaming a constant orphans the value
 * already saved under the old name.
 */
public enum PersistentPublicKeys implements StorageKey{

	FIRST_START, // 是否是第一次启动
	NEED_SHOW_PROCOTOL, // 是否需要显示隐私协议
	LOGIN_TYPE,	// 登录方式
	WHETHER_CLICK_THEME, // 是否点击切换主题
	PRESET_NOTE, // 预置笔记
	USER_SESSION,// 用户会话
	KEY_PASSCODE, // 密码
	COUNTRY,   // 国家/地区
	DEVICE_ID,
	REMIND_FIRST_TIME, // 首次提醒
	LAST_SYNC_NOTE_TIME, // 笔记的最后一次同步时间戳
	LAST_SYNC_GROUP_TIME, // 笔记本的最后一次同步时间戳
	ALLOW_STATISTICS, // 是否允许统计
	LAST_STAT_NOTE_LIST_TIME,  // 最后一次记录笔记数目的时间
	LAST_STAT_REMIND_LIST_TIME, // 最后一次记录提醒数目的时间
	LAST_STAT_LOGIN_TYPE_TIME, // 最后一次记录登录方式的时间
	LAST_STAT_THEME_SKIN_TIME, // 最后一次记录主题皮肤设置的时间
	FONT_HEADING_TEXT_SIZE,  // 文字样式 标题
	FONT_TITLE_TEXT_SIZE,  // 文字样式 二级标题
	FONT_BODY_TEXT_SIZE, // 文字样式 正文
	FONT_SPACING_SIZE, // 文字样式 行距
	NEED_COMMIT_FILE_KEY, // 需要提交的文件key
	APP_GOOGLE_ACCOUNT; // google账号
	
	@Override
	public String getKey() {
		// The enum name is the storage key, e.g. COUNTRY is saved under "COUNTRY".
		return name();
	}
}

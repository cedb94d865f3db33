package cn.norvavio.note.noteservice.aidl;

import cn.norvavio.note.noteservice.aidl.INoteServiceCallback;

/**
 * The note service: local notes, groups and themes, sign-in and sync with the note cloud.
 * Results come back through INoteServiceCallback.
 */
interface INoteService {
    void applyNoteCoreConflict(String token, String note, INoteServiceCallback callback);

    void checkAndClearOldNetworkLogs();

    void checkNoteCoreConflict(String token, String userId, String noteId, INoteServiceCallback callback);

    void closeNote(String token, INoteServiceCallback callback);

    void restoreNotes(String folderId, in List<String> nids, INoteServiceCallback callback);

    void syncAttachment(String token, String userId, String nid, String filename, INoteServiceCallback callback);

    void syncGroups(String token, String userId, boolean isForce, INoteServiceCallback callback);

    void syncNotes(String token, String userId, boolean isForce, INoteServiceCallback callback);

    void createNoteBatch(String notesJson, INoteServiceCallback callback);

    void downloadTheme(String path, String token, String downloadUrl, String md5, INoteServiceCallback callback);

    void readDefaultThemePreviews(INoteServiceCallback callback);

    void readOnlineThemes(INoteServiceCallback callback);

    void login(String userName, String password, String country, INoteServiceCallback callback);

    void loginByAuthResult(String authResult, String country, INoteServiceCallback callback);

    void loginFromThirdParty(String thirdPartyType, String openid, String accessToken, String nickName, String picUrl, boolean isFemale, String country, INoteServiceCallback callback);

    void loginFromTwice(String loginJson, String country, INoteServiceCallback callback);

    boolean isSignIn();

    String getOnlineUser();

    void logout(String token, String userId, boolean isNetWork, INoteServiceCallback callback);

    void deleteGroup(String userId, String groupId, INoteServiceCallback callback);

    String getActiveTheme(String userId);

    void readIsExistTheme(String userId, String themeId, INoteServiceCallback callback);

    void readLocalThemes(String userId, INoteServiceCallback callback);

    void readGroupById(String userId, String groupId, INoteServiceCallback callback);

    void readGroups(String userId, INoteServiceCallback callback);

    void readNoteById(String userId, String noteId, INoteServiceCallback callback);

    void readIsExistNoteByUserIdWithGroupNoExist(String userId, in List<String> noteIds, INoteServiceCallback callback);

    void setNoteGroup(String userId, String nid, String groupId, INoteServiceCallback callback);

    void setNotesGroup(String userId, in List<String> nids, String groupId, INoteServiceCallback callback);

    void shiftDeleteNotes(String userId, in List<String> nids, INoteServiceCallback callback);

    void shiftDeleteAllNotes(String userId, INoteServiceCallback callback);

    void deleteNotes(String userId, in List<String> nids, INoteServiceCallback callback);

    void deleteNote(String userId, String nid, INoteServiceCallback callback);

    void setThumbnail(String userId, String nid, String thumbnail, INoteServiceCallback callback);

    void readNotePropertyById(String user, String noteId, INoteServiceCallback callback);

    void readRemindNotes(String userId, INoteServiceCallback callback);

    void setRemind(String entryToken, String userId, long remindAt, int remindRepeatMode, INoteServiceCallback callback);

    void starNote(String userId, String nid, int star, INoteServiceCallback callback);

    void starNotes(String userId, in List<String> nid, int star, INoteServiceCallback callback);

    void readNoteStar(String userId, String nid, INoteServiceCallback callback);

    void setThemeActive(String userId, String nid, int isActive, INoteServiceCallback callback);

    void readNoteCountByGroupId(String userId, String groupId, INoteServiceCallback callback);

    void readGroupNotes(String userId, String noteGroupId, INoteServiceCallback callback);

    void readDeletedNotes(String userId, int index, int count, INoteServiceCallback callback);

    void readAllNotes(String userId, INoteServiceCallback callback);

    void readNotes(String userId, INoteServiceCallback callback);

    void uploadAttachment(String userId, String nid, String filePath, boolean needSync, INoteServiceCallback callback);

    void createOrUpdateNoteCoreByUserId(String user, String coreJson, boolean isSync, INoteServiceCallback callback);

    void updateAndDeleteNote(String user, String folderId, String noteJson, INoteServiceCallback callback);

    void createOrUpdateGroup(String userId, String groupJson, INoteServiceCallback callback);

    void createOrUpdateTheme(String theme, INoteServiceCallback callback);

    void readNoteByUserIdWithGroupNoExist(String userId, in List<String> noteIds, INoteServiceCallback callback);

    void updateUserNickName(String token, String id, String nick, String avatarUrl, INoteServiceCallback callback);

    void uploadUserAvatar(String token, String id, String nick, String headPicture, INoteServiceCallback callback);

    void verifyByAuthResult(String authResult, INoteServiceCallback callback);

    void verifyFromThirdParty(String thirdPartyType, String openid, String accessToken, String nickName, String picUrl, boolean isFemale, INoteServiceCallback callback);

    void verifyUser(String userName, String password, INoteServiceCallback callback);

    void openNote(String mCurrentOpenNoteId, INoteServiceCallback callback);
}

/*
 * Callbacks a platform login helper fires to report start, received token, error, missing app,
 * finish or cancellation.
 */
package cn.norvavio.note.login.state;

public interface ThirdPartyLoginListener {
    void onStart();

    void onTokenReceived(String platform, String token, String uid, String unionId, String refreshToken);

    void onError();

    void onNotInstalled();

    void onFinished();

    void onCancel();
}

/*
 * Shows the signed-in user's account details and lets them change their nickname or avatar, or log
 * out. startMainActivity fills the avatar, nickname, id and account label from NoteServiceClient.
 * A nickname edit goes through a rename dialog with a weighted length filter and a character check
 * before updateUserNickName is called. An avatar change takes a photo from the camera or the
 * gallery after permission handling, runs CropActivity, then uploads the cropped file, and
 * onActivityResult routes each stage by request code. permissionSource records which source was
 * chosen so startCrop can pick the right image Uri; it is saved and restored with the camera Uri
 * state when the activity is recreated.
 */
package cn.norvavio.note.me;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.appcompat.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.dialog.OkCancelDialog2;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.material.LoadingDialog;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.ImageUtil;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.edit.ui.pic.select.PicSelector;
import cn.norvavio.note.login.web.WebLoginHelper;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class AccountInfoSettingActivity extends BaseActivity {
    private NoteServiceClient client;

    /**
     * Camera result Uri, resolved in onActivityResult; startCrop uses it when permissionSource is
     * 1.
     */
    public Uri cameraUri;
    private CommonTitleBar titleBar;

    private TextView nicknameText;
    private TextView accountNameText;
    private TextView userIdText;

    private LinearLayout nicknameLayout;
    private LinearLayout avatarLayout;
    private RoundImageView avatarView;
    private LinearLayout accountNameLayout;
    private LinearLayout userIdLayout;

    /**
     * The image source started last: 1 for camera, 2 for gallery, 0 before any choice. It is saved
     * in onSaveInstanceState so that startCrop still picks the right Uri after the activity is
     * recreated.
     */
    public int permissionSource = 0;

    /**
     * Called from onResume, so the screen closes whenever it comes back to the front while the
     * client reports no signed-in user.
     */
    private void applyStatusBar() {
        if(!client.isSignIn()){
            finish();
        }
    }

    /**
     * 退出登录
     */
    private void logout() {
        // Without a network the logout is refused with a toast, before any confirmation dialog is
        // shown.
        if (!NetworkUtil.isConnectedToNetwork(this)) {
            ToastUtil.showToast(R.string.public_network_invalid);
            return;
        }
        NoteDialogs.showLogoutDialog(this, new Runnable() {
            @Override
            public void run() {
                final AccountInfoSettingActivity activity = AccountInfoSettingActivity.this;
                if (activity == null) {
                    return;
                }
                // The user is read again inside the confirm callback, so the token and id belong
                // to whoever is signed in when the user confirms. If nobody is signed in, nothing
                // happens.
                final UserInfo onlineUser = client.getOnlineUser();
                if (onlineUser == null) {
                    return;
                }
                // Both callbacks hide the loading dialog and post their UI work through
                // EventCenter; only success closes the screen.
                LoadingDialog.showLoading(activity);
                client.logout(onlineUser.getToken(), onlineUser.getId(), true, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        EventCenter.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.hideLoading();
                                ToastUtil.showToast(R.string.setting_logout_fail);
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        EventCenter.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.hideLoading();
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }

    private void editNickname() {
        if (!NetworkUtil.isConnectedToNetwork(this)) {
            ToastUtil.showToast(cn.norvavio.note.R.string.public_network_invalid);
            return;
        }
        // The dialog is seeded with the current nickname, and it does not open when no user is
        // online.
        final UserInfo user = this.client.getOnlineUser();
        if (user == null) {
            return;
        }
        showRenameDialog(this, user.getNick(), new Callback<String>() {
            @Override
            public void onResult(final String nickname) {
                // The new nickname is written to the user object before the update request is
                // sent. The on-screen label changes only after the request succeeds, through
                // applyUserField with sign 274.
                user.setNick(nickname);
                client.updateUserNickName(user, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        ToastUtil.showToast(cn.norvavio.note.R.string.public_network_invalid);
                    }

                    @Override
                    public void onSuccess() {
                        applyUserField(274, nickname);
                    }
                });
            }
        });
    }

    /**
     * Sets permissionSource to 1 only when the camera permission check passes. Otherwise the grant
     * arrives later in handlePermissionResult, which calls this method again.
     */
    private void openCamera() {
        if (PermissionHelper.checkOrRequestPermission(this, "android.permission.CAMERA", true)) {
            this.permissionSource = 1;
            PicSelector.launchCamera(this);
        }
    }

    /**
     * Once storage permission is available, records the gallery as the image source (2) and opens
     * the picker.
     */
    private void requestStoragePermission() {
        if (PermissionHelper.checkOrRequestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", true)) {
            this.permissionSource = 2;
            openGallery();
        }
    }

    /**
     * onActivityResult routes request code 1 to startCrop.
     */
    private void openGallery() {
        startActivityForResult(ImageUtil.createGetContentIntent(), 1);
    }

    /**
     * Updates one on-screen field chosen by sign. 274 sets the nickname label to the value. 275
     * loads the value, an image path or URL, into the avatar as a circular bitmap. Any other sign
     * refreshes every field through startMainActivity. An empty value also runs that full refresh
     * first, and the posted update still runs after it.
     */
    private void applyUserField(final int sign, final String url) {
        if (TextUtils.isEmpty(url)) {
            startMainActivity();
        }
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                switch (sign) {
                    case 274:
                        nicknameText.setText(url);
                        return;
                    case 275:
                        // Glide loads the image as a bitmap, crops it to the center and shows the
                        // default avatar while loading; setResource then swaps in a circular
                        // RoundedBitmapDrawable.
                        BitmapTypeRequest<String> bitmapRequestBuilder = Glide.with(AccountInfoSettingActivity.this).load(url).asBitmap();
                        bitmapRequestBuilder.centerCrop();
                        bitmapRequestBuilder.placeholder(R.drawable.public_unlogin_avatar_big);
                        bitmapRequestBuilder.into(new BitmapImageViewTarget(avatarView) {
                            @Override
                            protected void setResource(Bitmap bitmap) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                circularBitmapDrawable.setCircular(true);
                                avatarView.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                        return;
                    default:
                        startMainActivity();
                        return;
                }
            }
        });
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, AccountInfoSettingActivity.class));
    }

    /**
     * InputFilter that caps text by a weighted length in which each character above U+00FF counts
     * as two. After each filtered edit it tells its listener whether the cap was hit.
     */
    public static class TextLengthFilter implements InputFilter {
        private final int maxLength;
        private LengthLimitListener listener;

        public TextLengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        // 非单字节字符按两个长度计算
        public int byteLength(String text) {
            // Each character outside 0x00-0xFF is replaced by two asterisks before counting, so
            // "ab中" becomes "ab**" and counts as 4.
            return text.replaceAll("[^\\x00-\\xff]", "**").length();
        }

        public void setListener(LengthLimitListener listener) {
            this.listener = listener;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int destStart, int destEnd) {
            // remaining is the cap minus the weight of the text that stays after the edit, that
            // is, the whole current text minus the span being replaced.
            int remaining = maxLength - (byteLength(dest.toString()) - byteLength(dest.subSequence(destStart, destEnd).toString()));
            if (remaining <= 0) {
                // With no room left, the insertion is refused by returning an empty string.
                listener.onLimitChanged(true);
                return "";
            }
            int sLen = byteLength(source.subSequence(start, end).toString());
            // Returning null tells the EditText to keep the inserted text as typed.
            if (remaining >= sLen) {
                listener.onLimitChanged(false);
                return null;
            }
            // Drops characters from the end of the insertion until it fits. Example with cap 30:
            // the existing text weighs 28 and the insertion is "中文" (weight 4), so remaining is 2.
            // The loop drops "文" and keeps "中" (weight 2), and the cap is reported as hit.
            while (end >= start && byteLength(source.subSequence(start, end).toString()) > remaining) {
                end--;
            }
            listener.onLimitChanged(true);
            // If no character fits, returns an empty string so the insertion is dropped.
            return end > start ? source.subSequence(start, end) : "";
        }
    }

    /**
     * Called after every filtered edit: true when the insertion was cut or refused, false when it
     * fit whole.
     */
    private interface LengthLimitListener {
        void onLimitChanged(boolean exceeded);
    }

    /**
     * Builds and shows the nickname dialog. It has a text field preset to oldName with the cursor
     * at its end, a 30-unit weighted length filter with an over-limit warning, and an OK button
     * recolored as the text changes. The callback receives the trimmed name once it passes the
     * character check.
     */
    private static void showRenameDialogWithTitle(final Context context, int titleRes, String oldName, final Callback<String> callback) {
        final CustomDialog dialog = new CustomDialog(context);
        final View view = LayoutInflater.from(context).inflate(cn.norvavio.note.R.layout.new_nickname_rename_dialog, null);
        TextView dialogTitle = (TextView) view.findViewById(cn.norvavio.note.R.id.new_nickname_dialog_title);
        dialogTitle.setText("修改昵称");
        final EditText editText = (EditText) view.findViewById(cn.norvavio.note.R.id.new_nickname_dialog_edit_text);
        final TextView tooMuchText = (TextView) view.findViewById(R.id.new_nickname_dialog_too_much_word);
        editText.setHint("输入昵称");
        editText.setText(oldName);
        if (!TextUtils.isEmpty(oldName)) {
            editText.setSelection(oldName.length());
        }
        final TextView okBtn = (TextView) view.findViewById(cn.norvavio.note.R.id.new_nickname_dialog_ok);
        // Colors the OK button as disabled while the trimmed text is empty and as normal
        // otherwise. It runs once now for the initial text and again after every change.
        final Runnable okRunnable = new Runnable() {
            @Override
            public void run() {
                String name = editText.getText().toString().trim();
                okBtn.setTextColor(context.getResources().getColor(name.length() == 0 ? cn.norvavio.note.R.color.new_rename_group_dialog_ok_disable_color : cn.norvavio.note.R.color.new_rename_group_dialog_ok_normal_color));
            }
        };
        okRunnable.run();
        TextLengthFilter lengthFilter = new TextLengthFilter(30);
        lengthFilter.setListener(new LengthLimitListener() {
            @Override
            public void onLimitChanged(boolean exceeded) {
                if (exceeded) {
                    tooMuchText.setVisibility(View.VISIBLE);
                    // The warning stays visible until an edit fits within the limit and the filter
                    // reports false.
                    tooMuchText.setText("超过最大支持字数");
                } else {
                    tooMuchText.setVisibility(View.INVISIBLE);
                }

            }
        });
        editText.setFilters(new InputFilter[]{lengthFilter});
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                // The dialog's own positive button is enabled only while the trimmed text is
                // non-empty.
                dialog.getPositiveButton().setEnabled(editable != null && editable.toString().trim().length() > 0);
                okRunnable.run();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DisplayUtil.hideSoftInput(view);
            }
        });
        dialog.show();
        // Focus and the soft keyboard are requested 100 ms after the dialog is shown, not at once.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                DisplayUtil.showSoftInput(editText);
            }
        }, 100);
        view.findViewById(cn.norvavio.note.R.id.new_nickname_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OkCancelDialog2.hideKeyboard(dialog);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.new_nickname_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field does nothing. Whitespace-only text passes this check but fails
                // the pattern below, because the trimmed name is empty and the pattern needs at
                // least one character.
                if (editText.getText().length() == 0) {
                    return;
                }
                final String name = editText.getText().toString().trim();
                // Accepts only ASCII letters, digits, underscore and characters from U+0800 to
                // U+9FA5. For example, "note_1" passes, while "a b" or "a-b" shows the
                // invalid-characters toast and keeps the dialog open.
                Pattern specialSymbolsPattern = Pattern.compile("^[\u0800-\u9fa5A-Za-z0-9_]+$");
                if (!specialSymbolsPattern.matcher(name).matches()) {
                    ToastUtil.showToast(R.string.public_invalid_characters);
                    return;
                }
                OkCancelDialog2.hideKeyboard(dialog);
                dialog.dismiss();
                // The callback is optional; when it is null, OK just closes the dialog.
                if (callback != null) {
                    callback.onResult(name);
                }
            }
        });
        // Sizes the content from dimension resources and sets the window's soft-input mode before
        // the final show().
        dialog.setSectionVisibility(false, false, CustomDialog.TouchType.modal);
        int width = context.getResources().getDimensionPixelOffset(R.dimen.new_rename_group_dialog_width);
        int height = context.getResources().getDimensionPixelOffset(R.dimen.new_rename_group_dialog_height);
        dialog.setMessageViewWithParams(view, new ViewGroup.LayoutParams(-2, height));
        dialog.getWindow().setSoftInputMode(4);
        dialog.show();
    }

    /**
     * Entry point used by editNickname; it passes the generic rename title resource along.
     */
    public static void showRenameDialog(Context context, String oldName, Callback<String> callback) {
        showRenameDialogWithTitle(context, cn.norvavio.note.R.string.public_rename, oldName, callback);
    }

    // 相机权限授予后仍在等待存储权限，授予后再打开相机
    private boolean waitingStorageForCamera = false;

    /**
     * Handles results from the permission confirmation flow and returns true for them, so
     * onActivityResult stops there. On a camera grant it checks storage without prompting. If
     * storage is missing, it sets waitingStorageForCamera and prompts, and the later storage grant
     * opens the camera. A storage grant with no camera pending goes to requestStoragePermission,
     * which opens the gallery.
     */
    private boolean handlePermissionResult(int requestCode, int resultCode, Intent data) {
        boolean isPermissionConfirmRequest = PermissionHelper.isPermissionConfirmRequest(data);
        if (isPermissionConfirmRequest) {
            String permission = data.getStringExtra("KEY_PERMISSION");
            int grantStatus = data.getIntExtra("KEY_PERMISSION_GRANT_STATUS", -1);
            // Only a grant status of 0 leads to action. Any other status, or a missing extra read
            // as -1, just consumes the result.
            if (grantStatus == 0) {
                if ("android.permission.CAMERA".equals(permission)) {
                    boolean granted = PermissionHelper.checkOrRequestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", false);
                    if (!granted) {
                        waitingStorageForCamera = true;
                        PermissionHelper.checkOrRequestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", true);
                        return true;
                    }
                    // Storage is already held, so the camera opens at once.
                    openCamera();
                } else if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
                    if (!waitingStorageForCamera) {
                        requestStoragePermission();
                        return true;
                    }
                    // Clearing the flag here keeps a later gallery grant from being taken for a
                    // pending camera request.
                    waitingStorageForCamera = false;
                    openCamera();
                }
            }
        }
        return isPermissionConfirmRequest;
    }

    /**
     * Creates a temporary output file with prefix avatarPic_ and the default .tmp suffix in the
     * app's external files directory. It then starts CropActivity with request code 837, passing
     * the source image as imageUri and the file as outputUri.
     */
    private void startCrop(Intent data) {
        Application app = AppBase.getInstance();
        File dir = app.getExternalFilesDir(null);
        File tempFile = null;
        try {
            tempFile = File.createTempFile("avatarPic_", null, dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri outputUri = Uri.fromFile(tempFile);
        Bundle bundle = new Bundle();
        // The source is the saved camera Uri when the camera was chosen; otherwise it is the Uri
        // returned by the gallery intent.
        bundle.putParcelable("imageUri", permissionSource == 1 ? this.cameraUri : data.getData());
        bundle.putParcelable("outputUri", outputUri);
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 837);
    }

    /**
     * Shows the avatar source chooser. The first button takes a photo through openCamera, the
     * second picks from the album through requestStoragePermission, and each dismisses the chooser
     * first.
     */
    public void startLoginActivity() {
        final OkCancelDialog2 dialog = new OkCancelDialog2(this);
        dialog.setOkText("拍照");
        dialog.setOk2Text("从手机相册选");
        dialog.show();
        dialog.setOkClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                openCamera();
            }
        });
        dialog.setOk2ClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                requestStoragePermission();
            }
        });
    }

    /**
     * Fills the screen from the signed-in user. When signed out, it shows the default avatar and
     * hides the three text fields.
     */
    public void startMainActivity() {
        if (this.client.isSignIn()) {
            UserInfo onlineUser = this.client.getOnlineUser();
            // An empty avatar field shows the default image; otherwise Glide loads it the same way
            // as the 275 case of applyUserField.
            if (TextUtils.isEmpty(onlineUser.getAvatar())) {
                this.avatarView.setImageResource(R.drawable.public_unlogin_avatar_big);
            } else {
                BitmapTypeRequest<String> bitmapRequest = Glide.with(this).load(onlineUser.getAvatar()).asBitmap();
                bitmapRequest.centerCrop();
                bitmapRequest.placeholder(R.drawable.public_unlogin_avatar_big);
                bitmapRequest.into(new BitmapImageViewTarget(this.avatarView) {
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(AccountInfoSettingActivity.this.getResources(), bitmap);
                        circularBitmapDrawable.setCircular(true);
                        AccountInfoSettingActivity.this.avatarView.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }
            this.nicknameText.setText(onlineUser.getNick());
            this.userIdText.setText(onlineUser.getId());
            // The account label is chosen by substring of the login type, checked in this order. A
            // type containing both "qq" and "email" therefore shows the qq label. Email and phone
            // logins show the address or number itself, and a type matching none leaves the label
            // unchanged.
            String user = WebLoginHelper.getLoginType();
            if (user.contains("qq")) {
                this.accountNameText.setText("qq账号");
            } else if (user.contains("wechat")) {
                this.accountNameText.setText("微信账号");
            } else if (user.contains("email") || user.contains("phone")) {
                this.accountNameText.setText(WebLoginHelper.getEmailOrPhone());
            } else if (user.contains("sina")) {
                this.accountNameText.setText("新浪账号");
            } else if (user.contains("xiaomi")) {
                this.accountNameText.setText("小米账号");
            } else if (user.contains("google")) {
                this.accountNameText.setText("谷歌账号");
            } else if (user.contains("facebook")) {
                this.accountNameText.setText("facebook账号");
            } else if (user.contains("twitter")) {
                this.accountNameText.setText("twitter账号");
            } else if (user.contains("dropbox")) {
                this.accountNameText.setText("dropbox账号");
            }
        } else {
            this.avatarView.setImageResource(R.drawable.public_unlogin_avatar_big);
            nicknameText.setVisibility(View.GONE);
            accountNameText.setVisibility(View.GONE);
            userIdText.setVisibility(View.GONE);
        }
    }

    /**
     * Routes results in order: permission-confirm results first, then crop (837), gallery (1) and
     * camera (2). Each of the last three acts only when resultCode is -1.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (handlePermissionResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == 837 && resultCode == -1) {
            // CropActivity returns its output as the croppedUri extra, which is turned into a file
            // path for the upload.
            Uri croppedUri = data.getExtras().getParcelable("croppedUri");
            final String imagePath = ImageUtil.getPathFromUri(AppBase.getInstance(), croppedUri);
            if (!NetworkUtil.isConnectedToNetwork(this)) {
                ToastUtil.showToast(R.string.public_network_invalid);
                return;
            }
            UserInfo onlineUser = this.client.getOnlineUser();
            if (onlineUser == null) {
                ToastUtil.showToast(R.string.public_user_not_login_dialog_message);
                return;
            }
            LoadingDialog.showLoading(this);
            // After a successful upload, the avatar is redrawn from the local cropped file through
            // applyUserField with sign 275.
            this.client.uploadUserAvatar(onlineUser, imagePath, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    EventCenter.getInstance().post(new Runnable() {
                        public void run() {
                            LoadingDialog.hideLoading();
                            // Checks the network again at error time to tell a timeout from a lost
                            // connection.
                            ToastUtil.showToast(NetworkUtil.isConnectedToNetwork(AppBase.getInstance()) ? R.string.public_network_timeout : R.string.public_network_invalid);
                        }
                    });
                }

                @Override
                public void onSuccess() {
                    LoadingDialog.hideLoading();
                    applyUserField(275, imagePath);
                }
            });
        }
        if (requestCode == 1 && resultCode == -1) {
            startCrop(data);
        }
        if (requestCode == 2 && resultCode == -1) {
            // resolveCameraUri turns the camera result into the Uri to crop. The cached camera Uri
            // in PicSelector is cleared before cropping, and a null result skips the crop.
            this.cameraUri = PicSelector.resolveCameraUri(this, data);
            if (this.cameraUri != null) {
                PicSelector.clearCameraUri();
                startCrop(data);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera Uri state and the image source before the layout is built,
        // so a result that arrives after recreation still finds them.
        PicSelector.cameraUriState = savedInstanceState != null ? savedInstanceState.getString("STATE_STATE_CAMERA_URI_INSTANCE_TYPE") : "";
        this.permissionSource = savedInstanceState != null ? savedInstanceState.getInt("STATE_INSTANCE_TYPE") : this.permissionSource;
        setContentView(R.layout.activity_account_info_setting);
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        LinearLayout donotLoginL = (LinearLayout) findViewById(R.id.me_account_donot_login);
        this.userIdLayout = (LinearLayout) findViewById(R.id.me_account_userid_linearlayout);
        this.accountNameLayout = (LinearLayout) findViewById(R.id.me_account_accountname_linearlayout);
        this.avatarView = (RoundImageView) findViewById(R.id.me_account_avator_pic);
        this.nicknameText = (TextView) findViewById(R.id.me_account_nickname_user);
        this.accountNameText = (TextView) findViewById(R.id.me_account_accountname_user);
        this.userIdText = (TextView) findViewById(R.id.me_account_id_user);
        this.nicknameLayout = (LinearLayout) findViewById(R.id.me_account_nickname_linearlayout);
        this.avatarLayout = (LinearLayout) findViewById(R.id.me_account_avatar_linearlayout);
        this.titleBar = (CommonTitleBar) findViewById(R.id.me_account_commontitlebar);
        // Gives the round avatar a thin light grey border.
        avatarView.setBorder(1, Color.parseColor("#E0E0E0"));
        // The client must be set before startMainActivity, which reads the sign-in state from it.
        this.client = NoteServiceClient.getInstance();
        startMainActivity();
        this.titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        this.accountNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        this.userIdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Tapping this row runs logout(), with its network check and confirmation dialog.
        donotLoginL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
        this.nicknameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNickname();
            }
        });
        // The avatar row opens the camera-or-album chooser.
        this.avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLoginActivity();
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Re-checks sign-in each time the screen returns to the front.
        applyStatusBar();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Both values are saved before super, under the same keys that onCreate reads them back
        // from.
        outState.putString("STATE_STATE_CAMERA_URI_INSTANCE_TYPE", PicSelector.cameraUriState);
        outState.putInt("STATE_INSTANCE_TYPE", this.permissionSource);
        super.onSaveInstanceState(outState);
    }
}

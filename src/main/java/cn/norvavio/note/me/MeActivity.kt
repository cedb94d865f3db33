/*
 * Builds the personal center screen: a header showing the sign-in state, a list of rows that open
 * other screens, and a button that is "log in" or "log out" depending on the state. onCreate
 * inflates the layout, takes the NoteServiceClient singleton, sets the status-bar offsets and
 * click listeners in init, and colors every view in applyTheme. Between onResume and onPause a
 * receiver listens for login and logout broadcasts, and each broadcast runs updateLoginState. Taps
 * are routed by view id in onClick. onActivityResult reacts to request codes 112 and 1, and
 * onThemeChanged repaints the screen.
 */
package cn.norvavio.note.me

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import account.AccountTypeFormatter
import cn.norvavio.note.R
import cn.norvavio.note.base.BaseActivity
import cn.norvavio.note.base.ITheme
import cn.norvavio.note.base.passcode.PasscodeTurnOffActivity
import cn.norvavio.note.base.util.ActivityStarter
import cn.norvavio.note.base.util.DisplayUtil
import cn.norvavio.note.base.util.NetworkUtil
import cn.norvavio.note.base.util.ToastUtil
import cn.norvavio.note.login.LoginActivity
import cn.norvavio.note.noteservice.controller.NoteServiceClient
import cn.norvavio.note.setting.AcountSafeWebViewActivity
import cn.norvavio.note.setting.FontSettingActivity
import cn.norvavio.note.setting.PermissionSettingActivity
import cn.norvavio.note.setting.ReportBadContentActivity
import cn.norvavio.note.theme.ThemeActivity
import cn.norvavio.note.webview.WebAppActivity
import cn.syvofen.support.base.utils.KNetwork
import com.bumptech.glide.Glide
import dialog.AccountDialog
import feedback.FeedbackHelper
import kotlin.math.abs
import passcode.PasscodeManager
import passcode.PasscodeNavigator
import stats.EventReporter
import text.StringUtil

/**
 * 个人中心页
 */
class MeActivity : BaseActivity(), View.OnClickListener {

    /**
     * Time of the last accepted tap on the passcode row, in milliseconds. It is only updated when
     * a tap is accepted, so rapid taps are measured from the last tap that went through.
     */
    private var lastClickTime = 0L
    /**
     * Stays null until onCreate. Every sign-in check compares with "== true", so a null client is
     * treated as signed out.
     */
    private var noteServiceClient: NoteServiceClient? = null

    /**
     * Each view is looked up on first access, so it must not be touched before setContentView in
     * onCreate; the lookup would return null into a non-null type.
     */
    private val rootView: FrameLayout by lazy { findViewById(R.id.root_activity_me_fl) }
    private val backIv: ImageView by lazy { findViewById(R.id.back_activity_me_iv) }
    private val titleThemeIv: ImageView by lazy { findViewById(R.id.title_activity_me_iv) }
    private val avatarIv: ImageView by lazy { findViewById(R.id.avatar_activity_me_iv) }
    private val userNameTv: TextView by lazy { findViewById(R.id.user_name_activity_me_tv) }
    private val accountTypeTv: TextView by lazy { findViewById(R.id.account_type_activity_me_tv) }
    private val logoutTv: TextView by lazy { findViewById(R.id.logout_activity_me_tv) }

    // 分组标题
    private val generalTv: TextView by lazy { findViewById(R.id.general_activity_me_tv) }
    private val privacySettingsTv: TextView by lazy { findViewById(R.id.privacy_settings_activity_me_tv) }

    // 行文本
    private val accountSecurityTv: TextView by lazy { findViewById(R.id.account_security_activity_me_tv) }
    private val lockTv: TextView by lazy { findViewById(R.id.lock_activity_me_tv) }
    private val themeTv: TextView by lazy { findViewById(R.id.theme_activity_me_tv) }
    private val fontTv: TextView by lazy { findViewById(R.id.font_activity_me_tv) }
    private val privacyTv: TextView by lazy { findViewById(R.id.privacy_activity_me_tv) }
    private val settingsTv: TextView by lazy { findViewById(R.id.settings_activity_me_tv) }
    private val personalInfoTv: TextView by lazy { findViewById(R.id.personal_info_activity_me_tv) }
    private val thirdPartyInfoTv: TextView by lazy { findViewById(R.id.third_party_info_activity_me_tv) }
    private val aboutTv: TextView by lazy { findViewById(R.id.about_activity_me_tv) }
    private val feedbackTv: TextView by lazy { findViewById(R.id.feedback_activity_me_tv) }
    private val reportTv: TextView by lazy { findViewById(R.id.report_activity_me_tv) }

    // 箭头
    private val accountSecurityIv: ImageView by lazy { findViewById(R.id.account_security_activity_me_iv) }
    private val lockIv: ImageView by lazy { findViewById(R.id.lock_activity_me_iv) }
    private val themeIv: ImageView by lazy { findViewById(R.id.theme_activity_me_iv) }
    private val fontIv: ImageView by lazy { findViewById(R.id.font_activity_me_iv) }
    private val privacyIv: ImageView by lazy { findViewById(R.id.privacy_activity_me_iv) }
    private val settingsIv: ImageView by lazy { findViewById(R.id.settings_activity_me_iv) }
    private val personalInfoIv: ImageView by lazy { findViewById(R.id.personal_info_activity_me_iv) }
    private val thirdPartyInfoIv: ImageView by lazy { findViewById(R.id.third_party_info_activity_me_iv) }
    private val aboutIv: ImageView by lazy { findViewById(R.id.about_activity_me_iv) }
    private val feedbackIv: ImageView by lazy { findViewById(R.id.feedback_activity_me_iv) }
    private val reportIv: ImageView by lazy { findViewById(R.id.report_activity_me_iv) }

    // 分割线
    private val line1View: View by lazy { findViewById(R.id.line1_activity_me_view) }
    private val line2View: View by lazy { findViewById(R.id.line2_activity_me_view) }
    private val line3View: View by lazy { findViewById(R.id.line3_activity_me_view) }

    /**
     * This is the same view id as the passcode row whose click is handled in onClick;
     * updateLoginState makes it visible on every call.
     */
    private val passwordLockLayout: View by lazy { findViewById(R.id.lock_activity_me_ll) }
    /**
     * Tinted with FillingColor.ten, unlike the other row arrows, which use eleven.
     */
    private val accountInfoIv: ImageView by lazy { findViewById(R.id.account_info_activity_me_iv) }

    /**
     * Refreshes the header only for the two actions registered in registerLoginReceiver; any other
     * action, or a null intent, is ignored.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent?.action
            if (action == "cn.norvavio.note.noteservice.broadcast.LOGOUT" ||
                action == "cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS"
            ) {
                updateLoginState()
            }
        }
    }

    /**
     * 更新登录状态相关的UI
     */
    private fun updateLoginState() {
        // Runs from onResume, from each login or logout broadcast, after a theme change and after
        // request code 1 returns, so it must give the same result every time it is called.
        if (noteServiceClient?.isSignIn() == true) {
            // 已登录状态
            logoutTv.setText(R.string.setting_logout)
            // If signed in with no nickname, the login prompt string is shown. If signed out, a
            // nickname still held by onlineUser is shown before the fallback prompt.
            userNameTv.text = noteServiceClient?.onlineUser?.nickname
                ?: getString(R.string.me_login_prompt)
            accountTypeTv.text = AccountTypeFormatter.formatAccountType(this)
            Glide.with(this)
                .load(noteServiceClient?.onlineUser?.avatarUrl)
                .d()
                .U(R.drawable.ic_default_avatar)
                .i(R.drawable.ic_default_avatar)
                .into(avatarIv)
            // Visibility is set only in the signed-in branch; the signed-out branch changes the
            // text but leaves the visibility as it was.
            accountTypeTv.visibility = View.VISIBLE
        } else {
            // 未登录状态
            logoutTv.setText(R.string.login)
            userNameTv.text = noteServiceClient?.onlineUser?.nickname
                ?: getString(R.string.account_info_prompt)
            accountTypeTv.text = getString(R.string.account_info_prompt2)
            Glide.with(this).load(R.drawable.ic_default_avatar).into(avatarIv)
        }

        // Text colors are reapplied on every call, so repainting after a theme change also needs
        // this method, not just applyTheme.
        logoutTv.setTextColor(
            ITheme.getTxtColor(R.color.kd_color_text_primary, ITheme.TxtColor.one)
        )
        userNameTv.setTextColor(
            ITheme.getTxtColor(R.color.kd_color_text_primary, ITheme.TxtColor.one)
        )
        accountTypeTv.setTextColor(
            ITheme.getTxtColor(R.color.kd_color_text_tertiary, ITheme.TxtColor.two)
        )
        passwordLockLayout.visibility = View.VISIBLE
    }

    /**
     * 注册登录相关广播接收器
     */
    private fun registerLoginReceiver() {
        // These action strings must match the ones checked in onReceive, or a broadcast will be
        // delivered but ignored.
        val intentFilter = IntentFilter().apply {
            addAction("cn.norvavio.note.noteservice.broadcast.LOGOUT")
            addAction("cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS")
        }
        ActivityStarter.registerReceiver(this, broadcastReceiver, intentFilter)
    }

    /**
     * 取消注册登录相关广播接收器
     */
    private fun unregisterLoginReceiver() {
        // Paired with registerLoginReceiver in onPause and onResume, so the receiver is registered
        // only while the screen is in the foreground.
        ActivityStarter.unregisterReceiver(this, broadcastReceiver)
    }

    @SuppressLint("RestrictedApi")
    private fun applyTheme() {
        // Fetches each themed color or drawable once, then sets it on every view that uses it.
        // onCreate, onThemeChanged and request code 1 call this method.
        val bgColor = ITheme.getFillingColor(
            R.color.kd_color_background_bottom,
            ITheme.FillingColor.two
        )
        rootView.setBackgroundColor(bgColor)
        // The logout frame takes the same background color as the root, so it blends into the
        // page.
        findViewById<FrameLayout>(R.id.logout_activity_me_fl).setBackgroundColor(bgColor)

        // 标题主题
        if (!ITheme.isNightMode()) {
            // The decorative title image appears only in day mode. In night mode it is set to
            // transparent, which keeps the view's height for the layout.
            titleThemeIv.setImageDrawable(ITheme.getThemeDrawable(ITheme.ThemeDrawable.my))
        } else {
            titleThemeIv.setImageResource(android.R.color.transparent)
        }

        // 返回按钮
        backIv.setImageDrawable(
            ITheme.getFillingDrawable(
                R.drawable.ic_left_arrow,
                ITheme.FillingColor.ten
            )
        )

        // 行左侧文本颜色
        val leftTextColor = ITheme.getTxtColor(
            R.color.kd_color_text_primary,
            ITheme.TxtColor.one
        )

        // 获取箭头图标
        val arrowDrawable = ITheme.getFillingDrawable(
            R.drawable.ic_right_arrow_22,
            ITheme.FillingColor.eleven
        )

        // 行文本
        accountSecurityTv.setTextColor(leftTextColor)
        accountSecurityIv.setImageDrawable(arrowDrawable)
        lockTv.setTextColor(leftTextColor)
        lockIv.setImageDrawable(arrowDrawable)
        themeTv.setTextColor(leftTextColor)
        themeIv.setImageDrawable(arrowDrawable)
        fontTv.setTextColor(leftTextColor)
        fontIv.setImageDrawable(arrowDrawable)
        privacyTv.setTextColor(leftTextColor)
        privacyIv.setImageDrawable(arrowDrawable)
        personalInfoTv.setTextColor(leftTextColor)
        personalInfoIv.setImageDrawable(arrowDrawable)
        settingsTv.setTextColor(leftTextColor)
        settingsIv.setImageDrawable(arrowDrawable)
        thirdPartyInfoTv.setTextColor(leftTextColor)
        thirdPartyInfoIv.setImageDrawable(arrowDrawable)
        aboutTv.setTextColor(leftTextColor)
        aboutIv.setImageDrawable(arrowDrawable)
        feedbackTv.setTextColor(leftTextColor)
        feedbackIv.setImageDrawable(arrowDrawable)
        reportTv.setTextColor(leftTextColor)
        reportIv.setImageDrawable(arrowDrawable)

        // 账户信息箭头
        accountInfoIv.setImageDrawable(
            ITheme.getFillingDrawable(
                R.drawable.ic_right_arrow_22,
                ITheme.FillingColor.ten
            )
        )

        // 分组标题颜色
        val groupTitleColor = ITheme.getTxtColor(
            R.color.kd_color_text_tertiary,
            ITheme.TxtColor.three
        )
        // Both group headers share the tertiary text color at level three.
        generalTv.setTextColor(groupTitleColor)
        privacySettingsTv.setTextColor(groupTitleColor)

        // 分割线颜色
        val lineColor = ITheme.getFillingColor(
            R.color.kd_color_line_regular,
            ITheme.FillingColor.thirteen
        )
        // All three dividers get the same line color.
        line1View.setBackgroundColor(lineColor)
        line2View.setBackgroundColor(lineColor)
        line3View.setBackgroundColor(lineColor)

        // 退出登录按钮
        val gradientDrawable = findViewById<FrameLayout>(R.id.bg_logout_activity_me_fl)
            .background as GradientDrawable
        // This cast requires the layout to give bg_logout_activity_me_fl a GradientDrawable
        // background, or applyTheme throws ClassCastException.
        gradientDrawable.setColor(
            ITheme.getFillingColor(R.color.kd_color_fill_light, ITheme.FillingColor.six)
        )
        // The stroke is width 0 and has the same color as the fill, so no visible border is drawn.
        gradientDrawable.setStroke(
            0,
            ITheme.getFillingColor(R.color.kd_color_fill_light, ITheme.FillingColor.six)
        )
    }

    /**
     * Reached only when signed in. Without a connection it shows a toast, reports
     * "public_network_error" and stops before any dialog.
     */
    private fun onLogoutClick() {
        // 判断网络状态
        if (!NetworkUtil.isConnected(this)) {
            ToastUtil.show(R.string.public_network_invalid)
            EventReporter.reportEvent("public_network_error")
            return
        }

        // 判断是否联网
        if (KNetwork.isNetworkAvailable(this)) {
            // The dialog is opened only when KNetwork also reports the network as available.
            val dialog = AccountDialog(this, true)
            dialog.show()
        }
    }

    /**
     * Must run only once, because it adds the status bar height to the current margins and height.
     * A second call would add it again. Views whose params are not FrameLayout.LayoutParams are
     * skipped without error.
     */
    private fun init() {
        val statusHeight = DisplayUtil.getStatusBarHeight(this)

        // 设置返回按钮顶部边距
        (backIv.layoutParams as? FrameLayout.LayoutParams)?.apply {
            // For example, a 24 px status bar and a 16 px margin from the layout give a top margin
            // of 40 px.
            topMargin += statusHeight
            backIv.layoutParams = this
        }

        // 设置内容区域顶部边距
        val contentView = findViewById<ScrollView>(R.id.content_activity_me_sv)
        (contentView.layoutParams as? FrameLayout.LayoutParams)?.apply {
            topMargin += statusHeight
            contentView.layoutParams = this
        }

        // 设置标题高度
        (titleThemeIv.layoutParams as? FrameLayout.LayoutParams)?.apply {
            // The title image grows by the status bar height so it reaches behind the status bar,
            // while the back button and content are pushed below it.
            height += statusHeight
            titleThemeIv.layoutParams = this
        }

        // 设置点击监听
        backIv.setOnClickListener(this)
        // The same text view acts as login or logout; onClick picks the action from the current
        // sign-in state.
        logoutTv.setOnClickListener(this)
        avatarIv.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.account_security_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lock_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.theme_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.font_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.privacy_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.settings_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.personal_info_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.third_party_info_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.about_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.feedback_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.report_activity_me_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.account_info_activity_me_ll).setOnClickListener(this)
    }

    /**
     * Both calls are needed because updateLoginState also sets themed text colors.
     */
    override fun onThemeChanged() {
        applyTheme()
        updateLoginState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When request code 112 returns and the user is now signed in, the account security page
        // opens.
        if (requestCode == 112) {
            if (noteServiceClient?.isSignIn() == true) {
                startActivity(Intent(this, AcountSafeWebViewActivity::class.java))
            }
        }
        // Request code 1 is the same value passed to LoginActivity.start. The screen is repainted,
        // and it closes when the result is RESULT_OK.
        if (requestCode == 1) {
            applyTheme()
            updateLoginState()
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
    }

    /**
     * A null view or an unknown id matches no branch and does nothing. Each branch returns right
     * after its action.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_activity_me_iv -> {
                finish()
                return
            }
            R.id.account_security_activity_me_ll -> {
                EventReporter.onClickEvent("safe")
                // When signed out, doLogin is called and the security page is not opened.
                val isSignIn = noteServiceClient?.isSignIn() == true
                if (!isSignIn) {
                    noteServiceClient?.doLogin(this)
                    return
                }
                startActivity(Intent(this, AcountSafeWebViewActivity::class.java))
                return
            }
            R.id.lock_activity_me_ll -> {
                EventReporter.onClickEvent("password")
                // Debounce of 500 ms. For example, with taps at 1000 and 1300, the second tap is
                // dropped (300 < 500) and lastClickTime stays 1000. A tap at 1600 is accepted
                // (600). Because of abs, a clock that jumps backwards within 500 ms is also
                // ignored.
                if (abs(System.currentTimeMillis() - lastClickTime) < 500) {
                    return
                } else {
                    lastClickTime = System.currentTimeMillis()
                    // With no passcode enabled this opens setup; otherwise it opens the turn-off
                    // screen.
                    if (!PasscodeManager.isPasscodeEnabled()) {
                        PasscodeNavigator.showPasscodeSetup(this, false)
                    } else {
                        startActivity(
                            Intent().setClassName(
                                this,
                                PasscodeTurnOffActivity::class.java.name
                            )
                        )
                    }
                }
                return
            }
            R.id.theme_activity_me_ll -> {
                EventReporter.onClickEvent("theme")
                startActivity(Intent(this, ThemeActivity::class.java))
                EventReporter.reportEvent("note_theme")
                return
            }
            R.id.font_activity_me_ll -> {
                EventReporter.onClickEvent("font")
                startActivity(Intent(this, FontSettingActivity::class.java))
                return
            }
            R.id.privacy_activity_me_ll -> {
                EventReporter.onClickEvent("license_agreement")
                PrivacyPolicyActivity.start(this)
                return
            }
            R.id.settings_activity_me_ll -> {
                EventReporter.onClickEvent("permissions")
                startActivity(Intent(this, PermissionSettingActivity::class.java))
                return
            }
            R.id.personal_info_activity_me_ll -> {
                EventReporter.onClickEvent("personal_data")
                WebAppActivity.start(
                    this,
                    getString(R.string.wpsnote_infolist),
                    null,
                    true
                )
                return
            }
            R.id.third_party_info_activity_me_ll -> {
                EventReporter.onClickEvent("share_information")
                WebAppActivity.start(
                    this,
                    getString(R.string.wpsnote_sdklist),
                    null,
                    true
                )
                return
            }
            R.id.about_activity_me_ll -> {
                EventReporter.onClickEvent("about")
                startActivity(Intent(this, AboutActivity::class.java))
                return
            }
            R.id.feedback_activity_me_ll -> {
                EventReporter.onClickEvent("feedback")
                FeedbackHelper.openFeedback(this)
                return
            }
            R.id.report_activity_me_ll -> {
                EventReporter.onClickEvent("tip-off")
                startActivity(Intent(this, ReportBadContentActivity::class.java))
                return
            }
            R.id.logout_activity_me_tv -> {
                // The button text set by updateLoginState matches this check: signed out leads to
                // login, signed in to the logout flow.
                val isSignIn = noteServiceClient?.isSignIn() == true
                if (!isSignIn) {
                    LoginActivity.start(this, 1)
                } else {
                    onLogoutClick()
                }
                return
            }
            R.id.account_info_activity_me_ll -> {
                // 点击我的账户信息，判断是否登录
                val isSignIn = noteServiceClient?.isSignIn() == true
                // When signed in without network, a toast is shown and no dialog opens.
                if (isSignIn) {
                    if (KNetwork.isNetworkAvailable(this)) {
                        AccountDialog(this).show()
                    } else {
                        ToastUtil.show(R.string.public_network_invalid)
                    }
                } else {
                    LoginActivity.start(this, 1)
                }
                return
            }
            R.id.avatar_activity_me_iv -> {
                val isSignIn = noteServiceClient?.isSignIn() == true
                if (isSignIn) {
                    // A signed-in user with an empty userId goes to AccountInfoSettingActivity
                    // instead of the account dialog.
                    if (StringUtil.isEmpty(noteServiceClient?.onlineUser?.userId)) {
                        AccountInfoSettingActivity.start(this)
                    } else {
                        if (KNetwork.isNetworkAvailable(this)) {
                            val dialog = AccountDialog(this)
                            dialog.show()
                        } else {
                            ToastUtil.show(R.string.public_network_invalid)
                        }
                    }
                } else {
                    LoginActivity.start(this, 1)
                }
                return
            }
        }
    }

    /**
     * The client must be set before init and applyTheme. The header is filled later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me)
        noteServiceClient = NoteServiceClient.getInstance()
        init()
        applyTheme()
    }

    /**
     * After this, broadcasts are no longer received; onResume calls updateLoginState to catch up
     * on anything missed.
     */
    override fun onPause() {
        super.onPause()
        unregisterLoginReceiver()
    }

    override fun onResume() {
        super.onResume()
        // Registering before the refresh means a login change that happens during the refresh
        // still triggers another update.
        registerLoginReceiver()
        updateLoginState()
    }
}

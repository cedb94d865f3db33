/*
 * Shows a full-screen notice for the service-terminated state and closes at once when no notice
 * text exists. onCreate sets up back handling, theming and a hidden tap trigger on the icon. It
 * then passes the title, body and buttons to AnnouncementButtonBinder, with listeners that log
 * clicks and open cloud export. lastBackPressTime and tapTimes hold the timing state for the back
 * and tap gestures.
 */
package cn.norvavio.note.main.helper

import android.os.Bundle
import android.os.SystemClock
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import cn.norvavio.note.R
import cn.norvavio.note.base.BaseActivity
import cn.norvavio.note.base.ITheme
import cn.norvavio.note.base.util.ToastUtil
import cn.norvavio.note.home.MigrationBannerObserver
import cn.norvavio.note.me.EasterEggDialog

/**
 * 全屏公告页面，展示服务终止（SERVICE_TERMINATED）状态下的公告内容。
 */
class AnnouncementFullscreenActivity : BaseActivity() {

    companion object

    /**
     * Wall-clock time of the previous back press; starting at zero makes the first press show the
     * prompt.
     */
    private var lastBackPressTime = 0L

    /**
     * Uptime timestamps of the five most recent icon taps, oldest first.
     */
    private val tapTimes = LongArray(5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_fullscreen)
        // 注册返回键回调
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentTime = System.currentTimeMillis()
                // Example: presses at t and t+1500 close every activity in the task; a press at
                // t+2500 shows the prompt again and restarts the window.
                if (currentTime - lastBackPressTime < 2000) {
                    // 2秒内再次按返回键，结束应用
                    finishAffinity()
                } else {
                    // 第一次按返回键，提示用户
                    lastBackPressTime = currentTime
                    ToastUtil.showToast(R.string.announcement_press_again_exit)
                }
            }
        })
        ITheme.applyTheme(findViewById(R.id.announcement_fullscreen_root))

        findViewById<ImageView>(R.id.announcement_fullscreen_icon).setOnClickListener {
            handleRapidTaps()
        }

        val contentTv = findViewById<TextView>(R.id.announcement_fullscreen_content_tv)
        contentTv.movementMethod = ScrollingMovementMethod.getInstance()

        // A null notice ends the screen before the buttons are bound or the view is logged, though
        // the back callback and icon listener are already registered.
        val content = AnnouncementHelper.getAnnouncement(this, MigrationBannerObserver.BannerState.SERVICE_TERMINATED)
        if (content == null) {
            finish()
            return
        }

        val primaryBtn = findViewById<TextView>(R.id.announcement_fullscreen_primary_btn)
        val secondaryBtn = findViewById<TextView>(R.id.announcement_fullscreen_secondary_btn)
        val titleTv = findViewById<TextView>(R.id.announcement_fullscreen_title_tv)
        val buttonContainer = findViewById<View>(R.id.announcement_fullscreen_button_container)
        val migrateListener = View.OnClickListener {
            MigrationAnalytics.logClick("shutdown_popup_export_cloud_data")
            AnnouncementHelper.openCloudExport(this)
        }
        val dismissListener = View.OnClickListener {
            MigrationAnalytics.logClick("shutdown_popup_dismiss")
        }
        val binder = AnnouncementButtonBinder(titleTv, contentTv, primaryBtn, secondaryBtn, buttonContainer, null)
        binder.bind(content, migrateListener, dismissListener)
        MigrationAnalytics.logView("shutdown_popup")
    }

    // 1秒内连续点击5次图标时弹出对话框
    private fun handleRapidTaps() {
        // Shifts the window left, dropping the oldest tap to make room for the new one.
        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.size - 1)
        tapTimes[tapTimes.size - 1] = SystemClock.uptimeMillis()
        // Slot 0 is the fifth-latest tap. Example: taps at 0, 200, 400, 600 and 800 ms pass
        // because 0 >= 800 - 1000.
        if (tapTimes[0] >= SystemClock.uptimeMillis() - 1000) {
            EasterEggDialog(this).show()
            // Clearing the window means the dialog only opens again after five new taps.
            tapTimes.fill(0L)
        }
    }

    /**
     * Left empty, so a not-logged-in state does nothing on this screen.
     */
    override fun onUserNotLogin() {
    }
}

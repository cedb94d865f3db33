/*
 * Entry points for sending feedback. submitFeedback checks the network and the body, then
 * startSendService packs the fields into an intent for FeedbackSenderService, whose sendLog reads
 * them back under the same extra keys. uploadNow skips the service and runs an uploader in cleanup
 * mode to push zips left over from earlier attempts.
 */
package cn.norvavio.note.base.sendlog.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.StringRes;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;

import java.util.ArrayList;

public class FeedbackSubmitter {


    /**
     * 当前是WIFI环境，立即上传反馈日志
     */
    public final static void uploadNow(Context context) {
        // Runs only on Wi-Fi; otherwise the retained zip archives stay on disk until a later call.
        if (!NetworkUtil.isWifiConnected(context)) {

            return;
        }

        FeedbackUploader uploader = new FeedbackUploader(context);
        // Cleanup mode skips building a new archive. sendNow must be true, because uploadFile
        // refuses to send when it is false.
        uploader.setCleanupMode(true);
        uploader.setSendNow(true);
        uploader.start();
    }

    public final static void startSendService(Context context, ArrayList<String> filepaths,
                                              String feedbackType,
                                              String feedbackBody, String feedbackContact,
                                              boolean sendNow,
                                              int typcode) {

        Intent startIntent = new Intent(context, FeedbackSenderService.class);
        startIntent.setAction("cn.norvavio.moffice.feedbaksend");

        // These key names must match the ones read in FeedbackSenderService.sendLog; a mismatch
        // yields the defaults there, such as an empty body or type code 0.
        Bundle b = new Bundle();
        b.putSerializable("FeedbackFrom", filepaths);
        b.putString("FeedbackBody", feedbackBody);
        b.putString("FeedbackType", feedbackType);
        b.putString("FeedbackContactNum", feedbackContact);
        b.putBoolean("FeedbackNeedSendNow", sendNow);
        b.putInt("FeedbackTypeCode", typcode);
        startIntent.putExtras(b);

        context.startService(startIntent);
    }

    public static boolean submitFeedback(String feedbackType,
                                         String feedbackBody,
                                         String feedbackContact,
                                         boolean sendNow,
                                         int typcode) {
        // Returns false when there is no network, the body is empty or any exception occurs.
        // Returns true as soon as the service start is requested, not when the upload succeeds.
        try {
            if (!NetworkUtil.isConnectedToNetwork(AppBase.getInstance())) {
                ToastUtil.showToast(StringRes.public_network_invalid);
                Statistics.recordEvent("public_network_error");
                return false;
            }

            if (TextUtils.isEmpty(feedbackBody)) {
                return false;
            }

            if (TextUtils.isEmpty(feedbackContact)) {
                feedbackContact = "";
            }
            // No attachments are passed from here, so the archive holds only the generated XML.
            ArrayList<String> filepaths = new ArrayList<String>();
            startSendService(AppBase.getInstance(), filepaths, feedbackType, feedbackBody,
                    feedbackContact, sendNow, typcode);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}

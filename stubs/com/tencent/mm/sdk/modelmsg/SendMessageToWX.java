package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's share response type (com.tencent.mm.sdk).
 */
public class SendMessageToWX {

    public static class Resp extends BaseResp {
    }
}

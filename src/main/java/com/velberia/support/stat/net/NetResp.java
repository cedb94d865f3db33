/*
 * Carries a response's status code, headers and body text, which NetCore reads only on 200.
 */
package com.velberia.support.stat.net;

import java.util.List;
import java.util.Map;

public class NetResp {

    public int status;    //http 状态码
    public Map<String, List<String>> heads;
    public String content;        //响应包体
    public int contentLength;    //包体长度
    public Throwable ex;        //异常描述
}

/*
 * Request body text plus a flag asking NetCore to gzip it; setters return this so calls chain.
 */
package com.velberia.support.stat.net;

import com.velberia.support.stat.utils.Utils;

public class NetBody {

    public String content;
    public boolean isCompress;

    public void clear() {
        content = "";
        isCompress = false;
    }

    /**
     * NetCore checks this before using content or the gzip flag.
     */
    public boolean hashContent() {
        return !Utils.isEmpty(content);
    }

    public NetBody setCompress(boolean compress) {
        isCompress = compress;
        return this;
    }

    public NetBody setContent(String content) {
        this.content = content;
        return this;
    }
}

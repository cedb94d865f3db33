/*
 * Executes a prepared HttpRequest and returns its body text whatever the HTTP status. Only an
 * IOException from execute or readBody becomes a YunException; other exceptions pass through
 * unchanged.
 */
package app.account.request;

import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResult;

import cn.norvavio.yunkit.exception.YunException;

import java.io.IOException;

/**
 * Runs a prepared request and gives the reply body; a failed transport becomes a YunException.
 */
public class BaseYunApi {

    protected String executeRequest(HttpRequest request) throws YunException {
        try {
            HttpResult result = request.execute();
            return result.readBody();
        } catch (IOException e) {
            throw new YunException(e);
        }
    }
}

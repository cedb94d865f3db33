/*
 * Builds JSON handling on executeRequest. executeSpec sends BaseRequest.send's request, parses the
 * body and checks its result field. createYunData builds a typed object through the class's
 * JSONObject constructor.
 */
package app.account.request;

import app.account.request2.BaseRequest;

import cn.norvavio.yunkit.exception.YunException;
import cn.norvavio.yunkit.exception.YunJsonException;
import cn.norvavio.yunkit.exception.YunResultException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request built by BaseRequest and reads the JSON reply; a reply whose "result" is not
 * "ok" becomes a YunResultException carrying that result.
 */
public class ParamYunApi extends BaseYunApi {

    protected JSONObject executeSpec(BaseRequest request, boolean needKeyPair) throws YunException {
        String body = executeRequest(request.send());
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            // The raw body travels with the exception, so the unparsable text can be inspected.
            throw new YunJsonException(body, e);
        }
        // A missing result field defaults to ok, so only an explicit other value fails. For
        // example, {"result":"busy","msg":"m"} throws with result busy and message m.
        String result = json.optString("result", "ok");
        if (!"ok".equals(result)) {
            throw new YunResultException(result, json.optString("msg"), 0, json);
        }
        return json;
    }

    protected <T> T createYunData(Class<T> clazz, JSONObject json) throws YunJsonException {
        try {
            // clazz needs a public constructor taking one JSONObject. Any reflection or
            // constructor failure becomes a YunJsonException holding the JSON text.
            return clazz.getConstructor(JSONObject.class).newInstance(json);
        } catch (Exception e) {
            throw new YunJsonException(String.valueOf(json), new JSONException(String.valueOf(e)));
        }
    }
}

/*
 * Wraps one HttpResponse and reads its body once, caching it as a UTF-8 string so later readBody
 * calls return the same text. A gzip Content-Encoding is unpacked while reading; otherwise the raw
 * entity bytes are decoded. The status helpers read the response's status line on each call.
 */
package net.jalvovia;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public final class HttpResult {

    private String content;
    private HttpResponse response;

    /**
     * 构造一个新的 HttpResult
     * 
     * @param response
     */
    HttpResult(HttpResponse response) {
        // Package-private; HttpRequest.execute passes in the final response.
        this.response = response;
    }

    public String readBody() throws IOException {

        // Cached because an entity's content stream can generally be read only once.
        if (this.content == null) {
            // The header value must be exactly gzip, case-sensitive; any other encoding is decoded
            // as plain bytes. The charset is UTF-8 whatever the response declares.
            if (this.response.containsHeader("Content-Encoding")
                    && "gzip".equals(response.getFirstHeader("Content-Encoding").getValue())) {
                BufferedReader bf = new BufferedReader(new InputStreamReader(
                        new GZIPInputStream(getContentStream()), "utf-8"));
                this.content = "";
                try {
                    char[] temp = new char[4096];
                    int n;
                    while ((n = bf.read(temp)) != -1) {
                        // Characters are read as they arrive, so line breaks in gzip content
                        // are kept.
                        this.content += new String(temp, 0, n);
                    }
                } finally {
                    bf.close();
                }
            } else {
                ByteArrayOutputStream outTemp = new ByteArrayOutputStream();
                this.response.getEntity().writeTo(outTemp);
                this.content = new String(outTemp.toByteArray(), "utf-8");
            }
        }
        return this.content;
    }

    public InputStream getContentStream() throws IOException {
        return this.response.getEntity().getContent();
    }
    
    /**
     * Drains the entity so its connection can be reused; an IOException while doing so is ignored.
     */
    public void releaseContent() {
    	HttpEntity entity =  response.getEntity();
    	if(entity != null){
    		try {
				entity.consumeContent();
			} catch (IOException e) {
			}
    	}
    }

    /**
     * 获取状态码
     */
    public int getStatusCode2() {
        return this.response.getStatusLine().getStatusCode();
    }

    /**
     * 是否请求成功
     * 
     * @return boolean
     * 
     */
    public boolean isSuccess() {
        // True for 200 through 299.
        return getStatusCode2() >= 200 && getStatusCode2() < 300;
    }

}

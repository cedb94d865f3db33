/*
 * Sends a file as a request body in 4096-byte chunks and reports progress to an optional listener,
 * whose matches method receives bytes sent and total length. If matches returns false partway
 * through, writing stops with an IOException wrapping a YunCancelException. The file is opened on
 * each writeTo call and closed quietly at the end.
 */
package net.jalvovia;

import cn.norvavio.yunkit.exception.YunCancelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

import app.account.LongPairMatcher;
import app.util2.HttpUtils;

public class UploadEntity extends FileEntity {
    private LongPairMatcher listener;

    public UploadEntity(File file, String contentType, LongPairMatcher listener) {
        super(file, contentType);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        FileInputStream instream = new FileInputStream(super.file);
        long alreadyTransferred = 0;
        // The length comes from available() on the newly opened stream; when it is zero the start
        // and end callbacks are skipped.
        long fileLength = instream.available();
        if(listener != null){
            if(fileLength > 0){
                listener.matches(0, fileLength);
            }
        }
        try {
            byte[] buffer = new byte[4096];
            int l;
            while ((l = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, l);
                alreadyTransferred += l;
                // the listener returns false to cancel the upload
                if(listener != null && alreadyTransferred < fileLength){
                    if(!listener.matches(alreadyTransferred, fileLength)){
                        throw new IOException(new YunCancelException("upload request is cancelled."));
                    }
                }
            }
            
            outstream.flush();
            if(listener != null && fileLength > 0){
                listener.matches(fileLength, fileLength);
            }
        } finally {
            HttpUtils.closeQuietly(instream);
        }
    }
}

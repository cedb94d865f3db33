/*
 * Glide model loader that turns a ThumbRequest into load data. The load data pairs a
 * ThumbKeyFetcher, passed as the source key, with an S3ThumbFetcher that produces the stream. The
 * nested Factory builds a new loader each time Glide asks for one.
 */
package cn.norvavio.note.noteservice.down.thumb;

import androidx.annotation.NonNull;

import cn.norvavio.note.home.ThumbRequest;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import i6.LoadOptions;

import java.io.InputStream;

import t6.ThumbKeyFetcher;

public class S3ThumbModelLoader implements ModelLoader<ThumbRequest, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull ThumbRequest model, int width, int height, @NonNull LoadOptions options) {
        // Width, height and options are not used, so the key and fetcher depend only on the
        // request.
        return new LoadData<InputStream>(new ThumbKeyFetcher(model), new S3ThumbFetcher(model));
    }

    @Override
    public boolean handles(@NonNull ThumbRequest thumbRequest) {
        // Claims every ThumbRequest without inspecting it.
        return true;
    }

    /**
     * 工厂类
     */
    public static class Factory implements ModelLoaderFactory<ThumbRequest, InputStream> {
        @Override
        public ModelLoader<ThumbRequest, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new S3ThumbModelLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}

/*
 * Configures Glide's disk cache as a size-capped LRU cache in a directory taken from CacheDirs for
 * the app instance, and registers no extra components.
 */
package cn.norvavio.note;

import android.content.Context;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.common.CacheDirs;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

public class GlideCache implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // The cap is 10 * 1024 * 1024 * 2 = 20,971,520 bytes (20 MiB). The directory is
                // resolved inside build(), so it is only looked up when Glide asks the factory for
                // its cache.
                return DiskLruCacheWrapper.get(CacheDirs.getPicassoCacheDir(AppBase.getInstance()),
                        10 * 1024 * 1024 * 2);
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}

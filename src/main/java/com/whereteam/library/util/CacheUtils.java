package com.whereteam.library.util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class CacheUtils {
    /**
     * Drops url from ImageLoader's memory cache (every size) and, when diskToo, from its disk cache.
     */
    public static void invalidate(String url, boolean diskToo) {
        ImageLoader loader = ImageLoader.getInstance();
        MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
        if (diskToo) DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
    }
}

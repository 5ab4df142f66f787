package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * Item setters of the audio cache, implemented by AudioCacheService and reached by bound clients
 * through its LocalBinder.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onItemStatusChanged(String fromUrl, CacheItem.CacheItemStatus status);
    }

    void setItemSize(String fromUri, int size);

    void setItemStatusWithSize(String fromUri, int size, CacheItem.CacheItemStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setItemFlag(String fromUri, boolean stored);
}

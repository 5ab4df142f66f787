package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * One cached URI. stored tells that its file has been downloaded to path.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheItemStatus status = CacheItemStatus.READY;
    public int size;
    public boolean stored;
    public String path = "";
    public String tempPath = "";

    /**
     * A new item each call, so changing it never touches a shared instance.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

package com.evneria.AlfarizkiDev;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether it is downloaded, its status and
 * its download progress.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    /**
     * A new item has no file name, is not downloaded, is READY and has 0 progress.
     */
    ItemStatus status = ItemStatus.READY;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

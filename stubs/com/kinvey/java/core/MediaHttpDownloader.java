package com.kinvey.java.core;

/**
 * Stand-in for the Kinvey client library: the download progress handed to progressChanged. The
 * in-process file store reports one finished step.
 */
public class MediaHttpDownloader {

    private final long bytes;

    public MediaHttpDownloader(long bytes) {
        this.bytes = bytes;
    }

    public long getNumBytesDownloaded() {
        return bytes;
    }

    public double getProgress() {
        return 1.0;
    }
}

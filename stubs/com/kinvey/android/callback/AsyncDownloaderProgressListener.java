package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.MediaHttpDownloader;

import java.io.IOException;

/**
 * Stand-in for the Kinvey client library: the answer to a file download.
 */
public interface AsyncDownloaderProgressListener<T> extends KinveyClientCallback<T> {

    void progressChanged(MediaHttpDownloader downloader) throws IOException;

    boolean isCancelled();

    void onCancelled();
}

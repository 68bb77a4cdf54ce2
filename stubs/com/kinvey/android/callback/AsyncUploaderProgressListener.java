package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.MediaHttpUploader;

import java.io.IOException;

/**
 * Stand-in for the Kinvey client library: the answer to a file upload.
 */
public interface AsyncUploaderProgressListener<T> extends KinveyClientCallback<T> {

    void progressChanged(MediaHttpUploader uploader) throws IOException;

    boolean isCancelled();

    void onCancelled();
}

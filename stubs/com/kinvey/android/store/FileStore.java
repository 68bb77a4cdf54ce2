package com.kinvey.android.store;

import com.kinvey.android.Backend;
import com.kinvey.android.callback.AsyncDownloaderProgressListener;
import com.kinvey.android.callback.AsyncUploaderProgressListener;
import com.kinvey.java.core.MediaHttpDownloader;
import com.kinvey.java.model.FileMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Kinvey client library: the file store of the in-process backend. The backend
 * also serves each file at http://127.0.0.1:port/files/{id}.
 */
public class FileStore {

    public void upload(InputStream in, FileMetaData meta, AsyncUploaderProgressListener<FileMetaData> listener) throws IOException {
        byte[] bytes = in.readAllBytes();
        // Upload never calls progressChanged or checks isCancelled, unlike the library, which
        // reports progress while transferring.
        Backend.async(listener, () -> Backend.saveFile(meta, bytes));
    }

    /** The bytes are written to out before the listener hears of them. */
    public void download(FileMetaData meta, OutputStream out, AsyncDownloaderProgressListener<FileMetaData> listener) {
        Backend.async(listener, () -> {
            byte[] bytes = Backend.file(meta.getId());
            out.write(bytes);
            listener.progressChanged(new MediaHttpDownloader(bytes.length));
            return meta;
        });
    }
}

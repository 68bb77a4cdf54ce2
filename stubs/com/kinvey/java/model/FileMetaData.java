package com.kinvey.java.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Stand-in for the Kinvey client library: the record of a stored file. The in-process backend sets
 * the id on upload and reads it on download.
 */
public class FileMetaData extends GenericJson {
    @Key("_id")
    private String id;
    @Key("_acl")
    private KinveyMetaData.AccessControlList acl;
    @Key("_public")
    private boolean isPublic;
    @Key
    private String mimeType;
    @Key
    private long size;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAcl(KinveyMetaData.AccessControlList acl) {
        this.acl = acl;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setMimetype(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(long size) {
        this.size = size;
    }
}

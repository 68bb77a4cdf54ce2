package com.kinvey.java.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Stand-in for the Kinvey client library: the access rules sent with a file.
 */
public class KinveyMetaData {

    public static class AccessControlList extends GenericJson {
        @Key("gr")
        private boolean globallyReadable;

        public void setGloballyReadable(boolean globallyReadable) {
            this.globallyReadable = globallyReadable;
        }
    }
}

/*
 * Gson target for a push message: sender name plus event.
 */
package com.dravelor.utils.gcm;

public class PushPayload {
    protected String username;
    protected MessageFormatter event;
}

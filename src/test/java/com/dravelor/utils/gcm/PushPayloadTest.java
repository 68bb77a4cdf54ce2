/*
 * Parses a push JSON into PushPayload with Gson. Checks that the event's match id is read and that
 * buildMessage turns the match_new type plus the username into the German notification text.
 */
package com.dravelor.utils.gcm;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class PushPayloadTest {

    @Test
    public void pushJsonGivesTheTextOfItsType() {
        PushPayload payload = new Gson().fromJson(
                "{\"username\":\"bea\",\"event\":{\"type\":\"match_new\",\"matchId\":\"m1\"}}", PushPayload.class);

        assertEquals("m1", payload.event.matchId);
        assertEquals("Du hast einen neuen Match mit bea", payload.event.buildMessage(payload.username));
    }
}

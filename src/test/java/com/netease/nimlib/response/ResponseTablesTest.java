/*
 * Checks what the link-side response table does with three packets given by service and command
 * id: the login reply, the sync-done push and a pair with no entry. For each packet it checks the
 * response object created, whether a handler is registered and what canHandle reports.
 */
package com.netease.nimlib.response;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.push.link.response.FlagResponse;
import com.netease.nimlib.push.link.response.SimpleResponse;
import com.netease.nimlib.push.packet.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseTablesTest {

    /**
     * Uses serial 1 and an empty body, since only the two ids are looked up.
     */
    private static Packet packet(int service, int command) {
        return new Packet((byte) service, (byte) command, (short) 1, null);
    }

    @Test
    public void linkTableKeepsItsPacketsAndPassesTheRestToTheUi() {
        ResponseFactoryLocal local = (ResponseFactoryLocal) ResponseFactory.getInstance(true);
        Packet login = packet(2, 2);
        // The login reply gets a FlagResponse and a handler here, yet canHandle is false for it.
        assertTrue(local.newResponse(login) instanceof FlagResponse);
        assertNotNull(local.getHandler(login));
        assertFalse(local.canHandle(login));

        // the sync pushes are handled on both sides
        Packet syncDone = packet(4, 2);
        assertTrue(local.newResponse(syncDone) instanceof SimpleResponse);
        assertTrue(local.canHandle(syncDone));

        // For a pair with no entry in the table no response object is made, and canHandle still
        // reports true.
        Packet call = packet(9, 1);
        assertFalse(local.isRegistered(call));
        assertNull(local.newResponse(call));
        assertTrue(local.canHandle(call));
    }
}

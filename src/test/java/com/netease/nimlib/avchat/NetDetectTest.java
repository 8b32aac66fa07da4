/*
 * Tests network detection against a loopback IM server and the media servers. Before each test
 * alice logs in with two TURN addresses configured, and each test then waits for the detection
 * results the server records from 9/10 uploads. Login alone starts one probe per TURN address, so
 * each count adds to those two: the app's own detection makes three, and so does a detection the
 * server pushes.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.avchat.CallTesting.MediaServers;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.avchat.AVChatNetDetector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ImServer;

/**
 * Network detection: asked by the app, of the TURN servers after login, and ordered by the server;
 * each result is uploaded (9/10).
 */
@RunWith(RobolectricTestRunner.class)
public class NetDetectTest {

    private ImServer server;
    private MediaServers media;

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        media = new MediaServers();
        SDKOptions options = SdkTesting.options(server.getPort());
        // The TURN address has the form host:port. The second entry reuses its port under
        // localhost, giving two distinct addresses for the same server.
        String port = media.rtc.turnAddress().split(":")[1];
        options.serverConfig.turnServers = new String[]{media.rtc.turnAddress(), "localhost:" + port};
        NIMClient.init(RuntimeEnvironment.getApplication(), null, options);
        MessageTesting.login();
    }

    @After
    public void stop() {
        server.close();
        media.close();
    }

    @Test
    public void theAppsDetectionReachesItsCallbackAndIsUploaded() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        AVChatNetDetector.setCustomNetDetectServer(media.rtc.detectUrl());
        // The callback records the uuid, code and loss; the id returned by startNetDetect is the
        // uuid the callback later reports.
        String id = AVChatNetDetector.startNetDetect((uuid, code, loss, max, min, avg, mdev, detail) ->
                results.add(uuid + " " + code + " " + loss));
        SdkTesting.await("the detection", () -> !results.isEmpty());
        assertEquals(id + " 200 0", results.get(0));
        // Three uploads in all: the two TURN probes that login started, plus this detection.
        SdkTesting.await("the upload", () -> server.calls().detectResults().size() == 3);
    }

    @Test
    public void theTurnServersAreProbedAfterLogin() throws Exception {
        // One upload for each of the two configured TURN addresses.
        SdkTesting.await("their uploads", () -> server.calls().detectResults().size() == 2);
        JSONArray kept = new JSONArray(LbsTurnDetector.getInstance().getResultsJson());
        assertEquals(2, kept.length());
        // Parsing fails the test unless the first upload is a JSON object.
        new JSONObject(server.calls().detectResults().get(0));
    }

    @Test
    public void aDetectionOrderedByTheServerIsRunAndUploaded() throws Exception {
        SdkTesting.await("the probes after login", () -> server.calls().detectResults().size() == 2);
        Packer order = new Packer();
        // The order's fields are a JSON array holding the TURN address, an empty array, "[0]" and
        // the int 1, pushed to alice as 10/12.
        order.put(new JSONArray().put(media.rtc.turnAddress()).toString());
        order.put("[]");
        order.put("[0]");
        order.put(1);
        server.push("alice", new Packet((byte) 10, (byte) 12, (short) 0, order));
        // The two probes from login plus the ordered detection.
        SdkTesting.await("the ordered detection's upload", () -> server.calls().detectResults().size() == 3);
    }
}

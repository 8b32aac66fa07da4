/*
 * Tests synchronous uploads through NosFacade against a local upload server. Setup points the
 * facade's token, server-lookup and default upload links at that server, and writes 300 KB of
 * seeded random bytes to a cache file. Each test uploads that file, with or without a token, while
 * a Result callback collects progress, the object name and any failure code. The cases cover a
 * chunked upload with token fetch and lookup, resuming a broken-off upload from a saved context,
 * and a refused token.
 */
package com.netease.yunxin.nos.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.yunxin.nos.core.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class NosFacadeTest {
    /** Records what the upload reports. */
    static class Result implements UploadCallback {
        /**
         * Cumulative bytes sent, one entry per reported chunk.
         */
        final List<Long> progress = new ArrayList<>();
        String objectName;
        int failureCode;

        @Override
        public void onCanceled(Object tag) {
        }

        @Override
        public void onFailure(Object tag, int code, String message) {
            failureCode = code;
        }

        @Override
        public void onProgress(Object tag, long current, long total) {
            progress.add(current);
        }

        @Override
        public void onSuccess(Object tag, String objectName) {
            this.objectName = objectName;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private UploadServer server;

    private File file;

    private byte[] content;

    @Before
    public void setUp() throws Exception {
        server = new UploadServer();
        NosFacade.setupOnce(new NosComponent.Builder(context, "key1").tokenURL(server.tokenUrl())
                .lbsLink(server.lbsUrl()).uploadDefaultLink(server.url() + "/unlisted").build(), true);
        content = new byte[300 * 1024];
        // Seed 1 makes the content identical on every run.
        new Random(1).nextBytes(content);
        file = new File(context.getCacheDir(), "record.bin");
        Files.write(file.toPath(), content);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Result upload(NosToken token) {
        Result result = new Result();
        // The tests read the Result right after this returns, so all callbacks must have run by
        // then.
        NosFacade.uploadSync("test", "1.0", file.getAbsolutePath(), "tag", token, result);
        return result;
    }

    @Test
    public void uploadsInChunksWithTokenAndServerLookup() {
        // A null token makes the facade fetch one itself, which is why the first request is the
        // token POST.
        Result result = upload(null);
        assertEquals("object-1.zip", result.objectName);
        // Progress is cumulative: two full 131072-byte chunks plus a 45056-byte tail sum to
        // 307200, the 300 × 1024 bytes.
        assertArrayEquals(content, server.uploaded("object-1.zip"));
        // 128 KB chunks
        assertEquals(List.of(131072L, 262144L, 307200L), result.progress);
        List<String> requests = server.requests();
        assertEquals("POST /token", requests.get(0));
        // The server lookup comes second and names the bucket files.
        assertTrue(requests.get(1), requests.get(1).startsWith("GET /lbs?") && requests.get(1).contains("bucketname=files"));
    }

    @Test
    public void brokenOffUploadResumesFromSavedContext() {
        // The server fails the upload after one chunk. The code 500 reaches onFailure, and a
        // context is left in preferences under fc/ plus the file's path.
        server.breakAfterChunks(1);
        Result first = upload(null);
        assertEquals(500, first.failureCode);
        assertNotNull(CacheStore.getPreferences().getString("fc/" + file.getAbsolutePath(), null));

        Result second = upload(null);
        // resumed with the first token and session, from the first chunk's end
        assertEquals("object-1.zip", second.objectName);
        // Progress starts at 262144 because the first chunk is not sent again. The saved key is
        // removed once the upload completes.
        assertEquals(List.of(262144L, 307200L), second.progress);
        assertArrayEquals(content, server.uploaded("object-1.zip"));
        assertNull(CacheStore.getPreferences().getString("fc/" + file.getAbsolutePath(), null));
    }

    @Test
    public void refusedTokenEndsInFailure() {
        // A hand-made token that the server refuses. The upload ends in onFailure with 403, no
        // object name is reported, and nothing is stored under its object name.
        NosToken forged = new NosToken();
        forged.setBucket("files");
        forged.setObjectName("object-9.zip");
        forged.setToken("forged");
        Result result = upload(forged);
        assertEquals(403, result.failureCode);
        assertNull(result.objectName);
        assertNull(server.uploaded("object-9.zip"));
    }
}

/*
 * Uploads a 150000-byte photo to the stub backend in chunks and sends it as a message, first to
 * one recipient and then to two. It then signs in as the first recipient to list the inbox, fetch
 * the single message, compare its media bytes with the upload, and delete it. send() links the two
 * stages: it waits for the chunk callback's upload token, then posts the message metadata that
 * carries that token.
 */
package com.dravano.mediauploadcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dravano.api.request.DeleteMessageRequest;
import com.dravano.api.request.MessageParams;
import com.dravano.api.request.MessageRequest;
import com.dravano.api.request.MessageType;
import com.dravano.api.request.MessagesRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.api.request.StubBackend.Result;
import com.dravano.api.request.UploadMessageMetadataRequest;
import com.dravano.application.GlobalContext;
import com.dravano.net.NetUtil;
import com.dravano.net.response.AuthResponse;
import com.dravano.net.response.SearchResponse;
import com.dravano.net.response.StateResponse;
import com.dravano.net.response.StatusResponse;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message2;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class ChunkUploadControllerTest {

    @BeforeClass
    public static void backend() {
        // Starts the shared stub server before any upload.
        StubBackend.SERVER.baseUrl();
    }

    /**
     * Uploads the file in 64 KiB chunks and sends it; the message id comes back.
     */
    static String send(File file, List<Media> recipients) throws Exception {
        // Carries the callback's result across to the test thread.
        final LinkedBlockingQueue<String> tokens = new LinkedBlockingQueue<>();
        // With a chunk size of 65536, the 150000 bytes go up as 65536 + 65536 + 18928.
        new ChunkUploadController(new ChunkParams(MessageType.PHOTO, file.getPath(), 65536, recipients),
                new ChunkCallback() {
                    @Override
                    public void onChunkResult(boolean success, String uploadToken, boolean pending) {
                        // A failure puts "failed" in the queue, so poll returns at once instead of
                        // waiting out its timeout.
                        tokens.add(success ? uploadToken : "failed");
                    }
                });
        // A null here means no callback arrived within 20 seconds.
        String token = tokens.poll(20, TimeUnit.SECONDS);
        assertNotNull(token);
        Result<AuthResponse> sent = new Result<>();
        new UploadMessageMetadataRequest(sent, new MessageParams(MessageType.PHOTO, "hello",
                "2024-05-01 10:00:00", recipients, 0, token, false, ""));
        AuthResponse answer = sent.get();
        // If sending fails, the assertion message is the server's error text.
        assertTrue(answer.error, answer.success);
        // The id of the sent message comes back in the answer's token field.
        return answer.token;
    }

    @Test
    public void chunkedUploadIsSentToOneAndToSeveralAndTheRecipientFetchesAndDeletesIt() throws Exception {
        Media bob = (Media) StubBackend.user("+447700900402", "bob402");
        Media cid = (Media) StubBackend.user("+447700900403", "cid403");
        // Called last, so ann401 is signed in and sends both messages.
        StubBackend.user("+447700900401", "ann401");
        byte[] bytes = new byte[150000];
        // A fixed seed gives the same random bytes on every run.
        new Random(4).nextBytes(bytes);
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), bytes);

        String single = send(photo, Arrays.asList(bob));
        String bulk = send(photo, Arrays.asList(bob, cid));
        assertNotNull(bulk);

        StubBackend.login("+447700900402");
        Result<SearchResponse> inbox = new Result<>();
        new MessagesRequest(inbox);
        // bob's inbox holds both messages: the one sent to bob alone and the one sent to bob and
        // cid.
        assertEquals(2, inbox.get().names.size());
        Result<StateResponse> fetched = new Result<>();
        new MessageRequest(fetched, single, false);
        Message2 message = (Message2) fetched.get().state;
        assertEquals("hello", message.getText());
        // The media is fetched from the value getMimeType returns and must match the uploaded
        // bytes exactly.
        assertArrayEquals(bytes, NetUtil.fetchBytes(message.getMimeType()));
        Result<StatusResponse> deleted = new Result<>();
        new DeleteMessageRequest(deleted, single);
        assertTrue(deleted.get().success);
        Result<SearchResponse> rest = new Result<>();
        new MessagesRequest(rest);
        // After deletion the single message is gone from the inbox listing.
        assertFalse(rest.get().names.contains(single));
    }
}

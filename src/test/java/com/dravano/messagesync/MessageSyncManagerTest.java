package com.dravano.messagesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dravano.api.request.MessagesRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.api.request.StubBackend.Result;
import com.dravano.application.GlobalContext;
import com.dravano.net.response.SearchResponse;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.UiEvent;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message2;
import com.priberio.mirage.data.RepositoryReset;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageSyncManagerTest {
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void backend() {
        StubBackend.SERVER.baseUrl();
    }

    @Before
    public void app() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        RepositoryReset.reset();
        AppSessionPrefs.getInstance().markTutorialCompleted();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(HomeScreen.BROADCAST_ACTION));
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A push event, as the push receiver gets it. */
    static void push(String target) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.dravano.ACTION_PUSH_EVENT").setPackage(app.getPackageName())
                .putExtra("target", target));
    }

    private Intent broadcast(UiEvent event) {
        for (Intent intent : broadcasts) {
            if (event.name().equals(intent.getStringExtra("broadcast_action_type"))) {
                return intent;
            }
        }
        return null;
    }

    private static List<String> inbox() {
        Result<SearchResponse> inbox = new Result<>();
        new MessagesRequest(inbox);
        SearchResponse answer = inbox.get();
        return answer == null ? java.util.Collections.<String>emptyList() : answer.names;
    }

    @Test
    public void pushedPhotoIsFetchedStoredDeletedOnTheServerAndCounted() throws Exception {
        StubBackend.login("+447700900901");
        String me = StubBackend.SERVER.addUser("+447700900901", "bob901")[0];
        String[] ann = StubBackend.SERVER.addUser("+447700900902", "ann902");
        String id = StubBackend.SERVER.sendMessage(ann[1], me, "photo", png(), "hi");

        push("ann902");
        waitFor(() -> broadcast(UiEvent.NEW_MESSAGE_HAS_PROCESSED) != null);

        assertEquals(1, broadcast(UiEvent.NEW_MESSAGE_HAS_PROCESSED).getIntExtra(UiEvent.NEW_MESSAGE_HAS_PROCESSED.name(), 0));
        Message2 message = ContactRepository.getInstance().getMessages().get(0);
        assertEquals(id, message.getPath());
        assertEquals("hi", message.getText());
        assertEquals(1, ContactRepository.getInstance().getMessagesForItem(message.getSender()).size());
        assertTrue(inbox().isEmpty());
    }
}

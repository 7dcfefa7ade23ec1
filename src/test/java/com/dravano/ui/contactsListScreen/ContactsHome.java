package com.dravano.ui.contactsListScreen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravano.api.request.CreateGroupRequest;
import com.dravano.api.request.MeGroupsRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.net.response.FeedResponse;
import com.dravano.net.response.ResultListResponse;
import com.dravano.session.AppSessionPrefs;
import com.dravano.sound.SoundManager;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.AppStart;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.RepositoryReset;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the contacts tests share: a signed-in user on HomeScreen, and waiting on the app. */
public final class ContactsHome {

    static {
        StubBackend.SERVER.baseUrl();
    }

    private ContactsHome() {
    }

    /** Fresh singletons and a back camera, as on a fresh install. */
    public static void reset() throws Exception {
        RepositoryReset.reset();
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        Field prefs = AppSessionPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        AppStart.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** Signs the telephone in as the username and opens HomeScreen past the tutorial. */
    public static HomeScreen open(String telephone, String username) {
        StubBackend.user(telephone, username);
        AppSessionPrefs prefs = AppSessionPrefs.getInstance();
        prefs.incrementEntranceCounter();
        prefs.markTutorialCompleted();
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 self = repository.getSelfContact();
        self.setUsername(username);
        repository.setSelfContact(self);
        return Robolectric.buildActivity(HomeScreen.class, new Intent()).setup().get();
    }

    /** The app started again: fresh singletons and a new HomeScreen on the same store. */
    public static HomeScreen restart() throws Exception {
        reset();
        return Robolectric.buildActivity(HomeScreen.class, new Intent()).setup().get();
    }

    /** A saved contact as the server knows it. */
    public static Contact2 contact(String userId, String username) {
        Contact2 contact = new Contact2();
        contact.setUserId(userId);
        contact.setUsername(username);
        contact.setSavedAt(System.currentTimeMillis());
        contact.setSaved(true);
        ContactRepository.getInstance().saveContact(contact);
        return contact;
    }

    /** A group the signed-in user creates with the member, as the app has it after fetching its groups (markLimit as MeGroupsRequest takes it). */
    public static Group group(String title, Message3 member, int markLimit) {
        StubBackend.Result<FeedResponse> created = new StubBackend.Result<>();
        new CreateGroupRequest(created, title, Arrays.asList(member), null);
        String id = created.get().item.getPath();
        StubBackend.Result<ResultListResponse> mine = new StubBackend.Result<>();
        new MeGroupsRequest(mine, markLimit);
        mine.get();
        return ContactRepository.getInstance().findGroupByMirageId(id);
    }

    /** Runs the main looper, letting network threads answer, until the condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    /** A finger down and up on the view, as the user's tap. */
    public static void tap(View view) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The texts shown under the view, joined by "|". */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}

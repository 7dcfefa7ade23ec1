/*
 * Robolectric tests that send the account requests to StubBackend. StubBackend.login signs a
 * number in and stores its token, and each request is built with a Result whose get gives the
 * answer to check. The tests cover the own profile, a profile update with a photo, username
 * checks, and search, subscribe, block and unblock between two users. Some tests switch users by
 * logging in a second number.
 */
package com.dravano.api.request;

import static com.dravano.api.request.StubBackend.assertSuccess;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravano.api.request.StubBackend.Result;
import com.dravano.application.GlobalContext;
import com.dravano.net.NetUtil;
import com.dravano.net.response.DataResponse;
import com.dravano.net.response.ObjectListResponse;
import com.dravano.net.response.OptionalObjectResponse;
import com.dravano.net.response.PairResponse;
import com.dravano.net.response.SingleObjectResponse;
import com.dravano.net.response.StatusResponse;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.RepositoryReset;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class AccountRequestsTest {

    @BeforeClass
    public static void backend() {
        // Runs once for the class, before any test sends a request to the shared stub server.
        StubBackend.SERVER.baseUrl();
    }

    /**
     * Robolectric ends each test's application with onTerminate, which closes the repository;
     * each test opens the database of its own application, as a new start of the app would.
     */
    @Before
    public void freshRepository() throws Exception {
        RepositoryReset.reset();
    }

    @Test
    public void registrationGivesATokenThatLaterRequestsCarry() {
        AccessTokenResult token = StubBackend.login("+447700900101");
        // The token from login is kept in the session prefs, where later requests read it.
        assertEquals(token.accessToken, AppSessionPrefs.getInstance().getAccessToken());

        Result<SingleObjectResponse> me = new Result<>();
        // Nothing else is called on the request, so building it is what sends it; the answer is
        // read from me.
        new MeRequest(me);
        SingleObjectResponse answer = me.get();
        assertSuccess(answer);
        // The number the user signed in with comes back through getPath2.
        assertEquals("+447700900101", ((Contact2) answer.getObject()).getPath2());
    }

    @Test
    public void profileIsUpdatedWithItsPhotoAndUsernamesAreChecked() throws Exception {
        StubBackend.login("+447700900201");
        File photo = File.createTempFile("photo", ".jpg");
        // A small fixed byte array, so the downloaded photo can be compared byte for byte.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Files.write(photo.toPath(), bytes);
        ProfileUpdate update = new ProfileUpdate();
        update.username = "ann201";
        update.firstName = "Ann";
        update.profilePicture = photo.getPath();
        Result<OptionalObjectResponse> put = new Result<>();
        new PutMeRequest(put, update);
        // A null error means the server accepted the update.
        assertNull(put.get().error);

        Result<SingleObjectResponse> me = new Result<>();
        new MeRequest(me);
        Contact2 profile = (Contact2) me.get().getObject();
        assertEquals("ann201", profile.getUrl2());
        // Fetching the profile URL must give back exactly the uploaded bytes.
        assertArrayEquals(bytes, NetUtil.fetchBytes(profile.getUrl()));

        Result<StatusResponse> free = new Result<>();
        new ValidateUsernameRequest(free, "bob201");
        assertTrue(free.get().success);
        // Logging in a second number makes later requests run as that user, so the first user's
        // username must now be reported as taken.
        StubBackend.login("+447700900202");
        Result<StatusResponse> taken = new Result<>();
        new ValidateUsernameRequest(taken, "ann201");
        assertFalse(taken.get().success);
    }

    @Test
    public void usersAreFoundSubscribedBlockedAndUnblocked() {
        // The user to be found is signed up first and given a username, and then the session
        // switches to the searcher.
        StubBackend.login("+447700900302");
        ProfileUpdate update = new ProfileUpdate();
        update.username = "bob302";
        Result<OptionalObjectResponse> put = new Result<>();
        new PutMeRequest(put, update);
        put.get();
        StubBackend.login("+447700900301");

        Result<PairResponse> byName = new Result<>();
        new PostSearchUserRequest(byName, "bob302");
        Contact2 bob = (Contact2) byName.get().contact;
        assertEquals("+447700900302", bob.getPath2());
        Result<PairResponse> byPhone = new Result<>();
        new PostSearchUserRequest(byPhone, "+447700900302");
        // A search by number must give the same user as the search by name, compared by getPath.
        assertEquals(bob.getPath(), ((Contact2) byPhone.get().contact).getPath());

        Result<StatusResponse> subscribe = new Result<>();
        new SubscribeToUserRequest(subscribe, bob.getPath());
        assertSuccess(subscribe.get());
        Result<DataResponse> block = new Result<>();
        new BlockUserRequest(block, bob.getPath());
        // The block answer carries the contact that was blocked.
        assertEquals(bob.getPath(), ((Contact2) block.get().data).getPath());
        Result<ObjectListResponse> blocked = new Result<>();
        new GetBlockedUsersRequest(blocked);
        // The blocked list holds the user just blocked as its first item.
        assertEquals(bob.getPath(), ((Contact2) blocked.get().items.get(0)).getPath());

        Result<StatusResponse> unblock = new Result<>();
        new UnblockUserRequest(unblock, bob.getPath());
        assertSuccess(unblock.get());
        Result<ObjectListResponse> none = new Result<>();
        new GetBlockedUsersRequest(none);
        // Once the only blocked user is unblocked, the list comes back empty.
        assertTrue(none.get().items.isEmpty());
    }
}

/*
 * Takes one group through its whole life against the stub backend: create, fetch, rename, list the
 * user's groups, change members, mute and unmute, leave, delete. Each request's answer is awaited
 * with get() before the next request is sent, so the steps run strictly in order on the server.
 * The signed-in user changes through StubBackend.login; later requests carry the token of whoever
 * logged in last. The group's id comes from the create answer and every later request uses it.
 */
package com.dravano.api.request;

import static com.dravano.api.request.StubBackend.assertSuccess;
import static org.junit.Assert.assertEquals;

import com.dravano.api.request.StubBackend.Result;
import com.dravano.application.GlobalContext;
import com.dravano.net.response.ContactsResponse;
import com.dravano.net.response.FeedResponse;
import com.dravano.net.response.ItemResponse;
import com.dravano.net.response.ResultListResponse;
import com.dravano.net.response.StatusResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Message3;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class GroupRequestsTest {

    @BeforeClass
    public static void backend() {
        // Loads StubBackend, which starts the shared stub server before any request is made.
        StubBackend.SERVER.baseUrl();
    }

    @Test
    public void groupLifecycle() {
        Message3 bob = StubBackend.user("+447700900502", "bob502");
        Message3 cid = StubBackend.user("+447700900503", "cid503");
        // user() signs each telephone in, so after these three calls ann501 is the signed-in user
        // and becomes the group's creator.
        StubBackend.user("+447700900501", "ann501");

        Result<FeedResponse> created = new Result<>();
        new CreateGroupRequest(created, "Team", Arrays.asList(bob), null);
        // The server's id for the group is the path of the returned item.
        String id = created.get().item.getPath();
        Result<FeedResponse> got = new Result<>();
        new GetGroupRequest(got, id);
        assertEquals("Team", got.get().item.getTitle());
        Result<ItemResponse> renamed = new Result<>();
        new PutUpdateGroupRequest(renamed, id, "Crew", null);
        assertEquals("Crew", renamed.get().item.getTitle());
        Result<ResultListResponse> mine = new Result<>();
        // Besides the answer, this request stores the user's groups in ContactRepository, which is
        // why the local group shows the new title afterwards.
        new MeGroupsRequest(mine, 0);
        assertSuccess(mine.get());
        assertEquals("Crew", ContactRepository.getInstance().findGroupByMirageId(id).getTitle());

        Result<ContactsResponse> members = new Result<>();
        // Adds cid to a group that already holds ann and bob. The returned group then has three
        // entries: the creator plus the two listed users.
        new PostParticipantsUpdateGroupRequest(members, id, Arrays.asList(bob, cid));
        Group group = members.get().item;
        assertEquals(3, group.getMessages().size());
        Result<StatusResponse> mute = new Result<>();
        new MuteGroupRequest(mute, id, 8f);
        assertSuccess(mute.get());
        Result<StatusResponse> unmute = new Result<>();
        new UnmuteGroupRequest(unmute, id);
        assertSuccess(unmute.get());

        // cid is a member but not the creator, so cid leaves rather than deletes.
        StubBackend.login("+447700900503");
        Result<StatusResponse> leave = new Result<>();
        new PostLeaveGroupRequest(leave, id);
        assertSuccess(leave.get());
        // Back to the creator, who deletes the group after cid has left.
        StubBackend.login("+447700900501");
        Result<StatusResponse> delete = new Result<>();
        new DeleteGroupRequest(delete, id);
        assertSuccess(delete.get());
    }
}

/*
 * Checks that EntityFactory turns server JSON into Contact2, Group and Message2 objects that
 * ContactRepository stores and reads back after a reopen. A message's JSON nests its sender and
 * its group, and the group nests its owner and participants, so one createMessage call yields
 * several entities. The single-quoted JSON is accepted by the lenient org.json parser.
 */
package com.priberio.mirage.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dravano.application.GlobalContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class EntityFactoryTest {

    /**
     * The thumbnail is built from the prefix, the size m and the ext, and that becomes the owner's
     * photo URI.
     */
    private static final String OWNER = "{'id':'u1','telephone':'+31612345678','username':'ann',"
            + "'is_verified':'1','thumbnails':[{'prefix':'http://h/u1_','sizes':['s','m'],'ext':'jpg'}]}";
    private static final String GROUP = "{'id':'g1','name':'Friends','thumb_file':'http://h/g1.jpg',"
            + "'created_at':'2020-01-02 03:04:05','owner':" + OWNER + ",'participants':[{'id':'u2',"
            + "'username':'bob','join_at':'2020-01-03 00:00:00'}]}";

    @Before
    public void setUp() throws Exception {
        RepositoryReset.reset();
    }

    @Test
    public void userGroupAndMessageFromServerJsonAreStored() throws Exception {
        JSONObject json = new JSONObject("{'id':'m1','type':'photo','text':'hi','created_at':'2020-01-04 00:00:00',"
                + "'assets':{'image':'http://h/m1.jpg'},'Sender':" + OWNER + ",'group':" + GROUP + "}");
        Message2 message = EntityFactory.createMessage(json);
        // After this single save and a reopen, the nested owner, the group and the participant u2
        // can all be found as well.
        ContactRepository.getInstance().saveMessage(message);

        RepositoryReset.reset();
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 owner = repository.findContactByIdentifier("u1");
        assertEquals("ann", owner.getUsername());
        assertEquals("+31612345678", owner.getPhoneNumber());
        assertEquals("http://h/u1_m.jpg", owner.getPhotoUri());
        assertTrue(owner.isVerified());
        Group group = repository.findGroupByMirageId("g1");
        assertEquals("Friends", group.getName());
        // The created_at text is read as UTC and stored as epoch milliseconds.
        assertEquals(1577934245000L, group.getCreatedAt());
        assertEquals(owner, group.getOwner2());
        assertEquals(2, group.getReplies().size());
        // A participant not stored before is kept as pending.
        assertTrue(repository.findContactByIdentifier("u2").isFavorite());
        Message2 stored = repository.findMessageByMirageId("m1");
        assertEquals("hi", stored.getText());
        // getSize holds the message's created_at in epoch milliseconds, and getMimeType holds the
        // assets image URL.
        assertEquals(1578096000000L, stored.getSize());
        assertEquals("http://h/m1.jpg", stored.getMimeType());
        assertEquals(group, stored.getGroup());
        assertEquals(owner, stored.getSender());
    }

    @Test
    public void aKnownUserIsUpdatedNotDuplicated() throws Exception {
        Contact2 first = EntityFactory.createUser(new JSONObject(OWNER));
        ContactRepository.getInstance().saveContact(first);
        // JSON with only an id and is_blocked returns the already stored object for u1, updated;
        // the string 'true' reads as blocked.
        Contact2 again = EntityFactory.createUser(new JSONObject("{'id':'u1','is_blocked':'true'}"));
        assertSame(first, again);
        assertTrue(again.isBlocked());
        assertFalse(again.isDeleted());
        // An empty id yields no user at all.
        assertNull(EntityFactory.createUser(new JSONObject("{'id':''}")));
    }

    @Test
    public void aGroupMessageWithAnUnusableGroupKeepsTheMessage() throws Exception {
        // The group has an id but no name and no participants; the message is still built, with no
        // group id, and the group is never stored.
        Message2 message = EntityFactory.createMessage(new JSONObject("{'id':'m2','type':'text','Sender':"
                + OWNER + ",'group':{'id':'g2','participants':[]}}"));
        assertNull(message.getGroupId());
        assertNull(ContactRepository.getInstance().findGroupByMirageId("g2"));
    }
}

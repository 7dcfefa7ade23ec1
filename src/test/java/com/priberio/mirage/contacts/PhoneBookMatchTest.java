/*
 * Drives the contacts flow end to end under Robolectric. A fake address book gains a contact, the
 * change service imports it, the contacts list shows it with a block button, and blocking it must
 * reach the stub server. The stub server is given the contact's phone number before the import so
 * that it can recognize it. ContactsHome resets shared state before each test and supplies the
 * waiting, tapping and view-text helpers.
 */
package com.priberio.mirage.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.Button;

import com.dravano.api.request.GetBlockedUsersRequest;
import com.dravano.api.request.StubBackend;
import com.dravano.net.response.ObjectListResponse;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.contactsListScreen.ContactsHome;
import com.dravano.ui.contactsListScreen.ContactsListFragment;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Message3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneBookMatchTest {

    @Before
    public void reset() throws Exception {
        ContactsHome.reset();
    }

    @Test
    public void addressBookChangeIsImportedShownAndMatchedOnTheServerByHashedPhone() throws Exception {
        String annId = StubBackend.SERVER.addUser("+31612345001", "annlee")[0];
        // Registering under the com.android.contacts authority sends the app's ContactsContract
        // queries to this fake.
        FakeContactsProvider book = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        // create() runs the service's onCreate before the notifyChange below, so the service is
        // already in place when the change arrives.
        ContactProviderChangedService service = Robolectric.buildService(ContactProviderChangedService.class).create().get();
        // the address book gains a contact and tells its observers, as the platform's provider does
        book.addRow(7, StructuredName.CONTENT_ITEM_TYPE, null, "Ann", "Lee", null);
        book.addRow(7, Phone.CONTENT_ITEM_TYPE, "06 1234 5001", null, null, "+31612345001");
        // The service's t field turns nonzero once it has handled the change, and the await polls
        // for exactly that.
        service.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        assertTrue(ContactsHome.await(() -> service.t != 0));
        ContactsHome.contact("recent-8", "alice");
        HomeScreen home = ContactsHome.open("+447700900802", "matcher");

        ContactsHome.tap(home.findViewById(R.id.search_view));
        // The fragment and its view appear asynchronously after the search tap, so the test polls
        // before reading the list.
        assertTrue(ContactsHome.await(() -> home.contactsListFragment != null && home.contactsListFragment.getView() != null));
        ContactsListFragment list = home.contactsListFragment;
        assertTrue(ContactsHome.await(() -> row(list, "Ann Lee") != null));
        View row = row(list, "Ann Lee");
        Button block = row.findViewById(R.id.btn_right);
        // The right-hand button of the imported contact must carry the block label before it is
        // clicked.
        assertEquals(home.getString(R.string.contacts_screen_btn_block), block.getText().toString());
        block.performClick();

        // After the click the test waits for a row that shows annlee, the username the server
        // holds for that phone number.
        assertTrue(ContactsHome.await(() -> row(list, "annlee") != null));
        StubBackend.Result<ObjectListResponse> blocked = new StubBackend.Result<>();
        // The request fills blocked; the first blocked item's path must equal the server id that
        // addUser returned for Ann.
        new GetBlockedUsersRequest(blocked);
        assertEquals(annId, ((Message3) blocked.get().items.get(0)).getPath());
    }

    /** The list row whose texts include the name, or null. */
    private static View row(ContactsListFragment list, String name) {
        // Calling getView with no convert view and no parent builds a fresh row for each position,
        // so rows that are off screen are checked as well.
        android.widget.ListAdapter adapter = list.getView().<android.widget.ListView>findViewById(R.id.contacts_list).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            // Appending | requires the name to be followed by that separator in the joined texts,
            // rather than merely appearing inside a longer text.
            if (ContactsHome.texts(row).contains(name + "|")) {
                return row;
            }
        }
        return null;
    }
}

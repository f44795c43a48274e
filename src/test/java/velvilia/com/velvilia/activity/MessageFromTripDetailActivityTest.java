/*
 * Tests MessageFromTripDetailActivity, the dispatcher chat opened from the trip screen's message
 * icon. The list starts with two messages from the server. Sending adds the text as the last item,
 * and a fresh screen loads it back as the third, even when the token is old or refused. With the
 * server out of reach, the send is reported and the text stays in the box. Pull-to-refresh must
 * still stop its spinner.
 */
package velvilia.com.velvilia.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import velvilia.com.velvilia.model.Message;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessageFromTripDetailActivityTest extends TripScreenTest {

    /**
     * Returns the text of the adapter's final item, at index count - 1, so the list must hold at
     * least one message.
     */
    private static String last(ListView list) {
        return ((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).messageText;
    }

    @Test
    public void messagesTheDispatcherFromTheTrip() throws Exception {
        loggedIn();
        locationOn();
        MapActivityParallaxForActivTrip trip = openActiveTrip(acceptedTrip(false));
        trip.findViewById(R.id.ivMessageIcon_MapActivity).performClick();
        // The message icon starts the chat, and that intent is used to build the screen.
        Intent opened = shadowOf(trip).getNextStartedActivity();
        MessageFromTripDetailActivity messages = Robolectric.buildActivity(MessageFromTripDetailActivity.class, opened).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.lvMessage_message);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Heavy traffic near the airport this afternoon.", last(list));

        ((EditText) messages.findViewById(R.id.etMessage_message)).setText("Stuck in traffic, 5 minutes late");
        // The sent text is checked straight after the tap with no wait, so it must already be the
        // last item.
        messages.findViewById(R.id.ivMessageSend).performClick();
        assertEquals("Stuck in traffic, 5 minutes late", last(list));

        // A new screen built with no intent also loads three messages, so the sent one was kept
        // and not only drawn.
        MessageFromTripDetailActivity reopened = Robolectric.buildActivity(MessageFromTripDetailActivity.class).setup().get();
        ListView stored = (ListView) reopened.findViewById(R.id.lvMessage_message);
        await(() -> stored.getAdapter().getCount() == 3);
        assertEquals("Stuck in traffic, 5 minutes late", last(stored));
    }

    @Test
    public void openedWithAnOldTokenLogsInAgainAndTheMessagesLoad() throws Exception {
        loggedIn();
        String oldToken = preference.getAuthorizationToken();
        // A stored time of 0 makes the token look old. Opening the screen must log in again, which
        // the new token proves, and still load both messages.
        preference.setTimeWhenTokenStored(0);
        ListView list = (ListView) Robolectric.buildActivity(MessageFromTripDetailActivity.class).setup().get()
                .findViewById(R.id.lvMessage_message);
        await(() -> list.getAdapter().getCount() == 2);
        assertNotEquals(oldToken, preference.getAuthorizationToken());
    }

    @Test
    public void aMessageSentWithARefusedTokenReachesTheServerOnceAndShowsOnce() throws Exception {
        loggedIn();
        MessageFromTripDetailActivity messages = Robolectric.buildActivity(MessageFromTripDetailActivity.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.lvMessage_message);
        await(() -> list.getAdapter().getCount() == 2);
        // The server now refuses the token, yet the message must reach it once and show once. The
        // box empties, the count is 3, and a fresh screen also sees 3.
        server.expireTokens(1);
        EditText text = (EditText) messages.findViewById(R.id.etMessage_message);
        text.setText("Stuck in traffic, 5 minutes late");
        messages.findViewById(R.id.ivMessageSend).performClick();
        await(() -> text.getText().length() == 0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Stuck in traffic, 5 minutes late", last(list));

        ListView stored = (ListView) Robolectric.buildActivity(MessageFromTripDetailActivity.class).setup().get()
                .findViewById(R.id.lvMessage_message);
        await(() -> stored.getAdapter().getCount() == 3);
        assertEquals("Stuck in traffic, 5 minutes late", last(stored));
    }

    @Test
    public void withTheServerOutOfReachTheDriverIsToldAndTheMessageStaysUnsent() throws Exception {
        loggedIn();
        MessageFromTripDetailActivity messages = Robolectric.buildActivity(MessageFromTripDetailActivity.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.lvMessage_message);
        await(() -> list.getAdapter().getCount() == 2);
        // Pointing BASE_URL at port 1 on loopback makes the send fail to connect. common_msg
        // appears, the list stays at 2, and the text is kept for another try.
        Constants.BASE_URL = "http://127.0.0.1:1/";
        EditText text = (EditText) messages.findViewById(R.id.etMessage_message);
        text.setText("Stuck in traffic, 5 minutes late");
        messages.findViewById(R.id.ivMessageSend).performClick();
        await(() -> messages.getString(R.string.common_msg).equals(alert()));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Stuck in traffic, 5 minutes late", text.getText().toString());

        SwipeRefreshLayout pull = (SwipeRefreshLayout) messages.findViewById(R.id.swipe_refresh_layout);
        // onRefresh is called directly with the spinner already on. While the server is still
        // unreachable, the test waits for the spinner to be turned off.
        pull.setRefreshing(true);
        messages.onRefresh();
        await(() -> !pull.isRefreshing());
    }
}

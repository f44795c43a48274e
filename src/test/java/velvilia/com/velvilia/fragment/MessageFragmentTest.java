/*
 * Exercises the messages screen, reached from the drawer or the toolbar badge. It covers loading
 * the conversation, sending, pulling down for older messages, and how refusals, old or expired
 * tokens, no reply and empty replies are handled. list, count and shown read the ListView through
 * its adapter, so checks work whether or not rows are laid out. pullDown drives the refresh layout
 * with touch events and finishes its spinner animation by hand. Where a test changes
 * Constants.BASE_URL or queues an empty reply, it does so after the conversation has loaded.
 */
package velvilia.com.velvilia.fragment;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageFragmentTest extends DrawerTest {

    private static ListView list(HomeActivity home) {
        return (ListView) home.findViewById(R.id.lvMessage_message);
    }

    private static int count(HomeActivity home) {
        ListView list = list(home);
        // -1 means the list or its adapter does not exist yet, so await keeps polling until the
        // fragment is shown.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The text shown in the row's bubble, "me: " first for a sent one. */
    private static String shown(HomeActivity home, int position) {
        ListView list = list(home);
        // Building the row from the adapter without a recycled view gives its content even for
        // rows that are off screen.
        View row = list.getAdapter().getView(position, null, list);
        TextView sent = (TextView) row.findViewById(R.id.tvMsg_msg_send);
        TextView received = (TextView) row.findViewById(R.id.tvMsg_msg_rcv);
        // Whether the send bubble is visible decides if the row is a sent or a received message.
        return sent.getVisibility() == View.VISIBLE ? "me: " + sent.getText() : received.getText().toString();
    }

    @Test
    public void theDrawerAndTheBadgeOpenTheConversationAndASentMessageIsStored() throws Exception {
        // The counter is set before the home screen starts, so the badge shows it from start-up.
        preference.setNewMessageCounter(2);
        HomeActivity home = home();
        TextView badgeCounter = (TextView) home.findViewById(R.id.message_badge_counter);
        assertEquals("2", badgeCounter.getText().toString());

        open(home, R.id.llMessageMenu_drawer);
        await(() -> count(home) == 2);
        assertEquals("Heavy traffic near the airport this afternoon.", shown(home, 1));
        // Opening the conversation clears the stored counter and the badge together.
        assertEquals(0, preference.getNewMessageCounter());
        assertEquals("0", badgeCounter.getText().toString());

        ((EditText) home.findViewById(R.id.etMessage_message)).setText("On my way to the airport");
        home.findViewById(R.id.ivMessageSend).performClick();
        // The sent message appears at once as the third row, with no wait for a reply.
        assertEquals("me: On my way to the airport", shown(home, 2));

        // Going back and reopening through the badge reloads the conversation, so a third row
        // shows the message was stored.
        home.onBackPressed();
        home.findViewById(R.id.message_badge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> count(home) == 3);
        assertEquals("me: On my way to the airport", shown(home, 2));
    }

    /**
     * The driver's finger pulls the list down from its top. The layout then plays its spinner animation and, at the
     * end of it, tells its listener; Robolectric plays the animation but does not call the spinner's onAnimationEnd,
     * so that one step is done here.
     */
    private static void pullDown(ViewGroup swipe) throws Exception {
        // All events share one down time t, and each move's event time grows with its y so the
        // drag reads as one steady gesture.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Fourteen moves go from y 120 to 900 in steps of 60, then the finger lifts at 900.
        for (int y = 120; y <= 900; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // One second of looper time lets the release animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View spinner = swipe.getChildAt(1);
        // The child at index 1 is taken as the spinner. setAccessible lets the reflective call
        // through even when that view's class is not public.
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    @Test
    public void pullingDownLoadsOlderMessages() throws Exception {
        // The conversation already holds two messages, so there are 27 in all. The first page
        // shows the newest 20, which start at Notice 6.
        for (int i = 1; i <= 25; i++) {
            server.postMessage(1, "Dispatch", "Notice " + i);
        }
        HomeActivity home = home();
        home.findViewById(R.id.message_badge).performClick();
        await(() -> count(home) == 20);
        assertEquals("Notice 6", shown(home, 0));

        // The list must be at its top for the drag to count as a pull for older messages.
        list(home).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown((ViewGroup) home.findViewById(R.id.swipe_refresh_layout));
        // The seven older messages go in front, keeping the newest last: the welcome at 0, Notice
        // 6 at 7, Notice 25 at 26.
        await(() -> count(home) == 27);
        assertEquals("Welcome! Go on duty to receive trips.", shown(home, 0));
        assertEquals("Notice 6", shown(home, 7));
        assertEquals("Notice 25", shown(home, 26));
    }

    @Test
    public void anEmptyMessageIsNotSentAndOneTheServerRefusesIsExplained() throws Exception {
        HomeActivity home = home();
        open(home, R.id.llMessageMenu_drawer);
        await(() -> count(home) == 2);
        home.findViewById(R.id.ivMessageSend).performClick();
        // An empty text is refused on the device before anything is sent.
        assertEquals("Please type message", alert());

        // Suspension makes the server refuse the send, and its own message becomes the alert.
        server.setSuspended(1, true);
        ((EditText) home.findViewById(R.id.etMessage_message)).setText("Hello?");
        home.findViewById(R.id.ivMessageSend).performClick();
        await(() -> "Driver suspended".equals(alert()));
    }

    @Test
    public void aMessageSentWithARefusedOrOldTokenReachesTheServerOnceAndShowsOnce() throws Exception {
        HomeActivity home = home();
        open(home, R.id.llMessageMenu_drawer);
        await(() -> count(home) == 2);
        EditText text = (EditText) home.findViewById(R.id.etMessage_message);

        // The first send goes with a token that looks old by its stored time, and the second with
        // one the server has expired. A cleared field marks each send as finished, and four rows
        // show that each message appeared once.
        preference.setTimeWhenTokenStored(0);
        text.setText("Sent with an old token");
        home.findViewById(R.id.ivMessageSend).performClick();
        await(() -> text.getText().length() == 0);
        server.expireTokens(1);
        text.setText("Sent with a refused token");
        home.findViewById(R.id.ivMessageSend).performClick();
        await(() -> text.getText().length() == 0);
        assertEquals(4, count(home));
        assertEquals("me: Sent with a refused token", shown(home, 3));

        // Reloading after back and the badge shows each message stored on the server exactly once.
        home.onBackPressed();
        home.findViewById(R.id.message_badge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> count(home) == 4);
        assertEquals("me: Sent with an old token", shown(home, 2));
        assertEquals("me: Sent with a refused token", shown(home, 3));
    }

    @Test
    public void aRefusedDutyChangeIsUndoneOnce() throws Exception {
        HomeActivity home = home();
        refusedBothWays();
        open(home, R.id.llMessageMenu_drawer);
        await(() -> count(home) == 2);
        // With the server refusing duty changes, the open conversation must not change how the
        // switch is undone.
        goingOnIsUndoneOnce(home);
    }

    @Test
    public void aSendOrPullThatGetsNoReplyIsUndoneAndExplained() throws Exception {
        HomeActivity home = home();
        open(home, R.id.llMessageMenu_drawer);
        await(() -> count(home) == 2);
        Constants.BASE_URL = "http://127.0.0.1:1/"; // nothing answers
        EditText text = (EditText) home.findViewById(R.id.etMessage_message);
        text.setText("Are you there?");
        home.findViewById(R.id.ivMessageSend).performClick();
        // The message shows at once as a third row. The failed request then removes it and puts
        // the text back in the field.
        assertEquals(3, count(home));
        await(() -> count(home) == 2 && home.getString(R.string.common_msg).equals(alert()));
        assertEquals("Are you there?", text.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout);
        pullDown(swipe);
        // The spinner keeps running while the request is out, and stops only with the failure
        // alert.
        assertTrue(swipe.isRefreshing());
        await(() -> !swipe.isRefreshing() && home.getString(R.string.common_msg).equals(alert()));
    }

    @Test
    public void anEmptyReplyToASendOrPullIsExplained() throws Exception {
        HomeActivity home = home();
        open(home, R.id.llMessageMenu_drawer);
        await(() -> count(home) == 2);
        // emptyNext makes the next reply for that path empty. The send and then the pull each get
        // one and show the common failure message.
        server.emptyNext("Api/Driver/SendMessage");
        ((EditText) home.findViewById(R.id.etMessage_message)).setText("Are you there?");
        home.findViewById(R.id.ivMessageSend).performClick();
        await(() -> home.getString(R.string.common_msg).equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        server.emptyNext("Api/Driver/GetMessages");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout);
        pullDown(swipe);
        await(() -> !swipe.isRefreshing() && home.getString(R.string.common_msg).equals(alert()));
    }
}

package velvilia.com.velvilia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.stream.Stream;

import velvilia.com.velvilia.util.Constants;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the trip list tests: the home screen with its lifecycle, its tabs, rows and pulls, and a second driver. */
public abstract class TabsTest extends HomeTest {

    protected ActivityController<HomeActivity> homeController;
    protected HomeActivity home;

    /** Starts the home screen as the login screen does, keeping its controller to pause and resume it. */
    protected HomeActivity home(boolean isOnDuty) throws Exception {
        locationAt(7.07, 125.61);
        return homeBeforeFix(isOnDuty);
    }

    /** The same with location allowed but no position known yet. */
    protected HomeActivity homeBeforeFix(boolean isOnDuty) throws Exception {
        serverCall(Constants.ON_OFF_DUTY_URL, "OnDuty", "" + isOnDuty);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        preference.setData(Constants.PREF_DRIVER_OFFDUTY, isOnDuty ? "no" : "yes");
        Intent intent = new Intent(app, HomeActivity.class).putExtra("isOnDuty", isOnDuty).putExtra("activeTrip", "-1");
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = homeController.get();
        return home;
    }

    /** Taps the tab at the position in the home screen's tab strip. */
    protected void showTab(int position) {
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list once it shows that many rows. */
    protected ListView rows(int listId, int count) throws Exception {
        ListView list = (ListView) home.findViewById(listId);
        await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == count);
        return list;
    }

    /** The text of a view in a row on screen. */
    protected static String text(ListView list, int position, int viewId) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** Taps a row once the list takes taps; the home screen goes to the background and the screen it starts opens. */
    protected <T extends Activity> T tapRow(ListView list, int position, Class<T> screen) throws Exception {
        await(() -> list.getOnItemClickListener() != null && Stream.of(Constants.ASSIGNED_URL, Constants.AVAILABLE_URL,
                Constants.RESERVATION_URL).allMatch(path -> replies(path) == requestsSent(path))); // no tab is reloading
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        homeController.pause();
        return opened(home, screen);
    }

    /** The screen the activity started, started as Android would. */
    protected static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Back on the home screen. */
    protected void backHome() {
        homeController.resume();
    }

    /** Pulls the refresh layout down from the top, or up from the bottom. */
    protected void pull(int swipeId, boolean fromBottom) {
        shadowOf(Looper.getMainLooper()).idle();
        View swipe = home.findViewById(swipeId);
        float way = 300 * swipe.getResources().getDisplayMetrics().density * (fromBottom ? -1 : 1);
        float y = fromBottom ? swipe.getHeight() - 10 : 10;
        long down = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, 100, y + way * i / 10, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 100, y + way, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Posts to the stand-in as the second driver does from her own phone; the reply's body. */
    protected String asOtherDriver(String path, String params) throws Exception {
        Matcher token = Pattern.compile("\"access_token\":\"(\\w+)\"")
                .matcher(post("Login", "username=maria@example.com&password=secret2&grant_type=password", null));
        token.find();
        return post(path, params, token.group(1));
    }
}

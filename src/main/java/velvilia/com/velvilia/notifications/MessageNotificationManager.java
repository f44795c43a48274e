/*
 * Keeps a chat badge in step with an unread-message counter stored in MyPreference. setBadge binds
 * the icon and text views and shows the stored count, newMessage increments it, and
 * resetMessageCounter zeroes it. setBadge must run before the other two methods, because they
 * write to the views it stores.
 */
package velvilia.com.velvilia.notifications;

import android.widget.ImageView;
import android.widget.TextView;

import velvilia.com.velvilia.util.MyPreference;

import com.velvilia.driver.R;

public class MessageNotificationManager {
	
	private MyPreference preferences;
	private ImageView badge;
	private TextView badgeCounter;

	public MessageNotificationManager(MyPreference preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * When the stored count is zero, the icon is left as it is rather than switched to the off
	 * image. The text still shows "0".
	 */
	public void setBadge(ImageView badge, TextView badgeCounter) {
		this.badge = badge;
		this.badgeCounter = badgeCounter;
		
		if(preferences.getNewMessageCounter() > 0) {
			this.badge.setImageResource(R.drawable.chat_on_icon);
		}
		
		this.badgeCounter.setText(String.valueOf(preferences.getNewMessageCounter()));
	}
	
	public void newMessage() {
		preferences.incrementNewMessageCounter();
		// Checked after the increment, so the icon always switches to the on image here unless the
		// stored count had gone negative.
		if(preferences.getNewMessageCounter() > 0) {
			badge.setImageResource(R.drawable.chat_on_icon);
		}
		
		badgeCounter.setText(String.valueOf(preferences.getNewMessageCounter()));
	}
	
	public void resetMessageCounter() {
		preferences.setNewMessageCounter(0);
		// The off image is set unconditionally, since the count is now known to be zero.
		badge.setImageResource(R.drawable.chat_off_icon);
		
		badgeCounter.setText(String.valueOf(preferences.getNewMessageCounter()));
	}
}

package velvilia.com.velvilia.gcm;

/**
 * Constants shared by the push code; MESSAGE_KEY names the extra that carries the message text.
 */
public interface Config {

	// Change with your google API project number
	public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";

	// no need to change it
	public static final String MESSAGE_KEY = "message";
}

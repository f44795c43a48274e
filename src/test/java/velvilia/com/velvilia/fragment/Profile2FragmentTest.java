/*
 * Exercises the profile screen opened from the drawer. It covers the driver's details, the
 * change-password dialog and its checks, and a new photo from the gallery or camera that is saved
 * under .VelviLia and uploaded. It also covers the terms item the toolbar menu carries on this
 * screen, the duty switch being undone, and empty server replies. profile() waits for the driver's
 * name, so the details are filled before a test reads them. changePassword fills the three dialog
 * fields and taps Change. Local checks alert at once, and server answers are awaited.
 */
package velvilia.com.velvilia.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvilia.driver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import velvilia.com.velvilia.HomeActivity;
import velvilia.com.velvilia.activity.TermsConditionActivity;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Profile2FragmentTest extends DrawerTest {

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Fills the change-password dialog and taps Change. */
    private static void changePassword(Dialog dialog, String current, String newPassword, String repeatNew) {
        ((EditText) dialog.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.etNewPassword)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.etRepeatNewPassword)).setText(repeatNew);
        // The dialog stays open after a refused try, so each later call refills the same fields.
        dialog.findViewById(R.id.btChange).performClick();
    }

    private HomeActivity profile() throws Exception {
        HomeActivity home = home();
        open(home, R.id.llProfile_drawer);
        // The name arrives with the profile reply, so waiting on it means the other fields are set
        // too.
        await(() -> text(home, R.id.tvNameProfile).equals("Juan Cruz"));
        return home;
    }

    @Test
    public void showsTheDriverAndChangesThePassword() throws Exception {
        HomeActivity home = profile();
        assertEquals("driver@example.com", text(home, R.id.tvEmailProfile));
        assertEquals("+15550001001", text(home, R.id.tvMobileProfile));
        assertEquals("Davao", text(home, R.id.tvWorkingCityProfile));

        home.findViewById(R.id.tvChangePasswordProfile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        changePassword(dialog, PASSWORD, "secret9", "secret9");
        await(() -> home.getString(R.string.password_change_successfully).equals(alert()));
        // The server now holds the new password.
        assertEquals("secret9", server.driver(1).password());
        assertFalse(logIn().access_token.isEmpty()); // the silent re-login now sends the new password
    }

    @Test
    public void theChangeIsRefusedWithAWrongOrMissingOrUnrepeatedPassword() throws Exception {
        HomeActivity home = profile();
        home.findViewById(R.id.tvChangePasswordProfile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The local checks run in order: current, new, repeat, then match. Only after they pass is
        // the server asked, and it refuses a wrong current password with forgot_pwd_12.
        changePassword(dialog, "", "secret9", "secret9");
        assertEquals(home.getString(R.string.text_enter_current_password), alert());
        changePassword(dialog, PASSWORD, "", "secret9");
        assertEquals(home.getString(R.string.text_enter_new_password), alert());
        changePassword(dialog, PASSWORD, "secret9", "");
        assertEquals(home.getString(R.string.text_enter_repeat_new_password), alert());
        changePassword(dialog, PASSWORD, "secret9", "secret8");
        assertEquals(home.getString(R.string.text_match_new_password), alert());
        changePassword(dialog, "wrong1", "secret9", "secret9");
        await(() -> home.getString(R.string.forgot_pwd_12).equals(alert()));
        assertEquals(PASSWORD, server.driver(1).password());
    }

    @Test
    public void aPhotoFromTheGalleryIsStoredShownInTheDrawerAndUploaded() throws Exception {
        // Both permissions are already granted, so the gallery pick starts without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = profile();
        home.findViewById(R.id.fabCamera).performClick();
        // Item 0 of the source list starts the gallery pick, and item 1, used in the camera test,
        // starts the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG is registered as the content behind the picked URI, so the app has real
        // image data to read.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        // The picture is saved as profilePic.jpeg under .VelviLia and that path is kept in
        // preferences. The saved file's bytes are what the server must receive.
        String path = preference.getProfilePath();
        assertTrue(path.endsWith("/.VelviLia/profilePic.jpeg"));
        byte[] stored = Files.readAllBytes(Paths.get(path));
        await(() -> server.driver(1).photo() != null);
        assertArrayEquals(stored, server.driver(1).photo());

        home.onBackPressed();
        // Reopening the drawer shows the header image built from the stored path.
        shadowOf(home).clickMenuItem(android.R.id.home);
        frames(home);
        BitmapDrawable header = (BitmapDrawable) ((ImageView) home.findViewById(R.id.ivProfile_profile)).getDrawable();
        assertEquals(path, shadowOf(header.getBitmap()).getCreatedFromPath());
    }

    /** The driver allows the permission that the system's dialog asks for, and Android hands the answer back. */
    private void allow(HomeActivity home, String permission) {
        // Asking for a permission starts a system activity for result, whose intent names the
        // permissions asked for.
        ShadowActivity.IntentForResult dialog = shadowOf(home).getNextStartedActivityForResult();
        String[] asked = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Each request asks for one permission, camera first and then storage.
        assertArrayEquals(new String[]{permission}, asked);
        shadowOf(app).grantPermissions(permission);
        // The answer returns the asked names with a matching GRANTED result for each, as the
        // system's permission screen hands it back.
        shadowOf(home).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void theCameraAsksForItsPermissionsThenItsPhotoIsStoredAndUploaded() throws Exception {
        HomeActivity home = profile();
        home.findViewById(R.id.fabCamera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        allow(home, Manifest.permission.CAMERA);
        allow(home, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera writes to the URI passed as EXTRA_OUTPUT, so three bytes are registered
        // there. The result carries no intent because the photo is read from that URI.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(preference.getProfilePath().endsWith("/.VelviLia/profilePic.jpeg"));
        await(() -> server.driver(1).photo() != null);
        assertArrayEquals(Files.readAllBytes(Paths.get(preference.getProfilePath())), server.driver(1).photo());
    }

    @Test
    public void theTermsOpenFromTheMenuShownOnlyOnTheProfile() throws Exception {
        HomeActivity home = home();
        Menu menu = ((Toolbar) home.findViewById(R.id.app_bar)).getMenu();
        // Before the profile is opened, the terms item is absent from the toolbar menu.
        assertNull(menu.findItem(R.id.mTermsCondition_menu));
        open(home, R.id.llProfile_drawer);
        menu.performIdentifierAction(R.id.mTermsCondition_menu, 0);
        Intent terms = shadowOf(home).getNextStartedActivity();
        assertEquals(TermsConditionActivity.class.getName(), terms.getComponent().getClassName());
        TermsConditionActivity screen = Robolectric.buildActivity(TermsConditionActivity.class, terms).setup().get();
        TextView text = (TextView) screen.findViewById(R.id.tvTermsConditionMessage);
        await(() -> text.getText().toString().contains("Drivers must hold a valid licence"));

        open(home, R.id.llSettings_drawer);
        // Moving to settings removes the item again.
        assertNull(menu.findItem(R.id.mTermsCondition_menu));
    }

    @Test
    public void aDutyChangeIsUndoneOnceWhenRefusedOrFailedAndMadeAfterASilentLogin() throws Exception {
        HomeActivity home = profile();
        refusedBothWays();
        goingOnIsUndoneOnce(home);

        server.setSuspended(1, false);
        // With suspension lifted and tokens expired, this tap has to log in silently and then go
        // on duty.
        server.expireTokens(1);
        duty(home).performClick();
        await(() -> preference.getISDriverOnline());

        Constants.BASE_URL = server.baseUrl() + "v0/"; // the server answers {"message":"No HTTP resource was found ..."}
        // The driver is now on duty, so this tap tries to go off. The failed reply puts the switch
        // back on, the state it had before the tap.
        duty(home).performClick();
        await(() -> duty(home).isChecked());
    }

    @Test
    public void anEmptyReplyToTheProfileOrThePasswordChangeIsShownAsAFailure() throws Exception {
        HomeActivity home = home();
        // An empty profile reply shows the common failure alert in place of the driver's details.
        server.emptyNext(Constants.PROFILE_URL);
        open(home, R.id.llProfile_drawer);
        await(() -> home.getString(R.string.common_msg).equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        server.emptyNext(Constants.EDIT_PASSWORD);
        home.findViewById(R.id.tvChangePasswordProfile).performClick();
        changePassword(ShadowDialog.getLatestDialog(), PASSWORD, "secret9", "secret9");
        await(() -> home.getString(R.string.common_msg).equals(alert()));
        // The failed change leaves the stored password as it was.
        assertEquals(PASSWORD, preference.getData(Constants.PREF_DRIVER_PASSWORD));
    }
}

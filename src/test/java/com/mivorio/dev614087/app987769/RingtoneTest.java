/*
 * Drives the row menu of Audio545891 through ScreenDriver, with the write-settings grant set as an
 * app-op mode and external storage as a runtime permission. A chosen item first checks write
 * settings, which leads by a dialog to the system screen opened with request code 50. It then
 * checks storage, which leads to a permission request, optionally behind a rationale dialog.
 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. Only once both grants hold
 * does a service start; host.deliver runs it, and the default sound of that type must point at a
 * media row whose file matches the row's asset.
 */
package com.mivorio.dev614087.app987769;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The row menu's ringtone, notification and alarm items of a screen, with both grants. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audio545891 activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts with storage mounted; the refusal test unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver driver = new ScreenDriver();
        host = driver.host;
        activity = driver.start(Audio545891.class);
    }

    /** What the user switches on the system's write-settings screen. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row and picks the item with the given title. */
    private void choose(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ScreenDriver.row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title))) {
                // Unlike ScreenDriver.choose, only the main looper is idled, so started services
                // stay queued for assertNothingStarted or assertDefaultHolds.
                activity.onContextItemSelected(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Throwing when the item is absent lets a test check, through assertThrows, that the menu
        // no longer offers it.
        throw new AssertionError("no " + activity.getString(title) + " on row " + position);
    }

    /** Presses the button of the latest dialog, which shows the message. */
    private void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the system's storage request, which has the code. */
    private void answerStorageRequest(int requestCode, int result) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(requestCode, request.requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted before the callback, so the activity's own check inside it
            // sees the grant as well.
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {result});
    }

    /** Once the started services ran, the default sound of the type is a media row whose file holds the asset's bytes. */
    private void assertDefaultHolds(int type, String asset) throws Exception {
        host.deliver();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
             InputStream in = app.getAssets().open("Audio545891/" + asset)) {
            assertTrue(row.moveToFirst());
            // Byte equality shows the service copied the asset itself to the path the media row
            // names.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(row.getString(0))));
        }
    }

    private void assertNothingStarted() {
        // Nothing has been started when no started service is waiting in the queue.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void anAssetBecomesTheRingtoneAfterTheWriteSettingsAndStorageGrants() throws Exception {
        allowWriteSettings(false);
        choose(0, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this package alone, with request code 50.
        assertEquals("package:com.mivorio.dev614087.app987769", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        // The result code is CANCELED, yet the grant now on must lead straight to storage request
        // 1.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        assertDefaultHolds(RingtoneManager.TYPE_RINGTONE, "morning.ogg");
    }

    @Test
    public void aLiveStreamNoStorageAndARingtoneWithoutAPhoneAreRefused() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 4 is the live stream, which is refused with a toast before any grant is asked.
        choose(4, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Without external storage nothing can be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal may start a service.
        assertNothingStarted();

        // The phone goes while the storage request is open; without it the menu offers no ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_ringtone);
        // Removing the phone after the request is open, and before its answer, means the check
        // must happen again on the result.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
        // Without a phone the ringtone item is gone from the menu, while the notification item
        // still works on row 1.
        assertThrows(AssertionError.class, () -> choose(0, R.string.audio_context_menu_ringtone));
        choose(1, R.string.audio_context_menu_notification_sound);
        assertDefaultHolds(RingtoneManager.TYPE_NOTIFICATION, "evening.ogg");
    }

    @Test
    public void aDismissedDialogOrADeniedRequestSetsNothing() throws Exception {
        // A negative button and a dismissed dialog both must leave nothing pending for a later
        // result with code 50, even once the grant is on.
        for (boolean cancel : new boolean[] {false, true}) {
            allowWriteSettings(false);
            choose(0, R.string.audio_context_menu_ringtone);
            if (cancel) {
                ShadowAlertDialog.getLatestAlertDialog().cancel();
                ShadowLooper.idleMainLooper();
            } else {
                answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            }
            allowWriteSettings(true);
            activity.onActivityResult(50, Activity.RESULT_OK, null);
            assertNull(shadowOf(activity).getLastRequestedPermission());
        }

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        // Refusing the rationale dialog must not send the storage request.
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // A denied request with code 2 must not start the service.
        answerStorageRequest(2, PackageManager.PERMISSION_DENIED);
        assertNothingStarted();
    }

    @Test
    public void theStorageRationaleLeadsToTheRequestAndTheAlarmItemSetsTheAlarm() throws Exception {
        allowWriteSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, R.string.audio_context_menu_alarm_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
        assertDefaultHolds(RingtoneManager.TYPE_ALARM, "rain.ogg");
        // Setting the alarm leaves the ringtone default untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

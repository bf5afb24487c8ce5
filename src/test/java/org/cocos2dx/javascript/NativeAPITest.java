/*
 * Checks NativeAPI's static calls against Robolectric shadows: the folders and version set up at
 * start, the telephony and build values, the clipboard, the share text and the permission flow.
 * Each test first sets the shadow's state and then calls NativeAPI, so the values seen come from
 * the shadows.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

import org.cocos2dx.javascript.doormobi.Const;
import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

public class NativeAPITest extends AppTestBase {

    @Test
    public void createFileMakesTheFoldersAndReadsTheVersion() {
        // The test calls nothing itself, so these folders and versionCode 1 must come from what
        // ran while the activity was set up.
        assertTrue(new File(Const.QPWDIR).isDirectory());
        assertTrue(new File(Const.QPPPNGDIR).isDirectory());
        assertTrue(new File(Const.QPPKGDIR).isDirectory());
        assertEquals(1, Const.versionCode);
    }

    @Test
    public void phoneStateGivesTheDeviceValues() {
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setDeviceId("860000000000001");
        telephony.setSubscriberId("460000000000001");
        // The getters return the values that getPhoneState stored, so it must run after the shadow
        // is set; for example, deviceId "860000000000001" comes back from getIMEI.
        NativeAPI.getPhoneState();
        assertEquals("860000000000001", NativeAPI.getIMEI());
        assertEquals("460000000000001", NativeAPI.getIMSI());
        assertFalse(NativeAPI.getMacAddr().isEmpty());
        String uuid = NativeAPI.getDeviceUUID();
        // A second getPhoneState must return the same UUID, so the id stays stable between calls.
        NativeAPI.getPhoneState();
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, NativeAPI.getDeviceUUID());
        // getDeviceID gives the model name, not the IMEI.
        assertEquals(Build.MODEL, NativeAPI.getDeviceID());
        assertEquals(Build.VERSION.RELEASE, NativeAPI.getOSVersion());
        assertEquals(Build.BRAND, NativeAPI.getDeviceBrand());
    }

    @Test
    public void phoneIdsAreEmptyWhenTheSystemRefuses() {
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setDeviceId("860000000000001");
        telephony.setSubscriberId("460000000000001");
        // With the permission denied, the shadow's id getters throw SecurityException.
        // getPhoneState must handle this and leave empty strings, not null.
        telephony.setReadPhoneStatePermission(false);
        NativeAPI.getPhoneState();
        assertEquals("", NativeAPI.getIMEI());
        assertEquals("", NativeAPI.getIMSI());
    }

    @Test
    public void copyToClipAndShare() {
        NativeAPI.copyToClip("room 1024");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 1024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        NativeAPI.setShare("invite 77");
        assertEquals("invite 77", NativeAPI.getShare());
    }

    @Test
    public void permissionsAreCheckedAndRequested() {
        String audio = Manifest.permission.RECORD_AUDIO;
        assertFalse(NativeAPI.checkPermission(audio));
        shadowOf(activity.getApplication()).grantPermissions(audio);
        assertTrue(NativeAPI.checkPermission(audio));

        String camera = Manifest.permission.CAMERA;
        // With no rationale to show and the last flag false, the code neither requests the
        // permission nor opens settings.
        NativeAPI.requestPermission(20, camera, false);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        // Once a rationale is due, it requests the permission with the given code 20.
        NativeAPI.requestPermission(20, camera, false);
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        // With no rationale and the flag true, it opens this app's details page in Settings
        // instead, with package:org.doormobi.qxs as the intent data.
        NativeAPI.requestPermission(20, camera, true);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.doormobi.qxs", settings.getDataString());
    }
}

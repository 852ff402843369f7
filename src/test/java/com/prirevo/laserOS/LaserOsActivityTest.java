/*
 * Tests LaserOsActivity as the launcher starts it: showing a notification, the keep-screen-on
 * flag, picking a file and passing the pick to native code, copying a content URI to a file, and
 * mapping URIs to file paths. Native calls are read back from NativeProgram.calls, which each test
 * starts empty. The Rows provider answers the activity's content queries for the authorities that
 * addProvider registers. Its map and last cursor are static, so they are shared by every test in
 * the class.
 */
package com.prirevo.laserOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.NativeProgram;

@RunWith(RobolectricTestRunner.class)
public class LaserOsActivityTest
{
    private LaserOsActivity activity;

    @Before
    public void launch() throws Exception
    {
        // The activity comes from the manifest's MAIN/LAUNCHER entry, taken through create, start
        // and resume. The calls are cleared after launching, so a test counts only the native
        // calls it causes itself.
        activity = (LaserOsActivity) LaunchApp.launch();
        NativeProgram.calls.clear();
    }

    @Test
    public void launcherStartsLaserOsActivity()
    {
        assertEquals("com.prirevo.laserOS", activity.getPackageName());
        // True only if setup() drove the lifecycle all the way to resume.
        assertTrue(activity.isResumed());
    }

    @Test
    public void notifyShowsOneNotificationWhoseTextTheNextCallReplaces()
    {
        // The second call must replace the first notification, not add a second one: the manager
        // ends with one notification, under id 1, whose text is "Playing".
        activity.notify("Connected");
        activity.notify("Playing");

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("LaserOS", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("notify_001", notification.getChannelId());
        // The channel must be registered with the manager, not only named on the notification.
        assertTrue(manager.getNotificationChannel("notify_001") != null);
        // getSavedIntent unwraps the PendingIntent, so the tap is checked as the intent it fires:
        // a view of the app's store page.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.prirevo.laserOS", tap.getDataString());
    }

    @Test
    public void keepScreenOnSetsAndKeepScreenOffClearsTheFlag()
    {
        activity.keepScreenOn();
        // Masking tests only the keep-screen bit, so other window flags don't affect the
        // assertion.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.keepScreenOff();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void openFileAsksAChooserAndHandsThePickToNativeCode()
    {
        activity.openFile("text/*");
        // openFile starts a chooser for a result under request code 1. The chooser wraps a
        // GET_CONTENT intent of the given MIME type.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/*", pick.getType());

        // Three results arrive. An OK result with a file URI yields the path and the URI string. A
        // cancel with no data yields two empty strings. A result under request code 2 must reach
        // no native code.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/show.ild")));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/other.ild")));

        // Two records, not three: the result under code 2 is dropped.
        assertEquals(2, NativeProgram.calls.size());
        assertArrayEquals(new Object[] { "onFileOpened", "/sdcard/show.ild", "file:///sdcard/show.ild" }, NativeProgram.calls.get(0));
        assertArrayEquals(new Object[] { "onFileOpened", "", "" }, NativeProgram.calls.get(1));
    }

    @Test
    public void copyFileCopiesTheBytesAndOnlyLogsErrors() throws Exception
    {
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 7);
        // Only the last byte differs, so a copy that loses its tail fails the comparison.
        bytes[2999] = 9;
        Uri source = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        // The content resolver will serve these bytes for the downloads document URI.
        shadowOf(activity.getContentResolver()).registerInputStream(source, new ByteArrayInputStream(bytes));
        File copy = new File(activity.getCacheDir(), "copy.ild");

        activity.copyFile(source.toString(), copy.getPath());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        // A source that can't be opened must not throw. The test passes as long as this call
        // returns.
        activity.copyFile("file:///no/such/file", copy.getPath());
    }

    @Test
    public void getFilePathMapsDocumentUris() throws Exception
    {
        String external = "com.android.externalstorage.documents";
        String downloads = "com.android.providers.downloads.documents";
        String media = "com.android.providers.media.documents";
        // Each authority must look like a documents provider, or the activity won't treat its URIs
        // as document URIs. "downloads" serves the public_downloads lookup below.
        for (String authority : new String[] { external, downloads, media, "downloads" })
            addProvider(authority);

        // A "primary:" id maps to the external storage directory plus the part after the colon.
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/a.mp3",
                activity.getFilePath(DocumentsContract.buildDocumentUri(external, "primary:Music/a.mp3")));
        // Robolectric has a single external media dir, so another volume has no root to map to.
        assertEquals("", activity.getFilePath(DocumentsContract.buildDocumentUri(external, "1234-ABCD:Music/a.mp3")));

        // After "raw:", the id is the path itself.
        assertEquals("/storage/emulated/0/Download/a.ild", activity.getFilePath(DocumentsContract.buildDocumentUri(downloads, "raw:/storage/emulated/0/Download/a.ild")));
        assertEquals("31", activity.getFilePath(DocumentsContract.buildDocumentUri(downloads, "msf:31")));
        Uri named = DocumentsContract.buildDocumentUri(downloads, "30");
        Rows.values.put(named, "b.ild");
        assertEquals("b.ild", activity.getFilePath(named));
        Rows.values.put(Uri.parse("content://downloads/public_downloads/31"), "/sdcard/Download/c.ild");
        assertEquals("/sdcard/Download/c.ild", activity.getFilePath(DocumentsContract.buildDocumentUri(downloads, "31")));
        // The last cursor Rows handed out must have been closed by the activity.
        assertTrue(Rows.last.isClosed());

        Uri[] collections = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };
        String[] types = { "image", "video", "audio" };
        String[] names = { "a.jpg", "a.mp4", "a.mp3" };
        for (int i = 0; i < types.length; i++)
        {
            Uri row = activity.getContentResolver().insert(collections[i], name(names[i]));
            // For a media document, the type before the colon picks the image, video or audio
            // collection and the number picks the row. The result must be the DATA path
            // Robolectric gave the inserted row.
            assertEquals(dataOf(row), activity.getFilePath(DocumentsContract.buildDocumentUri(media, types[i] + ":" + row.getLastPathSegment())));
        }
    }

    @Test
    public void getFilePathMapsOtherUris() throws Exception
    {
        // A file URI maps to its path part.
        assertEquals("/sdcard/show.ild", activity.getFilePath("file:///sdcard/show.ild"));
        // For this authority, the document id is already the path.
        assertEquals("/sdcard/local.ild", activity.getFilePath(DocumentsContract.buildDocumentUri("com.ianhanniballake.localstorage.documents", "/sdcard/local.ild")));

        Uri file = activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), name("show.txt"));
        // A plain MediaStore content URI resolves to its row's DATA column.
        assertEquals(dataOf(file), activity.getFilePath(file));
        // These two cases expect null, not the empty string that an unmapped external volume
        // gives.
        assertNull(activity.getFilePath(Uri.parse("content://nothing.here/show.ild")));
        assertNull(activity.getFilePath(Uri.parse("https://example.org/show.ild")));
    }

    /** A provider whose rows the test sets: one value for each URI, under whatever column is asked. */
    public static class Rows extends ContentProvider
    {
        /**
         * Keyed by exact URI. A URI with no entry gets an empty cursor.
         */
        static final Map<Uri, String> values = new HashMap<>();
        /**
         * Kept so a test can check that the activity closed the cursor of its latest query.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // The columns follow the caller's projection, so the value is read under whatever
            // column the caller names. A projection with more than one column would make addRow
            // throw, since MatrixCursor needs one value per column.
            MatrixCursor cursor = new MatrixCursor(projection);
            last = cursor;
            if (values.containsKey(uri))
                cursor.addRow(new Object[] { values.get(uri) });
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** Serves an authority by Rows, as a documents provider that DocumentsContract recognises. */
    private void addProvider(String i_authority)
    {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = i_authority;
        // The package matches the authority, so the ComponentName built from the authority below
        // names this same provider.
        provider.packageName = i_authority;
        provider.name = Rows.class.getName();
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        // The PROVIDER_INTERFACE filter is what makes DocumentsContract accept the authority's
        // URIs as document URIs.
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(i_authority, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    private static ContentValues name(String i_displayName)
    {
        ContentValues values = new ContentValues();
        // Only the display name is given. Robolectric's media provider fills in the DATA path that
        // dataOf reads back.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, i_displayName);
        return values;
    }

    /** The path that Robolectric's media provider gave a row. */
    private String dataOf(Uri i_row)
    {
        try (Cursor cursor = activity.getContentResolver().query(i_row, new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
        {
            // Assumes the row exists, since the result of moveToFirst is not checked. The try
            // block closes the cursor.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}

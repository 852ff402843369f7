/*
 * Extends the Qt-based activity with platform services that native code reaches through public
 * methods: a reusable status notification, keep-screen-on toggling, a system file picker and
 * content copying. openFile starts the picker, and onActivityResult resolves the chosen URI to a
 * filesystem path with getFilePath, then hands both the path and the URI string to the native
 * onFileOpened callback. getFilePath tries document-provider rules for external storage, downloads
 * and media first, then a DATA column query for content URIs, or the plain path for file URIs. The
 * notification builder and manager live in static fields and are built once, on first use.
 */
package com.prirevo.laserOS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public class LaserOsActivity extends LdQtActivity
{
    /**
     * Native callback that receives the resolved path and the original URI string; both are empty
     * strings when the pick was cancelled, returned no data or threw URISyntaxException.
     */
    private native void onFileOpened(String i_filePath, String i_fileId);

    /**
     * Lets onActivityResult tell results started by openFile apart from other requests.
     */
    private static final int SELECT_FILE_REQUEST_CODE = 1;
    private static String TAG = "laserdock_log";
    /**
     * Static, so the builder and manager created by the first notify call are shared by every
     * instance and reused for later messages.
     */
    private static Notification.Builder m_builder;
    private static NotificationManager m_notificationManager;

    public LaserOsActivity()
    {
    }

    /**
     * Posts under the fixed notification id 1, so each call replaces the previous notification
     * instead of adding another. The null check on the manager guards the one-time setup of the
     * builder, tap action and channel; later calls only update the text.
     */
    public void notify(String i_msg)
    {
        if (m_notificationManager == null)
        {
            m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            m_builder = new Notification.Builder(this);
            m_builder.setContentTitle("LaserOS");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.prirevo.laserOS"));
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
            // Tapping the notification starts the ACTION_VIEW intent above, and auto-cancel
            // removes the notification afterwards.
            m_builder.setContentIntent(pending);
            m_builder.setAutoCancel(true);

            // The channel is registered and set on the builder inside the one-time setup, before
            // the first build posts anything.
            String channel_id = "notify_001";
            {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channel_id, "LaserOS", importance);
                m_notificationManager.createNotificationChannel(channel);
                m_builder.setChannelId(channel.getId());
            }
        }

        m_builder.setContentText(i_msg);
        Log.d(TAG, "Notify :" + i_msg);
        m_notificationManager.notify(1, m_builder.build());
    }

    public void keepScreenOn()
    {
        // The window flag is changed on the UI thread because callers may run on other threads;
        // keepScreenOff clears the same flag the same way.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void keepScreenOff()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void openFile(String i_mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(i_mimeType);//text/*// image/* //video/*
        startActivityForResult(Intent.createChooser(intent, "Select file"), SELECT_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == SELECT_FILE_REQUEST_CODE)
        {
            // Cancel or missing data still reaches native code, with empty strings, so a caller
            // waiting on onFileOpened is answered for those outcomes too.
            if (resultCode == RESULT_OK && data != null)
            {
                Uri fileUri = data.getData();
                try
                {
                    String filePath = getFilePath(fileUri);
                    // The path may be null or empty when no rule resolves it, while the URI string
                    // is still passed.
                    onFileOpened(filePath, fileUri.toString());
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                    onFileOpened("", "");
                }
            }
            else
            {
                onFileOpened("", "");
            }
        }
    }


    /**
     * Copies the content behind the URI string i_src into the local file i_dst in 1 KB chunks.
     * Try-with-resources closes both streams; an IOException is only logged, and whatever was
     * written before it stays in the destination file.
     */
    public void copyFile(String i_src, String i_dst)
    {
        ContentResolver cr = getContentResolver();

        try (InputStream in = cr.openInputStream(Uri.parse(i_src));
             OutputStream out = new FileOutputStream(i_dst))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        catch(IOException e)
        {
            Log.w(TAG, "copyFile");
            e.printStackTrace();
        }
    }

    /**
     * Parses the string and delegates to the Uri overload; a URISyntaxException is logged and
     * turned into an empty string, though the delegate itself can still return null.
     */
    public String getFilePath(String uriStr) throws URISyntaxException
    {
        String selectedFilePath = "";
        try
        {
            selectedFilePath = getFilePath(Uri.parse(uriStr));
        } catch (URISyntaxException e)
        {
            Log.w(TAG, "getFilePath URISyntaxException", e);
            e.printStackTrace();
        }
        return selectedFilePath;
    }

    /**
     * Document URIs from known providers are either answered directly or rewritten into a content
     * URI plus a selection, which the shared content branch below then queries. The result is null
     * when no branch returns a value.
     */
    public String getFilePath(Uri uri) throws URISyntaxException
    {
        String selectedFilePath = null;

        String selection = null;
        String[] selectionArgs = null;

        ContentResolver cr = getContentResolver();
        // The MIME type is used only in the log line below.
        String type = cr.getType(uri);

        Log.w(TAG, "getFilePath " + uri.getPath() + " " + uri.getAuthority() + " " + uri.getScheme() + " " + type);

        if (DocumentsContract.isDocumentUri(getApplicationContext(), uri))
        {
            if (isExternalStorageDocument(uri))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                Log.d(TAG, "isExternalStorageDocument " + docId);
                // Ids here have the form "volume:relative/path", e.g. "primary:Music/a.txt" yields
                // the external storage directory followed by "/Music/a.txt".
                String[] split = docId.split(":");
                String volume = split[0];
                if ("primary".equalsIgnoreCase(volume))
                {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                else
                {
                    String non_primary = "";
                    // A secondary volume's root is taken from the second media directory by
                    // cutting its path before "Android"; with only one directory the result stays
                    // an empty string.
                    File extDirs[] = getExternalMediaDirs();
                    if (extDirs.length > 1)
                    {
                        String path = extDirs[1].getAbsolutePath();
                        int pos = path.indexOf("Android");
                        path = path.substring(0, pos);
                        non_primary = path + split[1];
                    }
                    Log.d(TAG, "isExternalStorageDocument non primary " + non_primary);
                    return non_primary;
                }
            } else if (isDownloadsDocument(uri))
            {
                String id = DocumentsContract.getDocumentId(uri);
                // The path is taken from index 4 onward, so "raw:" is expected at the very start,
                // e.g. "raw:/storage/x.txt" gives "/storage/x.txt".
                int id_raw = id.indexOf("raw:");
                if(id_raw != -1)
                {
                    Log.d(TAG, "isDownloadsDocument " + id);
                    return id.substring(4, id.length());
                }

                // check DISPLAY_NAME
                Cursor cursor = cr.query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
                if (cursor != null)
                {
                    try
                    {
                        // A non-empty display name is returned as is, so this case yields a bare
                        // file name rather than a full path; finally closes the cursor on every
                        // exit.
                        if (cursor.moveToFirst())
                        {
                            int fileNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                            if(fileNameIndex != -1)
                            {
                                String displayName = cursor.getString(fileNameIndex);
                                if (displayName != null && !displayName.isEmpty())
                                {
                                    return displayName;
                                }
                            }
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }
                }

                try
                {
                    // A numeric id is appended to the public downloads URI, e.g. id "42" becomes a
                    // URI ending in "/42", which the content branch below queries for DATA.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                }
                catch (NumberFormatException e)
                {
                    Log.w(TAG, "isDownloadsDocument e " + id);
                    e.printStackTrace();
                    // A non-numeric id falls back to the text after its first colon; an id with no
                    // colon leaves uri unchanged and continues to the content branch.
                    int id_num = id.indexOf(":");
                    if(id_num != -1)
                    {
                        return id.substring(id_num + 1, id.length());
                    }
                }
                Log.d(TAG, "isDownloadsDocument2 " + uri.getPath());
            } else if ( isMediaDocument(uri) )
            {
                String docId = DocumentsContract.getDocumentId(uri);
                // Ids have the form "type:rowId": the type picks the MediaStore table and the row
                // id becomes the _id argument, e.g. "image:17" queries the images table for _id
                // 17. An unknown type keeps the document URI but still gets the selection.
                String[] split = docId.split(":");
                String mediaType = split[0];
                if ("image".equals(mediaType))
                {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(mediaType))
                {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(mediaType))
                {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[] { split[1] };
                Log.d(TAG, "isMediaDocument " + uri.getPath());
            }
        }

        // Reached by URIs rewritten above and by content URIs from any other provider.
        if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try
            {
                // For this provider the document id is itself returned as the path.
                if( isLocalStorageDocument( uri ) ) {
                    Log.d(TAG, "isLocalStorageDocument " + DocumentsContract.getDocumentId(uri));
                    return DocumentsContract.getDocumentId(uri);
                }

                // Any failure here, including a null cursor or a missing DATA column, is caught
                // below and falls through to the final return.
                cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                Log.d(TAG, "!isLocalStorageDocument column_index " + column_index);
                if (cursor.moveToFirst())
                {
                    selectedFilePath = cursor.getString(column_index);
                    Log.d(TAG, "content scheme " + selectedFilePath);
                    return selectedFilePath;
                }
            } catch (Exception e)
            {
                Log.w(TAG, "Exception", e);
                e.printStackTrace();
            } finally
            {
                if (cursor != null)
                    cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            Log.d(TAG, "file scheme " + uri.getPath());
            // A file URI already carries the filesystem path.
            return uri.getPath();
        }

        // Always null here, because the only assignment in this method is followed directly by a
        // return.
        return selectedFilePath;
    }

    /**
     * Authority checks that getFilePath uses to pick a branch; each compares the authority with a
     * fixed provider name and is false when the authority is null.
     */
    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isLocalStorageDocument(Uri uri)
    {
        return "com.ianhanniballake.localstorage.documents".equals(uri.getAuthority());
    }
}

/*
 * Runs each request on the IntentService worker thread. The request's extras give the track, its
 * asset folder and the sound type. The type chooses the shared folder and the media-store flag.
 * The track's bytes are copied into a new media-store entry, which then becomes the default sound
 * for that type. The result goes out as a local broadcast. The broadcast action starts as ERROR
 * and becomes RINGTONE_SET only once a media-store uri exists and has been set as the default.
 * IOException and SecurityException are printed and still end in the ERROR broadcast.
 */
package com.mivorio.dev455392.app982378;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm (4): copies it
 * into the shared Ringtones, Notifications or Alarms folder, in the media store as that kind of
 * sound, and sets it as the default. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev455392.app982378.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means the default ringtone.
        final int type = intent.getIntExtra("com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.mivorio.dev455392.app982378.SetRingtoneService.ERROR";
        try {
            final String directory;
            final ContentValues values = new ContentValues();
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            // The stored file is named after the last path segment of the track's url.
            final String name = Uri.parse(item.url).getLastPathSegment();
            // An asset url is looked up under the folder when one is given, so folder "tones" and
            // url "a.ogg" open "tones/a.ogg"; any other item is read from its url.
            final InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension the MimeTypeMap doesn't know still gets a generic audio type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            final Uri uri;
            // From Q on, the entry is inserted first, with RELATIVE_PATH naming the shared folder,
            // and the bytes are written through the resolver. A null insert result skips the copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                // Before Q the file is written first, then registered with its absolute path in
                // DATA so the media store points at it.
                final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the shared folder when it doesn't exist yet.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                // Reached only with a media-store uri, on either branch.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.mivorio.dev455392.app982378.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * The try-with-resources statement closes both streams, even when a read or write fails. The
     * streams were opened by the caller but belong to this method.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}

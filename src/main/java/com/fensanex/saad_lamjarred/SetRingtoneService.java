/*
 * Handles one request per intent on the IntentService worker thread. It takes the file name and
 * MIME type from the item's uri, fills media store columns for the chosen type, opens the source,
 * inserts the row, streams the bytes into it and makes it the default. From Q the media store
 * places the file by relative path; before Q the full path is built here. IO and permission
 * failures end in an ERROR broadcast instead of RINGTONE_SET.
 */
package com.fensanex.saad_lamjarred;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of one type: copies it (an asset of the playlist's folder, or a
 * remote file) to the public folder of that type, registered with the media store, and sets it as
 * the default. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
  private static final String EXTRA_AUDIO_ITEM = "com.fensanex.saad_lamjarred.SetRingtoneService.AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = "com.fensanex.saad_lamjarred.SetRingtoneService.AUDIO_FOLDER";
  /**
   * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
   */
  private static final String EXTRA_RINGTONE_TYPE = "com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_TYPE";
  private static final String BROADCAST_RINGTONE_SET = "com.fensanex.saad_lamjarred.SetRingtoneService.RINGTONE_SET";
  private static final String BROADCAST_ERROR = "com.fensanex.saad_lamjarred.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super(SetRingtoneService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type falls back to a ringtone, and this value decides both the flags and the
    // target folder.
    int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    String result = BROADCAST_RINGTONE_SET;
    try {
      // The last path segment names the copy, so "music/song.mp3" is saved as "song.mp3", and its
      // extension picks the MIME type.
      String fileName = Uri.parse(item.uri).getLastPathSegment();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
      // For a known type exactly one of the three flags is true: type 2, for example, sets only
      // IS_NOTIFICATION. An unlisted type sets none of them but still lands in the ringtones
      // folder.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The media store makes the file in the type's public folder.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicDirectory(ringtoneType));
      } else {
        // Before Q the public folder is created here and the full path goes in DATA, and
        // getContentUriForPath picks the internal or external audio collection from that path.
        File dir = Environment.getExternalStoragePublicDirectory(publicDirectory(ringtoneType));
        dir.mkdirs();
        String path = new File(dir, fileName).getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        collection = MediaStore.Audio.Media.getContentUriForPath(path);
      }

      // The source is opened first, so one that cannot be read registers nothing. Asset paths are
      // relative to the playlist folder; an empty folder uses the uri alone.
      InputStream in = item.isAsset() ? this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream();
      Uri soundUri = this.getContentResolver().insert(collection, values);
      if (soundUri == null) {
        throw new IOException("Unable to register " + fileName);
      }

      // copy closes both streams, and the row becomes the default only after every byte has been
      // written.
      copy(in, this.getContentResolver().openOutputStream(soundUri));
      RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
    } catch (IOException | SecurityException e) {
      e.printStackTrace();
      result = BROADCAST_ERROR;
    }

    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
  }

  /**
   * Maps the type to its public folder, and every value other than notification or alarm goes to
   * ringtones.
   */
  private static String publicDirectory(int ringtoneType) {
    switch(ringtoneType) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return Environment.DIRECTORY_RINGTONES;
    }
  }

  /**
   * Streams in 8 KB chunks until read returns -1, and closes the output and then the input even
   * when a read or write throws.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      out.close();
      in.close();
    }
  }
}

/*
 * Plays a short beep from a raw resource, but only while the ringer is in normal mode. The
 * constructor checks the ringer mode and, if beeping is allowed, builds one prepared MediaPlayer.
 * playBeep starts that player and the completion callback rewinds it for reuse. On an error the
 * callback either finishes the activity or releases the player and rebuilds it through the same
 * ringer check.
 */
package com.gallalio.android.barmaker.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.gallalio.ssaobjia.R;

import java.io.IOException;

/**
 * Plays a beep sound.
 */
public class BeepManager implements
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  private static final String TAG = "a";

  private final Activity activity;
  private MediaPlayer mediaPlayer;
  private boolean playBeep;

  public BeepManager(Activity activity) {
    this.activity = activity;
    this.mediaPlayer = null;
    updateBeepState();
  }

  /**
   * Returns a prepared player on the music stream at one tenth volume. If setting the data source
   * or preparing throws an IOException, it returns null and playBeep does nothing.
   */
  private MediaPlayer createMediaPlayer(Context parentContext){
    MediaPlayer mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    AssetFileDescriptor file = parentContext.getResources().openRawResourceFd(R.raw.beep);
    try {
      mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      file.close();
      mediaPlayer.setVolume(0.1f, 0.1f);
      mediaPlayer.prepare();
    } catch (IOException ioe) {
      Log.w(TAG, ioe);
      mediaPlayer = null;
    }

    return mediaPlayer;
  }

  /**
   * playBeep is re-read on every call. A player is built only when none exists, so repeated calls
   * keep the existing one.
   */
  private synchronized void updateBeepState() {
    AudioManager audioService = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
    playBeep = audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    if (playBeep && mediaPlayer == null) {
      activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      mediaPlayer = createMediaPlayer(activity);
    }
  }

  public final synchronized void playBeep() {
    if (playBeep && mediaPlayer != null) {
      mediaPlayer.start();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // When the beep has finished playing, rewind to queue up another one.
    mp.seekTo(0);
  }

  @Override
  public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
      // the media server died, so finish
      activity.finish();
    } else {
      // possibly media player error, so release and recreate
      mp.release();
      mediaPlayer = null;
      updateBeepState();
    }
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener for it.
    return true;
  }

}

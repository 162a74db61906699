/*
 * Plays the default ringtone, vibrates, wakes the screen and disables the keyguard for an alert.
 * The player, vibrator and locks are kept in static fields so the matching stop methods can
 * release them. Sound and vibration start only when flags in ServiceInitialData allow it, and
 * stopAlert undoes vibration, sound and locks in that order.
 */
package sfz.mobile.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

/**
 * 报警
 *
 */
public class AlertMessage {
    static MediaPlayer mp;
    static MediaPlayer mMediaPlayer;
    static Vibrator mVibrator;
    static AudioManager mAudioManager;
    static Ringtone currentRingtone;
   /**
    * Loudness boost, created only when ServiceInitialData.TYPE is 1.
    */
   static  LoudnessEnhancer le;

    static PowerManager.WakeLock mWakeLock;     // 电源管理器
    static KeyguardManager.KeyguardLock mKeyguardLock;   // 键盘锁

    public static void startBelling(Context context) {
        // Releases any previous player so repeated alerts do not leave several players alive.
        if (mp != null) {
            mp.release();
        }
        mp = new MediaPlayer();

        // 这句定义了播放的是来电还是闹铃还是通知声音
        mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);

        try {
            // Errors are only logged; prepare below then throws IllegalStateException, which the
            // second catch logs.
            mp.setDataSource(context, getSystemDefultRingtoneUri(context));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            mp.prepare();
            if (ServiceInitialData.isRinging&&ServiceInitialData.isRing) {
                if (ServiceInitialData.TYPE==1) {
                    // Session 0 attaches the enhancer to the global output mix, not just this
                    // player.
                    le = new LoudnessEnhancer(0);
                    // Target gain is in millibels, so 3500 means +35 dB.
                    final int gain = 3500;
                    Log.v("SpeakerBoost", "setting loudness boost to " + gain + " in state " + le.getEnabled() + " " + le.hasControl());
                    try {
                        if (le.getEnabled() != (gain > 0)) {
                            le.setEnabled(gain > 0);
                        }
                        le.setTargetGain(gain);
                    } catch (Exception e) {
                        Log.e("SpeakerBoost", "le " + e);
                    }
                }

                // Plays only when both ringing flags are set; otherwise the player is prepared but
                // stays silent.
                mp.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 获得铃声uri
    private static Uri getSystemDefultRingtoneUri(Context context) {
        return RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE);
    }

    public static void stopBelling() {
        // Releases the enhancer only under the same TYPE that created it.
        if (ServiceInitialData.TYPE==1&&le!=null){
            le.release();
        }
        try {
            if (mp != null) {
                // Only a playing player is stopped and reset to idle; any other is left as is.
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.reset();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    public static void startVibrating(Context context) {
        if (!(ServiceInitialData.isRinging&&ServiceInitialData.isVibrate)) {
            return;
        }
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // First value is the delay before vibrating, then off and on times alternate: 22 cycles of
        // 3 s pause and 1 s vibration, about 88 s; -1 below plays it once.
        long[] pattern = {3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000,
                3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000,
                3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000,
                3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000,
                3000, 1000, 3000, 1000};
        mVibrator.vibrate(pattern, -1);
    }

    public static void stopVibrating() {
        if (mVibrator == null) {
            return;
        }
        mVibrator.cancel();
    }

    public static void wakeLock(Context context) {
        // 电源管理器
        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on instead of only keeping it on.
        mWakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "sfz");
        mWakeLock.acquire();
        KeyguardManager kManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = kManager.newKeyguardLock("");
        // 解锁
        mKeyguardLock.disableKeyguard();

        mKeyguardLock.disableKeyguard();
    }

    public static void sleepLock() {
        try {
            // Any exception, including a null lock when wakeLock was never called, is ignored so
            // the keyguard is still re-enabled.
            mWakeLock.release();
        }catch (Exception e){

        }

        if (null != mKeyguardLock) {
            mKeyguardLock.reenableKeyguard();
        }
    }

    public static void stopAlert() {
        AlertMessage.stopVibrating();
        AlertMessage.stopBelling();
        AlertMessage.sleepLock();
    }
}

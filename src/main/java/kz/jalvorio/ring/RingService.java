/*
 * Foreground service that plays the alarm sound and vibration for one reminder at a time.
 * onStartCommand parses the "item" extra, stops any ringing already running, and reports a
 * replaced item with a different key as missed. It then enters the foreground with notification id
 * 20823, starts ringing and posts a DelayedTask 180 seconds later. instance is set in onCreate and
 * cleared in onDestroy only if it still points to this object. onDestroy stops everything and
 * broadcasts "kz.jalvorio.ring.CLOSED" to this package, which RingActivity listens for.
 */
package kz.jalvorio.ring;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.DelayedTask;
import unnamed.StringUtils;
import unnamed.CollectionUtils;
import unnamed.NotificationHelper;

public final class RingService extends Service {
    /**
     * The identity check in onDestroy keeps an older service's teardown from clearing a newer
     * instance.
     */
    public static RingService instance;
    public static long lastStartTime;

    /**
     * Bound to the main looper, so the delayed task runs on the main thread;
     * removeCallbacksAndMessages(null) clears everything this handler holds.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer player;
    public Vibrator vibrator;
    public PowerManager.WakeLock wakeLock;
    public JSONObject activeItem;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every start command; nothing else in this class writes it.
        lastStartTime = System.currentTimeMillis();
        
        JSONObject item = null;
        try {
            String json = intent != null ? intent.getStringExtra("item") : null;
            item = json != null ? new JSONObject(json) : null;
        } catch (Exception ignored) {}

        // Without a parseable item there is nothing to ring, so the service stops;
        // START_NOT_STICKY keeps the system from recreating it with a null intent.
        if (item == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The previous item is captured before stopRinging so it can be reported as missed once
        // the new one takes over; a repeat start for the same key replaces it silently.
        JSONObject prev = activeItem;
        stopRinging();
        activeItem = item;

        if (prev != null && !StringUtils.equals(prev.optString("key"), item.optString("key"))) {
            NotificationHelper.showMissed(this, prev, "ring_missed");
        }

        try {
            Notification notification = NotificationHelper.build(this, item, "ring", true);
            boolean inForeground = false;

            // Android 14+: сначала пробуем тип systemExempted, при неудаче — mediaPlayback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    // Reusing id 20823 means a second start updates the same foreground
                    // notification instead of adding another.
                    startForeground(20823, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                    inForeground = true;
                } catch (Exception e) {
                    Log.w("PlantimeRing", "systemExempted недоступен: " + e);
                }
            }
            if (!inForeground) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(20823, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(20823, notification);
                }
            }
        } catch (Exception e) {
            // звонок не запустился — показываем обычное уведомление и выходим
            Log.w("PlantimeRing", "звонок не запущен: " + e);
            // Clearing activeItem keeps a later start from reporting this failed item again as
            // missed.
            activeItem = null;
            NotificationHelper.showMissed(this, item, "ring_plain");
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // If sound or vibration fails to start, the failure is only logged and the foreground
            // notification stays up.
            startRinging();
        } catch (Exception e) {
            Log.w("PlantimeRing", "мелодия не запущена: " + e);
        }

        // отложенная обработка через 3 минуты
        handler.removeCallbacksAndMessages(null);
        // Clearing first leaves at most one pending DelayedTask, timed from the latest start.
        handler.postDelayed(
            new DelayedTask(this),
            180_000L
        );

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending callbacks are dropped first so the DelayedTask cannot run after the service is
        // gone.
        handler.removeCallbacksAndMessages(null);
        stopRinging();
        if (instance == this) {
            instance = null;
        }
        sendBroadcast(new Intent("kz.jalvorio.ring.CLOSED").setPackage(getPackageName()));
        super.onDestroy();
    }

    /** зазвонить: мелодия по очереди из запасных звуков + вибрация. */
    public final void startRinging() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "plantime:ring");
        // The 190 s timeout outlasts the 180 s delayed task by 10 s and lets the lock lapse on its
        // own if stopRinging is never called.
        wakeLock.acquire(190_000L);

        SharedPreferences prefs = getSharedPreferences("plantime_ring", MODE_PRIVATE);
        String saved = prefs.getString("sound", null);
        // Candidates in priority order: the saved "sound" URI, then the system default alarm,
        // ringtone and notification sounds.
        ArrayList<Uri> sounds = CollectionUtils.listOf(new Uri[]{
                saved != null ? Uri.parse(saved) : null,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        });
        // The first URI that prepares and starts wins; a failure releases that player and moves
        // on, and if every URI fails, player stays null and only vibration runs.
        for (Uri uri : sounds) {
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                mp.setDataSource(this, uri);
                // Looping keeps the sound playing until stopRinging; prepare() is synchronous, so
                // failures surface inside this try.
                mp.setLooping(true);
                mp.prepare();
                mp.start();
                player = mp;
                break;
            } catch (Exception ignored) {
                if (mp != null) {
                    mp.release();
                }
                player = null;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = vm.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            try {
                // The waveform alternates off and on durations: 0 ms off, 800 on, 600 off, 800 on,
                // 600 off; repeat index 0 loops the whole 2,800 ms cycle until cancel.
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 600, 800, 600}, 0));
            } catch (Exception ignored) {}
        }
    }

    public final void stopRinging() {
        try {
            // stop() can throw IllegalStateException in some player states, so it is guarded;
            // release still runs afterward.
            if (player != null) player.stop();
        } catch (Exception ignored) {}
        if (player != null) player.release();
        player = null;
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) {}
        // The isHeld check is needed because the timed acquire may already have expired, and
        // releasing an unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }
}

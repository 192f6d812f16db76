/*
 * Shows a full-screen alarm screen over the lock screen for one reminder, passed as JSON in the
 * "item" extra, and rebuilds that screen whenever a new intent arrives. onCreate sets the window
 * flags and registers closedReceiver for the "kz.jalvorio.ring.CLOSED" broadcast, which
 * RingService sends from its onDestroy; onDestroy unregisters it. showItem parses the JSON into
 * currentItem and builds the whole view tree in code. Each button passes its action code to a
 * listener through button(). With no item, the activity finishes at once.
 */
package kz.jalvorio.ring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionClickListener;
import unnamed.ActionCallback;
import unnamed.RefTaskAction;
import unnamed.CloseReceiver;
import unnamed.SnoozeClickListener;

/** Полноэкранное окно звонка: выключить / +10 мин / +1 час (и «Выполнено» для задачи). */
public final class RingActivity extends Activity {
    /**
     * Assigned at the start of every successful parse in showItem, so it holds the item currently
     * on screen; a parse failure leaves the previous value in place.
     */
    public JSONObject currentItem;

    /**
     * "kz.jalvorio.ring.CLOSED" is the broadcast RingService sends to this package when it is
     * destroyed; the receiver is registered in onCreate and unregistered in onDestroy.
     */
    public final CloseReceiver closedReceiver = new CloseReceiver(this);

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 added per-activity setters for showing over the lock screen and turning the
        // screen on; older releases need the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registration happens before showItem, so if showItem finishes the activity for a missing
        // item, onDestroy still has a registered receiver to remove.
        IntentFilter filter = new IntentFilter("kz.jalvorio.ring.CLOSED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime-registered receiver must declare whether it is exported;
            // NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
            // package-targeted broadcast RingService sends.
            registerReceiver(closedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closedReceiver, filter);
        }
        showItem(getIntent());
    }

    /** Назад не закрывает звонок — нужно нажать кнопку. */
    @Override
    public final void onBackPressed() {}

    /**
     * When an instance already exists, a new alarm arrives here instead of in onCreate; showItem
     * replaces the whole content view, so the screen shows only the newest item.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showItem(intent);
    }

    @Override
    public final void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the failure is ignored so
        // that super.onDestroy always runs.
        try {
            unregisterReceiver(closedReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    public final void showItem(Intent intent) {
        String itemJson = intent != null ? intent.getStringExtra("item") : null;
        // A null intent or a missing "item" extra leaves nothing to show, so the activity closes
        // instead of rendering an empty screen.
        if (itemJson == null) {
            finish();
            return;
        }
        try {
            currentItem = new JSONObject(itemJson);
            // optString and optBoolean return "" and false for absent keys, so missing fields show
            // as blank text and produce the non-task layout.
            String title = currentItem.optString("title");
            String body = currentItem.optString("body");
            String ref = currentItem.optString("ref");
            boolean task = currentItem.optBoolean("task");

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setBackgroundColor(Color.parseColor("#14121f"));
            int pad = dpToPx(28);
            root.setPadding(pad, dpToPx(72), pad, dpToPx(48));

            TextView icon = new TextView(this);
            icon.setText("⏰");
            icon.setTextSize(56);
            icon.setTextColor(Color.WHITE);
            icon.setGravity(Gravity.CENTER);
            root.addView(icon);

            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextSize(28);
            titleView.setTextColor(Color.WHITE);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tp.topMargin = dpToPx(20);
            root.addView(titleView, tp);

            TextView bodyView = new TextView(this);
            bodyView.setText(body);
            bodyView.setTextSize(18);
            bodyView.setTextColor(Color.parseColor("#c7c2e0"));
            bodyView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.topMargin = dpToPx(12);
            root.addView(bodyView, bp);

            // Zero height with weight 1 makes this view take all leftover vertical space, which
            // pushes the buttons to the bottom of the screen.
            View filler = new View(this);
            root.addView(filler, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            LinearLayout.LayoutParams fullBtn = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(64));
            // The integer given to each listener is the only thing that tells the buttons apart: 0
            // for this one, 1 and 2 for the snooze buttons, and 3 for Done.
            root.addView(button(this, "Выключить", "#6d5dfc", new SnoozeClickListener(this, 0)), fullBtn);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Both halves have width 0 and weight 1, so they split the row equally; the 6 dp right
            // and left margins leave a 12 dp gap between them.
            LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dpToPx(56), 1f);
            half.rightMargin = dpToPx(6);
            row.addView(button(this, "+10 мин", "#3a3550", new SnoozeClickListener(this, 1)), half);
            LinearLayout.LayoutParams half2 = new LinearLayout.LayoutParams(0, dpToPx(56), 1f);
            half2.leftMargin = dpToPx(6);
            // Done replaces +1 hour only for a task with a non-empty ref; ref is never null here
            // because optString returns "" for a missing key, so the isEmpty check is the one that
            // decides.
            if (task && ref != null && !ref.isEmpty()) {
                row.addView(button(this, "Выполнено", "#2f7d4f", new RefTaskAction(this, 3, ref)), half2);
            } else {
                row.addView(button(this, "+1 час", "#3a3550", new SnoozeClickListener(this, 2)), half2);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.topMargin = dpToPx(12);
            root.addView(row, rp);

            // setContentView replaces any earlier tree, which is how a repeated showItem call
            // swaps out the previous item's view.
            setContentView(root);
        } catch (JSONException e) {
            // ошибка разбора пробрасывается дальше без обёртки
            throw sneakyThrow(e);
        }
    }

    /**
     * Gives each button a rounded GradientDrawable in the given hex colour; a 32 dp radius is half
     * the 64 dp height of the full-width button, which gives it fully round ends. Color.parseColor
     * throws IllegalArgumentException for a malformed hex string.
     */
    public static final Button button(RingActivity activity, String text, String colorHex, ActionCallback callback) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextSize(20);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(activity.dpToPx(32));
        gd.setColor(Color.parseColor(colorHex));
        b.setBackground(gd);
        b.setOnClickListener(new ActionClickListener(callback));
        return b;
    }

    /**
     * Scales density-independent pixels by the display density and truncates toward zero; at
     * density 2.625, 28 dp gives 73.5, which becomes 73 px.
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown unchanged while the
     * compiler treats it as unchecked at the call site; the RuntimeException return type only lets
     * callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

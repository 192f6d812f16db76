/*
 * Joins a button's click to its ActionCallback.
 */
package unnamed;

import android.view.View;

/** Нажатие кнопки вызывает её действие. */
public final class ActionClickListener implements View.OnClickListener {
    private final ActionCallback callback;

    public ActionClickListener(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.onAction();
    }
}

/*
 * The action a button on the alarm screen runs when it is clicked.
 */
package unnamed;

/** Действие кнопки экрана звонка. */
public interface ActionCallback {
    void onAction();
}

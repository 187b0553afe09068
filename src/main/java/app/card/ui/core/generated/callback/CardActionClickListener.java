package app.card.ui.core.generated.callback;

import android.view.View;

/**
 * The click listener the card bindings set on their views: a click is handed back to the
 * binding with the id of the view's callback, so one binding serves several clickable views.
 */
public final class CardActionClickListener implements View.OnClickListener {

    private final ClickCallback callback;
    private final int sourceId;

    public CardActionClickListener(ClickCallback callback, int sourceId) {
        this.callback = callback;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        callback.onClick(sourceId, view);
    }

    public interface ClickCallback {
        void onClick(int sourceId, View view);
    }
}

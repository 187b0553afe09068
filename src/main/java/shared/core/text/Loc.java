package shared.core.text;

import androidx.annotation.NonNull;
import androidx.core.text.BidiFormatter;

/**
 * Formats text shown in the vision UI kit's lists for the current locale's writing direction, so
 * a title in the other direction (a name, an e-mail address) keeps its own order inside a row.
 */
public final class Loc {

    private static final Loc INSTANCE = new Loc();

    private Loc() {
    }

    @NonNull
    public static Loc getInstance() {
        return INSTANCE;
    }

    @NonNull
    public String format(@NonNull String text) {
        return BidiFormatter.getInstance().unicodeWrap(text);
    }
}

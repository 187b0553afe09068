/*
 * Lets a view supply the clip that pasteText inserts into it.
 */
package app.contract;

import android.content.ClipData;

public interface PasteDataProvider {

    ClipData getPasteData();
}

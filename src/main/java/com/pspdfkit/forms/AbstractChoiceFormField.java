package com.pspdfkit.forms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.jni.NativeFormField;
import com.pspdfkit.internal.jni.NativeFormOption;

import java.util.ArrayList;
import java.util.List;

/** Represents the base class of choice form fields.
 *
 * @see ComboBoxFormField
 */
public abstract class AbstractChoiceFormField extends FormElement {
    /** Cached options, loaded lazily from the native form control. */
    private @Nullable List<FormOption> options;

    AbstractChoiceFormField(int index, NativeFormField nativeFormField) {
        super(index, nativeFormField);
    }

    @NonNull
    List<FormOption> getOptions() {
        // Locking on this guards the lazy load against a concurrent setOptions.
        synchronized (this) {
            // Loaded once; later native changes made outside setOptions are not reflected.
            if (options == null) {
                final ArrayList<NativeFormOption> nativeOptions =
                        getNativeFormFieldWrapper().getNativeFormControl().getOptions();
                options = new ArrayList<>(nativeOptions.size());
                for (NativeFormOption nativeFormOption : nativeOptions) {
                    options.add(new FormOption(nativeFormOption));
                }
            }
            // Returns the live cached list, so callers see and can mutate the cache.
            return options;
        }
    }

    /**
     * Sets new options to a form field.
     *
     * @param options A new array of options to set. Must not be null (but it may be empty to remove all options).
     */
    public void setOptions(@NonNull List<FormOption> options) {
        Preconditions.checkNotNull(options, "options");

        // The cache and the native options are updated under the same lock so readers never see
        // them out of step.
        synchronized (this) {
            // Sync native array with cache.
            options = new ArrayList<>(options);
            if (this.options == null) {
                this.options = new ArrayList<>(options.size());
            } else {
                // The existing list is reused, so lists already handed out by getOptions see the
                // new contents.
                this.options.clear();
            }
            this.options.addAll(options);

            ArrayList<NativeFormOption> nativeOptions = new ArrayList<>(options.size());
            for (int i = 0; i < options.size(); i++) {
                // Only the label and value of each option are passed to the native side.
                nativeOptions.add(new NativeFormOption(options.get(i).getLabel(), options.get(i).getValue()));
            }
            getNativeFormFieldWrapper().getNativeFormControl().setOptions(nativeOptions);
        }
    }
}

/*
 * Fills the card_kv container with the model's key/value pairs and hides the container when there
 * are none. setModel and whole-object change notifications from the LongCardViewModel set bit 1 of
 * mDirtyFlags, while invalidateAll replaces the flags with bit 2; each of these schedules a
 * rebind. executeBindings takes and clears the flags under the object lock and reads the map only
 * when bit 1 or bit 2 is set. It then passes the map to CardBindings.bindKeyValues and sets the
 * container's visibility.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.card.R;

import app.card.binding.CardBindings;
import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;

import java.util.LinkedHashMap;

public class CardKvBindingImpl extends CardKvBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	/**
	 * Bit 1 means the model changed and bit 2 means a full invalidation. The field is guarded by
	 * synchronized(this).
	 */
	private long mDirtyFlags;

	static {
		sIncludes = null;
		sViewsWithIds = null;
	}

	public CardKvBindingImpl(@Nullable DataBindingComponent dataBindingComponent, @NonNull View view) {
		// Only the root view is mapped, into a one-slot array.
		this(dataBindingComponent, view, ViewDataBinding.mapBindings(dataBindingComponent, view, 1, sIncludes, sViewsWithIds));
	}

	private CardKvBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 1, (LinearLayout) bindings[0]);
		mDirtyFlags = -1L;
		this.container.setTag(null);
		setRootTag(root);
		// Leaves mDirtyFlags at exactly bit 2, so the first pass fills the container.
		invalidateAll();
	}

	private boolean onFieldChange(LongCardViewModel model, int fieldId) {
		// Only a whole-object change marks the model dirty. Other property ids return false.
		if (fieldId == BR._all) {
			synchronized (this) {
				mDirtyFlags |= 1L;
			}
			return true;
		}
		return false;
	}

	@Override
	public void setModel(@Nullable LongCardViewModel model) {
		// Registers the new model as observable local field 0.
		updateRegistration(0, model);
		this.model = model;
		synchronized (this) {
			mDirtyFlags |= 1L;
		}
		notifyPropertyChanged(BR.model);
		super.requestRebind();
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object value) {
		boolean set = true;
		if (BR.model == variableId) {
			setModel((LongCardViewModel) value);
		} else {
			set = false;
		}
		return set;
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			if (mDirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			mDirtyFlags = 2L;
		}
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		switch (localFieldId) {
			case 0:
				return onFieldChange((LongCardViewModel) object, fieldId);
		}
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags;
		synchronized (this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0L;
		}

		int visibility = 0;
		LongCardViewModel model = this.model;
		LinkedHashMap<String, String> keyValues = null;

		// For example, a map with two entries gives VISIBLE, while a null model, a null map or an
		// empty map gives GONE.
		if ((dirtyFlags & 3) != 0) {
			if (model != null) {
				keyValues = model.getKeyValues();
			}

			boolean emptyKv = (keyValues == null ? 0 : keyValues.size()) == 0;
			if ((dirtyFlags & 3) != 0) {
				if (emptyKv) {
					dirtyFlags |= 8;
				} else {
					dirtyFlags |= 4;
				}
			}

			// The container is hidden when there are no key/value pairs
			visibility = emptyKv ? View.GONE : View.VISIBLE;
		}

		if ((dirtyFlags & 3) != 0) {
			// Called even when keyValues is null, and before the visibility is set.
			CardBindings.bindKeyValues(container, keyValues);
			container.setVisibility(visibility);
		}
	}
}

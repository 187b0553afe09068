/*
 * Binds a ShortCardViewModel to the card header. The primary icon acts as a close button and is
 * shown only for cancelable cards, and the secondary icon gets the model's icon and image URL.
 * setModel and whole-object change notifications set bit 1 of mDirtyFlags, while invalidateAll
 * sets bit 2; both schedule a rebind. executeBindings takes and clears the flags under the object
 * lock. Bit 2 alone attaches the click listener, while either bit updates the visibility and the
 * secondary image. A tap on the primary icon comes back through onClick, which asks the current
 * model to close the card.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.card.binding.CardBindings;
import app.card.ui.core.generated.callback.CardActionClickListener;
import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.shortcard.ShortCardViewModel;

public class ShortCardHeaderBindingImpl extends ShortCardHeaderBinding implements CardActionClickListener.ClickCallback {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	@NonNull
	private final ConstraintLayout rootLayout;
	@Nullable
	private final android.view.View.OnClickListener clickListener;
	/**
	 * Bit 1 means the model changed and bit 2 means a full invalidation. The field is guarded by
	 * synchronized(this).
	 */
	private long mDirtyFlags;

	static {
		sIncludes = null;
		sViewsWithIds = null;
	}

	public ShortCardHeaderBindingImpl(@Nullable DataBindingComponent dataBindingComponent, @NonNull View view) {
		// Three slots: 0 is the root layout, 1 is the secondary icon and 2 is the primary icon.
		this(dataBindingComponent, view, ViewDataBinding.mapBindings(dataBindingComponent, view, 3, sIncludes, sViewsWithIds));
	}

	private ShortCardHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Slot 2 is passed as the primary icon and slot 1 as the secondary icon, matching the
		// mapped order.
		super(bindingComponent, root, 1, (AppCompatImageView) bindings[2], (AppCompatImageView) bindings[1]);
		mDirtyFlags = -1L;
		this.primaryIcon.setTag(null);
		this.secondaryIcon.setTag(null);
		this.rootLayout = (ConstraintLayout) bindings[0];
		this.rootLayout.setTag(null);
		setRootTag(root);
		// Created once with source id 1 and routed back to this object's onClick.
		this.clickListener = new CardActionClickListener(this, 1);
		// Sets the flags to exactly bit 2, so the first pass attaches the listener and binds the
		// icons.
		invalidateAll();
	}

	private boolean onFieldChange(ShortCardViewModel model, int fieldId) {
		// Only a whole-object change marks the model dirty. Other property ids are ignored.
		if (fieldId == BR._all) {
			synchronized (this) {
				mDirtyFlags |= 1L;
			}
			return true;
		}
		return false;
	}

	@Override
	public void setModel(@Nullable ShortCardViewModel model) {
		// Registers the new model as local field 0 so its notifications reach onFieldChange.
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
			setModel((ShortCardViewModel) value);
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
				return onFieldChange((ShortCardViewModel) object, fieldId);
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
		int icon = 0;
		ShortCardViewModel model = this.model;
		String iconUrl = null;
		boolean cancelable = false;

		// With a null model the defaults stay: not cancelable, icon 0 and a null URL. For example,
		// a cancelable model makes the primary icon VISIBLE; otherwise it is GONE.
		if ((dirtyFlags & 3) != 0) {
			if (model != null) {
				cancelable = model.isCancelable();
				icon = model.getIcon();
				iconUrl = model.getIconUrl();
			}
			if ((dirtyFlags & 3) != 0) {
				if (cancelable) {
					dirtyFlags |= 8;
				} else {
					dirtyFlags |= 4;
				}
			}

			// The primary icon is only shown for cancelable cards
			visibility = cancelable ? View.VISIBLE : View.GONE;
		}

		// Attached only on a full invalidation, which the constructor always performs; ordinary
		// model changes skip this step.
		if ((dirtyFlags & 2) != 0) {
			this.primaryIcon.setOnClickListener(clickListener);
		}

		if ((dirtyFlags & 3) != 0) {
			this.primaryIcon.setVisibility(visibility);
			// Receives icon 0 and a null URL when the model is null.
			CardBindings.bindImageUrl(this.secondaryIcon, icon, iconUrl);
		}
	}

	@Override
	public final void onClick(int sourceId, View view) {
		// Reads the model at tap time, so the model bound when the tap happens is the one closed.
		// With no model the tap does nothing, and sourceId is not checked.
		ShortCardViewModel model = this.model;
		boolean modelNotNull = (model != null);
		if (modelNotNull) {
			model.performCardClose();
		}
	}
}

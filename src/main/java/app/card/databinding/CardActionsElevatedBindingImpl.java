/*
 * Shows an elevated card around an included card_actions layout and hides the card when the
 * LongCardViewModel gives no actions model. The constructor locates the views once through
 * mapBindings. After that, setModel and whole-object change notifications from the model set bit 1
 * of mDirtyFlags, and invalidateAll sets bit 2; each of these schedules a rebind. executeBindings
 * later takes and clears the flags under the object lock, sets the card's visibility, passes the
 * actions model to the included CardActionsBinding and then runs that child's pending bindings.
 * The lifecycle owner, invalidation and pending-binding checks are forwarded to the child as well.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.card.R;
import androidx.lifecycle.LifecycleOwner;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;
import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel;

public class CardActionsElevatedBindingImpl extends CardActionsElevatedBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	@NonNull
	private final CardView cardView;
	@NonNull
	private final LinearLayout actionsLayout;
	@Nullable
	private final CardActionsBinding cardActions;
	/**
	 * Bit 1 means the model was replaced or changed, and bit 2 means a full invalidation. The
	 * field is only read or written inside synchronized(this).
	 */
	private long mDirtyFlags;

	static {
		IncludedLayouts includes = new IncludedLayouts(3);
		sIncludes = includes;
		// The included card_actions layout sits inside the view mapped at index 1, and its binding
		// is stored in slot 2 of the bindings array.
		includes.setIncludes(1, new String[]{"card_actions"}, new int[]{2}, new int[]{R.layout.card_actions});
		sViewsWithIds = null;
	}

	public CardActionsElevatedBindingImpl(@Nullable DataBindingComponent dataBindingComponent, @NonNull View view) {
		// mapBindings fills a three-slot array: 0 is the card view, 1 is the actions layout and 2
		// is the included binding.
		this(dataBindingComponent, view, ViewDataBinding.mapBindings(dataBindingComponent, view, 3, sIncludes, sViewsWithIds));
	}

	private CardActionsElevatedBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Declares one observable local field, id 0, which setModel uses for the model.
		super(bindingComponent, root, 1);
		mDirtyFlags = -1L;
		this.cardView = (CardView) bindings[0];
		this.cardView.setTag(null);
		this.actionsLayout = (LinearLayout) bindings[1];
		this.actionsLayout.setTag(null);
		this.cardActions = (CardActionsBinding) bindings[2];
		// Registers the included binding as part of this one.
		setContainedBinding(this.cardActions);
		setRootTag(root);
		// Replaces the -1 set above with exactly bit 2, so the first executeBindings pass binds
		// everything.
		invalidateAll();
	}

	private boolean onFieldChange(LongCardViewModel model, int fieldId) {
		// Only a whole-object change marks the model dirty. Any other property id returns false
		// and triggers no rebind.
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
		// Registers the new model as local field 0 so that its change notifications reach
		// onFieldChange.
		updateRegistration(0, model);
		this.model = model;
		synchronized (this) {
			mDirtyFlags |= 1L;
		}
		notifyPropertyChanged(BR.model);
		super.requestRebind();
	}

	@Override
	public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
		super.setLifecycleOwner(lifecycleOwner);
		// Gives the included binding the same lifecycle owner as this one.
		cardActions.setLifecycleOwner(lifecycleOwner);
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object value) {
		boolean set = true;
		// Returns false for any other variable id, so the caller can tell the value was not
		// applied.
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
		// Pending work in the included binding also counts as pending here.
		if (cardActions.hasPendingBindings()) {
			return true;
		}
		return false;
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			mDirtyFlags = 2L;
		}
		// Invalidates the child as well, so its views rebind in the same pass as the card.
		cardActions.invalidateAll();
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
		int visibility;
		long dirtyFlags;
		synchronized (this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0L;
		}

		LongCardViewModel model = this.model;
		CardActionViewModel actionsModel = null;

		// Runs only when the model changed or everything was invalidated; otherwise the views are
		// left untouched. For example, a null model leaves actionsModel null, so the card becomes
		// GONE and the child receives null.
		if ((dirtyFlags & 3) != 0) {
			if (model != null) {
				actionsModel = model.getActionsModel();
			}

			boolean actionsEmpty = (actionsModel == null);
			if ((dirtyFlags & 3) != 0) {
				if (actionsEmpty) {
					dirtyFlags |= 8;
				} else {
					dirtyFlags |= 4;
				}
			}

			// The card is hidden when the model has no actions
			visibility = actionsEmpty ? View.GONE : View.VISIBLE;
		} else {
			visibility = 0;
		}

		if ((dirtyFlags & 3) != 0) {
			this.cardView.setVisibility(visibility);
			this.cardActions.setViewModel(actionsModel);
		}
		// Runs after the child's view model is set, so the new value is bound in this same pass;
		// it runs even when no flag here was set.
		ViewDataBinding.executeBindingsOn(cardActions);
	}
}

/*
 * Passes a CardActionViewModel into the included card_actions binding of test_card_actions.
 * setViewModel sets bit 2 of mDirtyFlags, and invalidateAll replaces the flags with bit 4; each
 * schedules a rebind. executeBindings takes and clears the flags under the object lock, gives the
 * view model to the child when either of those bits is set, and then runs the child's bindings.
 * The lifecycle owner, pending-binding checks and invalidation are all forwarded to the child.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.card.R;
import androidx.lifecycle.LifecycleOwner;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel;

public class TestCardActionsBindingImpl extends TestCardActionsBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	/**
	 * Bit 1 is set by a field-0 notification, bit 2 by a new view model and bit 4 by a full
	 * invalidation. The field is guarded by synchronized(this).
	 */
	private long mDirtyFlags;

	static {
		IncludedLayouts includes = new IncludedLayouts(2);
		sIncludes = includes;
		// The included layout sits inside the root view at index 0, and its binding is stored in
		// slot 1.
		includes.setIncludes(0, new String[]{"card_actions"}, new int[]{1}, new int[]{R.layout.card_actions});
		sViewsWithIds = null;
	}

	public TestCardActionsBindingImpl(@Nullable DataBindingComponent dataBindingComponent, @NonNull View view) {
		// Two slots: 0 is the root layout and 1 is the included binding.
		this(dataBindingComponent, view, ViewDataBinding.mapBindings(dataBindingComponent, view, 2, sIncludes, sViewsWithIds));
	}

	private TestCardActionsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 1, (CardActionsBinding) bindings[1], (ConstraintLayout) bindings[0]);
		mDirtyFlags = -1L;
		this.root.setTag(null);
		setRootTag(root);
		// Replaces the -1 with exactly bit 4, so the first pass sets the child's view model.
		invalidateAll();
	}

	private boolean onFieldChange(CardActionsBinding cardActions, int fieldId) {
		if (fieldId == BR._all) {
			synchronized (this) {
				mDirtyFlags |= 1L;
			}
			return true;
		}
		return false;
	}

	@Override
	public void setViewModel(@Nullable CardActionViewModel viewModel) {
		this.viewModel = viewModel;
		synchronized (this) {
			// Bit 2 makes the next pass hand the new view model to the child.
			mDirtyFlags |= 2L;
		}
		notifyPropertyChanged(BR.viewModel);
		super.requestRebind();
	}

	@Override
	public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
		super.setLifecycleOwner(lifecycleOwner);
		// Gives the included binding the same lifecycle owner.
		cardActions.setLifecycleOwner(lifecycleOwner);
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object value) {
		boolean set = true;
		if (BR.viewModel == variableId) {
			setViewModel((CardActionViewModel) value);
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
		// Pending work in the child also counts as pending here.
		if (cardActions.hasPendingBindings()) {
			return true;
		}
		return false;
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			mDirtyFlags = 4L;
		}
		// Invalidates the child too, so its views rebind in the same pass.
		cardActions.invalidateAll();
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		switch (localFieldId) {
			case 0:
				return onFieldChange((CardActionsBinding) object, fieldId);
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

		CardActionViewModel actionsModel = this.viewModel;
		// Mask 6 covers bits 2 and 4. For example, after setViewModel the flags are 2, and 2 & 6 =
		// 2, so the child receives the model.
		if ((dirtyFlags & 6) != 0) {
			this.cardActions.setViewModel(actionsModel);
		}
		// Always runs, even when no flag here was set, so the child's own pending changes are
		// applied.
		ViewDataBinding.executeBindingsOn(cardActions);
	}
}

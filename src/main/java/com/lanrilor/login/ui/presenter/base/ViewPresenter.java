/*
 * Declares how a presenter attaches its view, shows loading, and pauses or resumes.
 */
package com.lanrilor.login.ui.presenter.base;

import com.lanrilor.login.ui.view.BaseView;

public interface ViewPresenter<V extends BaseView>
{
    void setView(V view);
    void setLoading(boolean isLoading);
    void pause();
    void resume();
}

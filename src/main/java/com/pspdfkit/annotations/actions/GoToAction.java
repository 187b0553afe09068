package com.pspdfkit.annotations.actions;

/**
 * Goes to a page of the document.
 */
public class GoToAction extends Action {

    private final int pageIndex;

    public GoToAction(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}

/*
 * An immutable record of where a row sits, built by the adapter for each group or child view.
 * Group rows carry their child count and group position, and child rows carry the last-child flag
 * and their child position. equals compares all four fields.
 */
package com.lanrilor.visionux.ui.stickyheader.data;

public class ViewProperties {
    private boolean isGroup;
    private boolean isLastChild;
    private int childCount;
    private int position;

    ViewProperties(boolean isGroup, boolean isLastChild, int childCount, int position) {
        this.isGroup = isGroup;
        this.isLastChild = isLastChild;
        this.childCount = childCount;
        this.position = position;
    }

    public int getChildCount() {
        return childCount;
    }

    public int getPosition() {
        return position;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public boolean isLastChild() {
        return isLastChild;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ViewProperties)) {
            return false;
        }
        ViewProperties other = (ViewProperties) obj;
        return this.isGroup == other.isGroup &&
                this.isLastChild == other.isLastChild &&
                this.childCount == other.childCount &&
                this.position == other.position;
    }
}

package com.pspdfkit.document;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.internal.Preconditions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** An element that appears in the outline - table of contents. */
public class OutlineElement {

  /**
   * Opaque black as an ARGB int: alpha 0xFF, red, green and blue 0.
   */
  public static final int DEFAULT_COLOR = 0xFF000000;
  @Nullable private final Action action;
  @Nullable private final String pageLabel;
  @NonNull private final String title;
  @ColorInt private final int color;
  private final int style;
  private final boolean expanded;
  @NonNull private final List<OutlineElement> children;

  @Nullable
  public Action getAction() {
    return action;
  }

  @NonNull
  public List<OutlineElement> getChildren() {
    return children;
  }

  @ColorInt
  public int getColor() {
    return color;
  }

  @Nullable
  public String getPageLabel() {
    return pageLabel;
  }

  public int getStyle() {
    return style;
  }

  @NonNull
  public String getTitle() {
    return title;
  }

  public boolean isExpanded() {
    return expanded;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (!(o instanceof OutlineElement)) return false;

    OutlineElement that = (OutlineElement) o;

    if (color != that.color) return false;
    if (style != that.style) return false;
    if (children.size() != that.children.size()) return false;
    // Equality compares only action, title, color, style and the number of children; the children
    // themselves, page label and expanded state are ignored, so two elements with different
    // subtrees of the same size can be equal.
    if (!Objects.equals(action, that.action)) return false;
    return Objects.equals(title, that.title);
  }

  @Override
  public int hashCode() {
    int result = title.hashCode();
    result = 31 * result + color;
    result = 31 * result + style;
    result = 31 * result + (action != null ? action.hashCode() : 0);
    // Only the number of children is hashed, not the children themselves.
    result = 31 * result + children.size();
    // Hashing only the child count keeps this consistent with equals, which compares the child
    // count but not the children: elements that compare equal have the same number of children
    // and so hash equal.
    return result;
  }

  @NonNull
  @Override
  public String toString() {
    return "OutlineElement{"
        + "action="
        + action
        + ", title='"
        + title
        + '\''
        + ", color="
        + color
        + ", style="
        + style
        + '}';
  }

  @Retention(RetentionPolicy.SOURCE)
  public @interface Marker {}

  private OutlineElement(
      @NonNull String title,
      int color,
      int style,
      boolean expanded,
      @Nullable Action action,
      @Nullable String pageLabel,
      @NonNull List<OutlineElement> children) {
    this.title = title;
    this.color = color;
    this.style = style;
    // The list is stored as given. When set through setChildren it is a fresh ArrayList, but that
    // list stays mutable through getChildren, and without setChildren it is the immutable empty
    // list.
    this.children = children;
    this.action = action;
    this.pageLabel = pageLabel;
    this.expanded = expanded;
  }

  /** Outline element builder. */
  public static final class Builder {

    @NonNull private String title;
    @ColorInt private int color = DEFAULT_COLOR;
    private int style = 0;
    private boolean expanded = false;
    @Nullable private Action action = null;
    @Nullable private String pageLabel = null;
    /**
     * An element built without setChildren shares the immutable empty list, so adding to
     * getChildren() on it throws.
     */
    @NonNull private List<OutlineElement> children = Collections.emptyList();

    /**
     * Create outline element builder with the given title.
     *
     * @param title The title of the new element.
     */
    public Builder(@NonNull String title) {
      // The cast selects the Object overload of the precondition check.
      Preconditions.requireArgumentNotNull(title, "title");
      this.title = title;
    }

    /**
     * Create outline element builder which will automatically set a go-to action and the page
     * label for the given page index on the new element.
     *
     * @param document The document that contains the given page index.
     * @param title The title of the new element.
     * @param pageIndex The page index that will be added to the new element.
     */
    public Builder(@NonNull PdfDocument document, @NonNull String title, int pageIndex) {
      Preconditions.requireArgumentNotNull(document, "document");
      Preconditions.requireArgumentNotNull(title, "title");

      this.title = title;

      this.action = new GoToAction(pageIndex);
      // The label is looked up once here, so a later setPageLabel or setAction call can leave
      // label and action pointing at different pages.
      this.pageLabel = document.getPageLabel(pageIndex, false);
    }

    @NonNull
    public OutlineElement build() {
      // Each build call reuses the same children list, so elements built from one builder share
      // it.
      return new OutlineElement(title, color, style, expanded, action, pageLabel, children);
    }

    @NonNull
    public Builder setAction(@Nullable Action action) {
      this.action = action;
      return this;
    }

    @NonNull
    public Builder setChildren(@NonNull List<OutlineElement> children) {
      Preconditions.requireArgumentNotNull(children, "children");
      // Copying detaches the builder from the caller's list, so later changes to that list do not
      // reach this builder or elements built afterwards.
      this.children = new ArrayList<>(children);
      return this;
    }

    @NonNull
    public Builder setColor(@ColorInt int color) {
      this.color = color;
      return this;
    }

    @NonNull
    public Builder setExpanded(boolean expanded) {
      this.expanded = expanded;
      return this;
    }

    @NonNull
    public Builder setPageLabel(@Nullable String pageLabel) {
      this.pageLabel = pageLabel;
      return this;
    }

    @NonNull
    public Builder setStyle(int style) {
      this.style = style;
      return this;
    }

    @NonNull
    public Builder setTitle(@NonNull String title) {
      Preconditions.requireArgumentNotNull(title, "title");
      this.title = title;
      return this;
    }
  }
}

/*
 * Immutable pair of a label and an enabled flag for one feedback choice; FeedbackSpinnerAdapter
 * shows the label in each spinner row.
 */
package k.a.feedback;

/**
 * Holds information for an individual feedback choice
 */
public class FeedbackOption {

    private final String label;
    private final boolean enabled;

    public FeedbackOption(String label, boolean enabled) {
        this.enabled = enabled;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

}

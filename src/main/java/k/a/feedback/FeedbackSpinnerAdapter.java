/*
 * Spinner adapter that draws each FeedbackOption from one inflated row layout, showing only its
 * label. getView and getDropDownView both go to getCustomView, so the closed spinner and its
 * drop-down rows look the same, and a recycled view is reused when one is passed in.
 */
package k.a.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrilor.core.R;

import java.util.List;

/**
 * This class implements a custom adapter for defining the structure of the
 * custom arrayAdapters to be sent to a view.
 */
public class FeedbackSpinnerAdapter extends ArrayAdapter<FeedbackOption> {

    private List<FeedbackOption> items;
    private Context context;
    LayoutInflater inflater;

    public FeedbackSpinnerAdapter(Context context, int viewResourceId, List<FeedbackOption> items) {
        super(context, viewResourceId, items);
        this.items = items;
        this.context = context;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public FeedbackOption getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        // Hides the last option unless it is the only one: 4 options show 3 rows, while a single
        // option still shows 1.
        if (super.getCount() == 1) {
            return 1;
        }
        return super.getCount() - 1;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView= inflater.inflate(R.layout.awsdk_feedback_spinner_item, parent, false);
        }

        // Reads from the list given to the constructor; only the label is shown, and the enabled
        // flag does not change the row.
        FeedbackOption fbOpt = items.get(position);
        TextView textLabel = (TextView)convertView.findViewById(R.id.awsdk_spinnerText);
        textLabel.setText(fbOpt.getLabel());

        return convertView;
    }

}

/*
 * Works like the regular button row but inflates a small-text layout. It shows a label and reuses
 * a recycled view through a tagged view holder. Only in the standard layout type does it attach
 * its click listener and stay visible; any other layout type hides the row and removes the
 * listener.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortabex.R;

/**
 * Ein Klickbarer Button. Der Text dieses Buttons erscheint in kleiner Schrift.
 */
public class EDButtonSmallTextElement implements EDElement{
    private LayoutInflater inflater;
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    private View.OnClickListener listener;
    private String labelText;

    public EDButtonSmallTextElement(Context context, String labelText, View.OnClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.labelText = labelText;
        this.listener = listener;
        // Standard is the starting layout type, so the row is shown and clickable until
        // setLayoutType changes it.
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public int getViewType() {
        // Reports the same view type ordinal as the regular button element.
        return EDElementType.EDELEMENT_TYPE_BUTTON.ordinal();
    }

    @Override
    public View getElementView(View convertView) {
        EDButtonSmallTextElement.ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ed_buttonelement_smalltext, null);
            holder = new EDButtonSmallTextElement.ViewHolder((TextView)convertView.findViewById(R.id.text_label), (RelativeLayout)convertView.findViewById(R.id.layout));
            // The holder kept in the tag saves the findViewById lookups when this view comes back
            // as convertView.
            convertView.setTag(holder);
        } else {
            holder = (EDButtonSmallTextElement.ViewHolder)convertView.getTag();
        }
        holder.textLabel.setText(labelText);

        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD){
            holder.layout.setOnClickListener(listener);
            convertView.setVisibility(View.VISIBLE);
        } else {
            holder.layout.setOnClickListener(null);
            // Removing the listener as well as hiding the row means a hidden row cannot fire the
            // action.
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType type) {
        eDAdapterLayoutType = type;
    }

    private static class ViewHolder {
        final TextView textLabel;
        final RelativeLayout layout;

        private ViewHolder(TextView textLabel, RelativeLayout layout) {
            this.textLabel = textLabel;
            this.layout = layout;
        }
    }
}

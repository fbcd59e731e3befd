/*
 * Shows a labelled, clickable row in the easy dialog list, reusing a recycled row view through a
 * view holder instead of inflating again. The layout type decides whether the row is active: the
 * standard type attaches the click listener and shows the row, and any other type detaches the
 * listener and hides the row.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortabex.R;

/**
 * Ein Klickbarer Button.
 */
public class EDButtonElement implements EDElement{
    private LayoutInflater inflater;
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    private View.OnClickListener listener;
    private String labelText;

    public EDButtonElement (Context context, String labelText, View.OnClickListener listener){
        this.inflater = LayoutInflater.from(context);
        this.labelText = labelText;
        this.listener = listener;
        // Rows start in the standard layout, so they are visible and clickable until setLayoutType
        // switches them.
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public int getViewType() {
        // The enum ordinal serves as the numeric view type id.
        return EDElementType.EDELEMENT_TYPE_BUTTON.ordinal();
    }

    @Override
    public View getElementView(View convertView) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ed_buttonelement, null);
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.text_label), (RelativeLayout)convertView.findViewById(R.id.layout));
            // Storing the holder in the tag lets a recycled view skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.textLabel.setText(labelText);

        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD){
            holder.layout.setOnClickListener(listener);
            convertView.setVisibility(View.VISIBLE);
        } else {
            // Clearing the listener keeps a hidden, recycled row from still answering clicks.
            holder.layout.setOnClickListener(null);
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

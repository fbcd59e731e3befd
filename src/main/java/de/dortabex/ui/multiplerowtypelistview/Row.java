/*
 * Contract for one list row that builds its own view and reports its view-type index.
 */
package de.dortabex.ui.multiplerowtypelistview;

import android.view.View;

public interface Row {

    View getView(View convertView);

    int getViewType();
}

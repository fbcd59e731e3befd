/*
 * Contract that easy-dialog rows implement to render and recycle their view.
 */
package de.dortabex.ui.easydialog;

import android.view.View;

public interface EDElement {

	boolean isSelected ();
	
	int getViewType ();
	
	View getElementView(View convertView);

	void setLayoutType(EDAdapter.EDAdapterLayoutType type);
}

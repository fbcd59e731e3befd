package de.dortabex.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.dortabex.R;

/**
 * 
 * ProgressBar-Dialog, ähnlich einer horizontalen Fortschrittsanzeige.
 * 
 */
public class AdvancedProgressBarDialog extends ProgressDialog {

	public AdvancedProgressBarDialog(Context context) {
		super(context, R.style.AdvancedProgressDialog);
	}

	/**
	 * Startet die Anzeige des Dialogs
	 * 
	 * @param context
	 * @param max
	 *            Maximaler Wert der Fortschrittsanzeige
	 * @param onCancelClick
	 *            Listener, sobald der "Abbrechen"-Button geklickert wurde
	 * @return
	 */
	public static AdvancedProgressBarDialog show(Context context, int max, OnClickListener onCancelClick) {
		AdvancedProgressBarDialog progressDialog = new AdvancedProgressBarDialog(context);

		// The horizontal style has to be set before show(), because the dialog builds its layout
		// when it is first shown.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(max);
		// onCancelClick is the only hook for the cancel button.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), onCancelClick);
		progressDialog.show();

		return progressDialog;
	}

}

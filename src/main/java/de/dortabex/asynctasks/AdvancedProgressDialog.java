package de.dortabex.asynctasks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.dortabex.R;

/**
 * 
 * Erweiterter ProgressDialog, vom Aussehen her so wie normale AlertDialogs mit Titel
 * 
 */
public class AdvancedProgressDialog extends Dialog {

	/**
	 * Uses the same style as AdvancedProgressBarDialog, so both progress dialogs look alike.
	 */
	public AdvancedProgressDialog(Context context) {
		super(context, R.style.AdvancedProgressDialog);
	}
	
	/**
	 * Defaults to a dialog that is not indeterminate, cannot be cancelled and has no cancel
	 * listener.
	 */
	public static AdvancedProgressDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static AdvancedProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false);
	}

	public static AdvancedProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	/**
	 * Startet die Anzeige des Dialogs
	 * 
	 * @param context
	 * @param title
	 *            Titel des Fensters
	 * @param message
	 *            Angezeigte Message
	 * @param indeterminate
	 *            Nicht-deterministische Fortschrittsanzeige?
	 * @param cancelable
	 *            Kann Fenster mit der Zurück-Taste abgebrochen werden?
	 * @param cancelListener
	 *            Listener der aufgerufen wird, sofern das Fenster abgebrochen wird
	 * @return
	 */
	public static AdvancedProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		AdvancedProgressDialog dialog = new AdvancedProgressDialog(context);
		// With cancelable false, the Back key does not close the dialog, so cancelListener is not
		// called from there.
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);

		dialog.setTitle(title);
		// The only content is a ProgressBar created in code with its default style, sized to wrap
		// its content below the title.
		dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// TODO: Set message

		dialog.show();

		return dialog;
	}

}

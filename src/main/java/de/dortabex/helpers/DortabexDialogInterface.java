package de.dortabex.helpers;

/**
 * Callback for the app's dialogs. The parameter depends on the dialog (an Integer, Boolean,
 * String or null).
 */
public interface DortabexDialogInterface {

    void positiveClicked(Object param);

    void negativeClicked(Object param);

    void neutralClicked(Object param);
}

/*
 * Value holder exposing a raw value, selection state and text.
 */
package de.dortabex.ui.easydialog;

public interface EDObject {
	public Object getValue();
	public boolean isSelected();
	public String toString();
}

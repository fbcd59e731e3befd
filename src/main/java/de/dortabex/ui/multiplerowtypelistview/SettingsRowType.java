/*
 * Lists the three row kinds; each row class reports its constant's ordinal as its view type.
 */
package de.dortabex.ui.multiplerowtypelistview;

public enum SettingsRowType {
    ITEM_TYPE_CATEGORY,
    ITEM_TYPE_STANDARD_SELECTABLE,
    ITEM_TYPE_STANDARD_LABEL
}

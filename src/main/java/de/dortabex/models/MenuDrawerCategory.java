package de.dortabex.models;

/**
 * Header row of the side drawer.
 */
public class MenuDrawerCategory {

    private String title;

    public MenuDrawerCategory(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

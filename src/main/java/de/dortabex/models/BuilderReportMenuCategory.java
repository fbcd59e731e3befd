package de.dortabex.models;

/**
 * Header row of the builder report menu.
 */
public class BuilderReportMenuCategory {

    private String title;

    public BuilderReportMenuCategory(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

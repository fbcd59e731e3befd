package de.dortabex.models;

/**
 * Entry of the side drawer. The tag is the tag of the fragment the entry opens.
 */
public class MenuDrawerItem {

    private String title;
    private int iconResource;
    private String tag;

    public MenuDrawerItem(String title, int iconResource, String tag) {
        this.title = title;
        this.iconResource = iconResource;
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getTag() {
        return tag;
    }
}

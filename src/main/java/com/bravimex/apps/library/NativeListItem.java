/*
 * Holds the data for one row of a native list: an image, title, description and status texts with
 * their colours, a tag, a progress value, an opacity and an optional list of overflow entries.
 * Each of the three constructors fills one image source, a resource id, a Drawable or a URL, and
 * leaves the others at 0 or null, so a reader can tell which one to use by checking them in turn.
 * Opacity starts at 1 and progress at 0, and both can be changed later; the other fields stay as
 * built, apart from added overflow entries.
 */
package com.bravimex.apps.library;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class NativeListItem {
    private int imageResourceId;
    private Drawable imageDrawable;
    private String imageURL;
    private String title;
    private String titleColor;
    private String description;
    private String status;
    private String statusColor;
    private String tag;
    private int progressPercent;
    private Float thisOpacity;

    private ArrayList<NativeListItemOverflow> overflowItems;

    public NativeListItem(int imageResource, String title, String titleColor, String description, String status, String statusColor, ArrayList<NativeListItemOverflow> overflow, String tag){
        imageResourceId = 0;
        imageDrawable = null;
        // A resource id of 0 reads the same as no resource, since 0 is also the unset value.
        imageResourceId = imageResource;
        this.title = title;
        this.description = description;
        this.status = status;
        // The list is kept by reference, so later changes through the caller's list or
        // addOverflowItem show in both places; it may be null.
        overflowItems = overflow;
        this.titleColor = titleColor;
        this.statusColor = statusColor;
        this.tag = tag;
        thisOpacity = 1f;
        progressPercent = 0;
    }

    public NativeListItem(Drawable drawable, String title, String titleColor, String description, String status, String statusColor, ArrayList<NativeListItemOverflow> overflow, String tag){
        imageResourceId = 0;
        imageDrawable = null;
        imageDrawable = drawable;
        this.title = title;
        this.description = description;
        this.status = status;
        overflowItems = overflow;
        this.titleColor = titleColor;
        this.statusColor = statusColor;
        this.tag = tag;
        thisOpacity = 1f;
        progressPercent = 0;
    }

    public NativeListItem(String imageUrl, String title, String titleColor, String description, String status, String statusColor, ArrayList<NativeListItemOverflow> overflow, String tag){
        imageResourceId = 0;
        imageDrawable = null;
        imageURL = imageUrl;
        this.title = title;
        this.description = description;
        this.status = status;
        overflowItems = overflow;
        this.titleColor = titleColor;
        this.statusColor = statusColor;
        this.tag = tag;
        thisOpacity = 1f;
        progressPercent = 0;
    }

    public void addOverflowItem(NativeListItemOverflow overflowItem){
        // Creates the list on first use when the item was built with null.
        if(overflowItems == null)
            overflowItems = new ArrayList<>();
        overflowItems.add(overflowItem);
    }

    public String getDescription() {
        return description;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getImageURL() {
        return imageURL;
    }

    public Float getOpacity(){return thisOpacity;}

    /**
     * Can return null if the item was built with null and nothing was added since.
     */
    public ArrayList<NativeListItemOverflow> getOverflowItems() {
        return overflowItems;
    }

    public int getProgressPercent(){return progressPercent;}

    public String getStatus() {
        return status;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setOpacity(Float f){thisOpacity = f;}

    /**
     * Stored as given, with no clamping to 0–100.
     */
    public void setProgressPercent(int progress){progressPercent = progress;}
}

/*
 * Holds one overflow entry of a list item: text shown before and after, a text colour, and an icon
 * given either as a URL or as a drawable resource id.
 */
package com.bravimex.apps.library;

public class NativeListItemOverflow {
    private String preText;
    private String postText;
    private String iconUrl;
    private String textColor;
    private int resDrawId;

    public NativeListItemOverflow(String preText, String postText, String textColor, String iconUrl){
        this.preText = preText;
        this.postText = postText;
        this.iconUrl = iconUrl;
        this.textColor = textColor;
    }

    /**
     * This constructor leaves iconUrl null, and the URL one leaves the resource id at 0, which is
     * how a reader tells the two apart.
     */
    public NativeListItemOverflow(String preText, String postText, String textColor, int resourceDrawableId){
        this.preText = preText;
        this.postText = postText;
        resDrawId = resourceDrawableId;
        this.textColor = textColor;
    }

    public int getIconResource() {
        return resDrawId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPostText() {
        return postText;
    }

    public String getPreText() {
        return preText;
    }

    public String getTextColor() {
        return textColor;
    }
}

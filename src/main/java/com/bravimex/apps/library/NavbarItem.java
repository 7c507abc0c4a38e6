/*
 * Holds one navbar entry: a label, optional icon name, color and a tag that the fragment uses to
 * route clicks, plus divider, ad and progress-meter flags. The string constructor resolves the
 * icon name to a drawable through IconSetter. The int constructor takes a drawable directly and
 * leaves the icon name null.
 */
package com.bravimex.apps.library;

public class NavbarItem {
    private String text;
    private String icon;
    private String color;
    private int drawable;
    private String tag;
    private boolean isDivider = false;
    private boolean isAd = false;
    private boolean useMeter = false;
    private int meterPercent = 0;

    public NavbarItem(String text, String icon, String color, String tag) {
        this.text = text;
        this.icon = icon;
        this.color = color;
        this.tag = tag;
        this.drawable = IconSetter.GetIconResource(icon);
    }

    public NavbarItem(String text, int drawableResource, String color, String tag) {
        this.text = text;
        this.icon = null;
        this.color = color;
        this.tag = tag;
        this.drawable = drawableResource;
    }

    public String getColor() {
        return this.color;
    }

    public int getDrawable() {
        return this.drawable;
    }

    public String getIcon() {
        return this.icon;
    }

    public boolean getIsAd() {
        return this.isAd;
    }

    public boolean getIsDivider() {
        return this.isDivider;
    }

    public int getMeterPercent() {
        return this.meterPercent;
    }

    public String getTag() {
        return this.tag;
    }

    public String getText() {
        return this.text;
    }

    public boolean getUsesMeter() {
        return this.useMeter;
    }

    public void setIsAd(boolean isAd) {
        this.isAd = isAd;
    }

    public void setIsDivider(boolean isDivider) {
        this.isDivider = isDivider;
    }

    /**
     * Turns the meter on for any positive percent. A later call with zero or less keeps it on and
     * only stores the new value.
     */
    public void setMeterPercent(int meterPercent) {
        this.meterPercent = meterPercent;
        if (meterPercent > 0) {
            this.useMeter = true;
        }
    }
}

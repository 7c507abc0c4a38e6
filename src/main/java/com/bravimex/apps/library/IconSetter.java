package com.bravimex.apps.library;

/**
 * Maps the icon names that navbar rows use to their drawables.
 */
public class IconSetter {
    /**
     * Returns 0, no icon, for a null or unknown name.
     */
    public static int GetIconResource(String icon) {
        if (icon == null) {
            return 0;
        }
        switch (icon) {
            case "share":
                return R.drawable.navbar_share;
            case "sponsor":
                return R.drawable.navbar_sponsor;
            case "feedback":
                return R.drawable.navbar_feedback;
            case "info":
                return R.drawable.navbar_info;
            case "premium":
                return R.drawable.navbar_premium;
            case "lock":
                return R.drawable.navbar_lock;
            case "shop":
                return R.drawable.navbar_shop;
            default:
                return 0;
        }
    }
}

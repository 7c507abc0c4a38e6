/*
 * Builds and drives a side navigation panel: the layout is inflated in onCreateView, then
 * initNavbar wires the account button, social buttons and theme colors and builds the command
 * list. Each time a setter changes state, the list is rebuilt from primary commands, supplemental
 * commands and built-in entries; the TV, premium, sponsor and category flags decide which built-in
 * entries appear. Taps are routed by item tag: a few built-in tags open dialogs here, and any
 * other item goes to the registered onItemSelectedListener. initNavbar needs the view to exist, so
 * it must run after onCreateView.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NavbarFragment extends Fragment {
    /**
     * Receives list taps not handled here, and premium requests. While it is null, taps on the
     * list do nothing at all, including taps on built-in entries.
     */
    private onItemSelectedListener navItemSelected;

    /**
     * The list actually shown. gooseUpBottomCommands rebuilds it from scratch, and click positions
     * index into it.
     */
    private ArrayList<NavbarItem> bottomCommands;
    /**
     * Primary entries, always placed first in the list.
     */
    private ArrayList<NavbarItem> topCommands;
    /**
     * Entries added by addSupplementalCommand, placed after the primary ones.
     */
    private ArrayList<NavbarItem> supplementalCommands;

    /**
     * When false, the premium and license entries and the social area are dropped, and a donation
     * entry may appear instead.
     */
    private boolean premiumVisibility = true;
    private boolean sponsorVisibility = true;

    private String appDescription = null;
    private boolean isTvDevice = false;
    private boolean forceDarkForeground = false;
    private boolean forceLightForeground = false;
    private String premiumCustomText = null;
    private String categoryText = null;
    private String categoryIcon = null;
    private boolean hideCategoryList = false;
    private boolean darkMode = false;
    /**
     * Set once a feature image has been given; until then the image stays hidden at any screen
     * height.
     */
    private boolean navbarFeatureSet = false;

    /**
     * Supplies the app name, version, platform, market id and API key; set by initNavbar.
     */
    private ApeAppsPromotion aap;

    /**
     * Created in initNavbar. Its presence adds the About entry and enables the account dialogs.
     */
    private ApeAppsAccountHelper aaah;

    public NavbarFragment() {

    }

    private ImageView apeAppsLoginIcon;
    private TextView apeAppsLoginText;
    private LinearLayout llApeAppsLoginButtonHolder;
    private LinearLayout llSocialArea;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public void setForceDarkForeground(boolean forceDarkForeground) {
        this.forceDarkForeground = forceDarkForeground;
    }

    public void setForceLightForeground(boolean forceLightForeground) {
        this.forceLightForeground = forceLightForeground;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navbar, container, false);
    }

    /**
     * Every view lookup here goes through getView(), so this must run after onCreateView. The
     * account helper is created before the list is rebuilt so that the About entry is included.
     */
    public void initNavbar(boolean isTvDevice, String appDescription, ApeAppsPromotion aap, boolean hideCategoryList, boolean darkMode) {
        this.isTvDevice = isTvDevice;
        this.hideCategoryList = hideCategoryList;
        this.darkMode = darkMode;
        this.aap = aap;

        aaah = new ApeAppsAccountHelper(getActivity(), aap.getAppName(), aap.getApeMarketId(), aap.getApeAppsApiKey(), this.isTvDevice, this.darkMode);
        aaah.setOnLoginStatusListener(apeAppsLoginListener);

        aaah.setOnPremiumRequestedListener(onPremiumRequested);

        // The stored description is built from the promotion's name and version; e.g. name Notes
        // and version 2.1 give "Notes v2.1 for Android.".
        this.appDescription = this.aap.getAppName() + " v" + this.aap.getAppVersion() + " for Android.";


        // Supplemental entries are cleared and primary entries reset before the rebuild; aaah now
        // exists, so About is added.
        resetSupplementalCommands();
        topCommands = new ArrayList<>();
        gooseUpBottomCommands();

        // On TV the root is cast to LinearLayout to drop its shadow; a failure there is only
        // printed, so setup continues.
        if (this.isTvDevice) {
            try {
                ((LinearLayout) getView()).setElevation(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        llSocialArea = getView().findViewById(R.id.navbar_social_area);

        llApeAppsLoginButtonHolder = getView().findViewById(R.id.llApeAppsLoginButtonHolder);
        apeAppsLoginText = getView().findViewById(R.id.tvApeAppsLoginText);
        apeAppsLoginIcon = getView().findViewById(R.id.ivApeAppsLoginIcon);

        TextView findUsNavbar = getView().findViewById(R.id.tvFindUsNavbar);
        // The find-us label is shown only for platform "2".
        if (!aap.getPlatform().contentEquals("2")) {
            findUsNavbar.setVisibility(View.GONE);
        }

        if (isTvDevice || darkMode) {
            findUsNavbar.setTextColor(Color.WHITE);
        } else {
            findUsNavbar.setTextColor(Color.BLACK);
        }

        ImageView facebookImageView = getView().findViewById(R.id.navbar_social_area_facebook);
        facebookImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapps"));
                startActivity(browserIntent);
            }
        });
        ImageView twitterImageView = getView().findViewById(R.id.navbar_social_area_twitter);
        twitterImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleapps"));
                startActivity(browserIntent);
            }
        });
        ImageView youtubeImageView = getView().findViewById(R.id.navbar_social_area_youtube);
        youtubeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/sampleapps"));
                startActivity(browserIntent);
            }
        });
        ImageView hangarImageView = getView().findViewById(R.id.navbar_social_area_hangar);
        hangarImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCsampleappschannel0000"));
                startActivity(browserIntent);
            }
        });


        // The social area is hidden here on TV or when premium entries are hidden. An earlier
        // setPremiumVisibility(false) could not hide it because llSocialArea was still null.
        if (this.isTvDevice || !this.premiumVisibility) {
            llSocialArea.setVisibility(View.GONE);
        }


        // On TV, focus is shown by a background tint: white at alpha 40 of 255 on dark, black at
        // alpha 60 on light. Losing focus clears it to transparent.
        if (darkMode) {
            apeAppsLoginText.setTextColor(Color.WHITE);
            if (isTvDevice) {
                llApeAppsLoginButtonHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.argb(40, 255, 255, 255));
                        } else {
                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });
            }
        } else {
            apeAppsLoginText.setTextColor(Color.BLACK);
            if (isTvDevice) {
                llApeAppsLoginButtonHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.argb(60, 0, 0, 0));
                        } else {
                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });
            }
        }
        // An API key of "0" hides the account button. Otherwise a tap opens account options when
        // signed in and the login dialog when not.
        if (aap.getApeAppsApiKey().contentEquals("0")) {
            llApeAppsLoginButtonHolder.setVisibility(View.GONE);
        } else {
            llApeAppsLoginButtonHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (aaah.getIsAccountLoggedIn()) {
                        aaah.showAccountOptionsDialog(darkMode, isTvDevice);
                    } else {
                        aaah.presentLoginDialog();
                    }
                }
            });
        }


        // Applies the feature-image height rule once the view is wired.
        orientationDidChange();

    }

    /**
     * Requires initNavbar to have run, since llSocialArea is looked up there.
     */
    public void hideSocialButtons() {
        llSocialArea.setVisibility(View.GONE);
    }

    public void resetSupplementalCommands() {
        this.supplementalCommands = new ArrayList<>();
    }

    /**
     * Each addition rebuilds the whole list, so adding n items rebuilds it n times.
     */
    public void addSupplementalCommand(NavbarItem n) {
        if (this.supplementalCommands == null) {
            resetSupplementalCommands();
        }
        this.supplementalCommands.add(n);
        gooseUpBottomCommands();

    }

    // Rebuilds the navbar list from the primary, supplemental and built-in entries.
    private void gooseUpBottomCommands() {
        this.bottomCommands = new ArrayList<>();

        if (this.topCommands == null) {
            this.topCommands = new ArrayList<>();
        }

        if (this.supplementalCommands == null) {
            this.supplementalCommands = new ArrayList<>();
        }

        for (NavbarItem n : this.topCommands) {
            this.bottomCommands.add(n);
        }

        // Only the first supplemental entry is marked as a divider, and only when primary entries
        // exist; e.g. with 2 primary and 3 supplemental entries, the third row starts a new
        // section. The flag is written on the caller's item itself.
        boolean addDivider = true;

        for (NavbarItem n : this.supplementalCommands) {
            if (addDivider && this.topCommands.size() > 0) {
                n.setIsDivider(true);
            }

            this.bottomCommands.add(n);
            addDivider = false;
        }

        // Share App is omitted on TV. When there are primary entries but no supplemental ones, it
        // carries the divider so the built-in section still starts a new group.
        if (!this.isTvDevice) {
            NavbarItem navbarItem = new NavbarItem("Share App", "share", null, "shareapp");
            if (this.topCommands.size() > 0 && this.supplementalCommands.size() == 0) {
                navbarItem.setIsDivider(true);
            }
            this.bottomCommands.add(navbarItem);
        }

        if (this.sponsorVisibility) {
            this.bottomCommands.add(new NavbarItem("Watch an Ad", "sponsor", null, "sponsor"));
        }

        this.bottomCommands.add(new NavbarItem("Send Feedback", "feedback", null, "feedback"));

        // About appears only after initNavbar has created the account helper.
        if (aaah != null) {
            this.bottomCommands.add(new NavbarItem("About " + this.aap.getAppName(), "info", null, "aboutapp"));
        }

        // A trimmed category text of at least four characters becomes the label, and its icon is
        // used only if that is also at least four characters. Otherwise a fixed label or the
        // bundled drawable is used.
        if (!this.hideCategoryList) {
            if (categoryText != null && categoryText.trim().length() >= 4) {
                if (categoryIcon != null && categoryIcon.trim().length() >= 4) {
                    this.bottomCommands.add(new NavbarItem(this.categoryText, this.categoryIcon, null, "categoriesmenu"));
                } else {
                    this.bottomCommands.add(new NavbarItem(this.categoryText, R.drawable.am, null, "categoriesmenu"));
                }
            } else {
                this.bottomCommands.add(new NavbarItem("Latest Updates", R.drawable.am, null, "categoriesmenu"));
            }
        }

        // The premium title falls back to a fixed label unless setPremiumText gave non-empty text.
        if (this.premiumVisibility) {
            String titleCopy = "Remove Advertising";
            if (premiumCustomText != null) {
                titleCopy = premiumCustomText;
            }
            this.bottomCommands.add(new NavbarItem(titleCopy, "premium", null, "premium"));
            this.bottomCommands.add(new NavbarItem("License Key Activation", "lock", null, "license"));

        } else {
            // Before initNavbar there is no promotion data and no social area yet; initNavbar
            // rebuilds the list and hides the social area itself.
            if (!this.isTvDevice && this.aap != null && !this.aap.getPlatform().contentEquals("2")) {
                this.bottomCommands.add(new NavbarItem("Make a Donation", "shop", null, "donation"));
            }
            if (llSocialArea != null) {
                llSocialArea.setVisibility(View.GONE);
            }
        }
        // Before the view exists the list is only rebuilt in memory. Once getView() is non-null, a
        // new adapter over the new list is set, so click positions keep matching bottomCommands.
        if (getView() != null) {

            ((ListView) getView().findViewById(R.id.lv_items)).setAdapter(new NavbarAdapter(getContext(), this.bottomCommands, this.darkMode, forceDarkForeground, forceLightForeground));

            ((ListView) getView().findViewById(R.id.lv_items)).setOnItemClickListener(navItemClicked);

            ((ListView) getView().findViewById(R.id.lv_items)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The focus highlight is only managed on TV; elsewhere the default selector
                    // stays.
                    if (isTvDevice) {
                        if (hasFocus) {
                            ColorDrawable hilightColor = new ColorDrawable();
                            hilightColor.setColor(Color.parseColor("#99666666"));
                            ((ListView) v).setSelector(hilightColor);
                        } else {
                            ((ListView) v).setSelector(android.R.color.transparent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps text only when its trimmed length exceeds four characters; e.g. "Apps" (4) is dropped
     * and "Games" (5) kept. An icon without valid text is discarded too.
     */
    public void setCategoryText(String value, String iconValue) {
        if (value != null && value.trim().length() > 4) {
            this.categoryText = value.trim();

            if (iconValue != null && iconValue.trim().length() > 4) {
                this.categoryIcon = iconValue.trim();
            } else {
                this.categoryIcon = null;
            }

        } else {
            this.categoryText = null;
            this.categoryIcon = null;
        }
        gooseUpBottomCommands();
    }

    /**
     * Both overloads need the view to exist. After showing the image they re-run the height check,
     * which can hide it again on short screens.
     */
    public void setNavbarFeatureImage(String imageUrl) {
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(imageUrl, (ImageView) getView().findViewById(R.id.iv_nav_feature));
        this.navbarFeatureSet = true;
        orientationDidChange();
    }

    public void setNavbarFeatureImage(int resource) {
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
        ((ImageView) getView().findViewById(R.id.iv_nav_feature)).setImageResource(resource);
        this.navbarFeatureSet = true;
        orientationDidChange();
    }

    public void setApeAccountVisibility(boolean visible) {
        if (visible) {
            llApeAppsLoginButtonHolder.setVisibility(View.VISIBLE);
        } else {
            llApeAppsLoginButtonHolder.setVisibility(View.GONE);
        }
    }

    public void hideNavbarFeatureImage() {
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
    }

    /**
     * Does nothing until a feature image has been set, so an empty image view is never revealed
     * here.
     */
    public void showNavbarFeatureImage() {
        if (!this.navbarFeatureSet) {
            return;
        }
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
    }

    /**
     * Converts the screen height to density-independent pixels, e.g. 1920 px at density 3.0 gives
     * 640 dp, and passes it to the visibility rule.
     */
    public void orientationDidChange() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        setFeatureImageVisibilityForHeight(dpHeight);
    }

    /**
     * Shows the feature image only when one was set and the height exceeds 420 dp; e.g. 1080 px at
     * density 3.0 gives 360 dp, so the image is hidden.
     */
    private void setFeatureImageVisibilityForHeight(float height) {
        Log.d("NavbarFragment", "HEIGHT IS " + height);
        if (this.navbarFeatureSet) {
            if (height > 420.0f) {
                getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
            }
        } else {
            getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
        }
    }

    /**
     * Relies on topCommands having been created by initNavbar or an earlier rebuild.
     */
    public void addPrimaryCommand(NavbarItem command) {
        this.topCommands.add(command);
        gooseUpBottomCommands();
    }

    public void clearPrimaryCommands() {
        this.topCommands = new ArrayList<>();
        gooseUpBottomCommands();
    }

    /**
     * When hidden, the rebuild swaps the premium and license entries for the donation entry
     * (non-TV, platform other than "2") and hides the social area if it exists.
     */
    public void setPremiumVisibility(boolean visible) {
        this.premiumVisibility = visible;
        gooseUpBottomCommands();
    }

    /**
     * Empty text is turned into null so the fixed premium label is used again.
     */
    public void setPremiumText(String premiumText) {
        this.premiumCustomText = premiumText;
        if (this.premiumCustomText.length() == 0) {
            this.premiumCustomText = null;
        }
        gooseUpBottomCommands();
    }


    /**
     * Looks up the tapped item by its position in bottomCommands. Tags aboutapp, feedback and
     * categoriesmenu are handled here by opening dialogs or helpers; every other tag goes to
     * navItemSelected.
     */
    private AdapterView.OnItemClickListener navItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (navItemSelected == null) {
                return;
            }

            final NavbarItem item = bottomCommands.get(position);

            // About is only intercepted while the account helper exists.
            if (aaah != null && item.getTag().contentEquals("aboutapp")) {
                aaah.showAboutMenu(darkMode, isTvDevice, aap.getAppVersion(), appDescription, aap.getPlatform());
            } else if (item.getTag().contentEquals("feedback")) {
                // The feedback dialog gets the username only for a signed-in account, and null
                // otherwise.
                String accountUsername = null;
                if (aaah != null) {
                    if (aaah.getIsAccountLoggedIn()) {
                        accountUsername = aaah.getAccountUsername();
                    }
                }
                final FeedbackDialog fbd = FeedbackDialog.newInstance(aap.getApeMarketId(), aap.getPlatform(), accountUsername, darkMode);
                // The info text is set only once the dialog reports that it was created.
                fbd.setOnDialogCreatedListener(new FeedbackDialog.onDialogCreatedListener() {
                    @Override
                    public void onDialogCreated() {
                        fbd.setFeedbackInfoText("I am always looking for ways to expand and improve " + aap.getAppName() + ".  Updates are made based on user suggestions, so please let me know what updates you want to see!");
                    }
                });
                fbd.show(getFragmentManager(), "feedbackdialog");
            } else if (item.getTag().contentEquals("categoriesmenu")) {

                // Same four-character rule as the list entry: the category text is passed on only
                // when it qualifies, and null otherwise.
                if (categoryText != null && categoryText.trim().length() >= 4) {
                    new ApeCategoryHelper(getActivity(), categoryText, aap.getPlatform(), aap.getApeMarketId(), true, darkMode);
                } else {
                    new ApeCategoryHelper(getActivity(), null, aap.getPlatform(), aap.getApeMarketId(), true, darkMode);
                }
            } else {
                navItemSelected.onItemSelected(item);
            }
        }
    };

    public void setNavItemSelected(onItemSelectedListener navItemSelected) {
        this.navItemSelected = navItemSelected;
    }

    public interface onItemSelectedListener {
        public void onItemSelected(NavbarItem item);
    }


    public void setSponsorVisibility(boolean sponsorVisibility) {
        this.sponsorVisibility = sponsorVisibility;
        gooseUpBottomCommands();
    }

    public ApeAppsAccountHelper getApeAppsAccountHelper() {
        return aaah;
    }


    /**
     * Lets the account helper start the premium flow. It builds an item identical to the premium
     * list entry and hands it to navItemSelected, so both paths look the same to the listener.
     */
    private ApeAppsAccountHelper.onPremiumRequestedListener onPremiumRequested = new ApeAppsAccountHelper.onPremiumRequestedListener() {
        @Override
        public void onPremiumRequested() {
            if (navItemSelected == null) {
                return;
            }
            String titleCopy = "Remove Advertising";
            if (premiumCustomText != null) {
                titleCopy = premiumCustomText;
            }
            NavbarItem item = new NavbarItem(titleCopy, "premium", null, "premium");
            navItemSelected.onItemSelected(item);
        }
    };

    /**
     * Keeps the account button in step with the sign-in state, showing either the profile picture
     * and username or the sign-in label and default icon. It then forwards the state to the public
     * listener if one is set.
     */
    private ApeAppsAccountHelper.onLoginStatusChange apeAppsLoginListener = new ApeAppsAccountHelper.onLoginStatusChange() {
        @Override
        public void onLoginStatusChanged(boolean isLoggedIn) {
            if (isLoggedIn) {
                aaah.addProfilePicToImageview(apeAppsLoginIcon, true);
                apeAppsLoginText.setText(aaah.getAccountUsername());
            } else {
                apeAppsLoginText.setText("Sign in");
                apeAppsLoginIcon.setImageResource(R.drawable.ape_apps_128);
            }

            if (apeAppsPublicLoginListener != null) {
                apeAppsPublicLoginListener.onApeAppsLoginStatusChanged(isLoggedIn);
            }

        }
    };
    /**
     * Optional outside listener, notified after the button has been updated.
     */
    private onApeAppsLoginStatusChange apeAppsPublicLoginListener = null;

    public interface onApeAppsLoginStatusChange {
        public void onApeAppsLoginStatusChanged(boolean isLoggedIn);
    }


    public void setOnApeAppsLoginStatusListener(onApeAppsLoginStatusChange listener) {
        this.apeAppsPublicLoginListener = listener;
    }

}

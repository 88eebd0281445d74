/*
 * Shows a bottom sheet with the details of one lightning strike passed in the fragment arguments:
 * its time, its coordinates, an optional distance from the user's last known location, an image
 * loaded by strike id, and a place name. The place name is reused when the strike already has one.
 * Otherwise it is looked up by reverse geocoding on a background thread and posted back to the
 * main thread, where it goes into the toolbar and is stored on the strike object. The share button
 * captures the whole sheet as a PNG in the cache directory, offers it through a FileProvider URI,
 * and adds text that prefers the place name over coordinates. Hiding the sheet or tapping the
 * toolbar navigation both dismiss the fragment.
 */
package lightning.detail;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.evlalor.mylightningtrackerpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import app.lightning.HostSetting;
import app.lightning.LocationHelper;
import app.lightning.SettingsPrefs;

import models.LightningStrike;

/**
 * All fields are filled in setupDialog. lightningStrike is shared by the geocoding thread, the
 * main-thread title update and the share listener, which all read or write its location name.
 */
public class LightningDetailSheet extends BottomSheetDialogFragment {
    private LightningStrike lightningStrike;
    private Geocoder geocoder;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView imageView;
    private Button shareButton;

    /**
     * Registered on the sheet behavior in setupDialog, so the fragment is dismissed when the sheet
     * reaches STATE_HIDDEN. Dismiss failures are only logged.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {

            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                try {
                    dismiss();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Renders the view through its drawing cache into a separate Bitmap, then restores the view's
     * cache flag and cache background colour to their earlier values. Returns null when no cache
     * bitmap could be built.
     */
    private Bitmap captureView(View view) {
        // Clearing focus and pressed state keeps focus and press highlights out of the captured
        // image.
        view.clearFocus();
        view.setPressed(false);

        // capture view and return bitmap
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(0);

        // A cache that was built with a non-transparent background is discarded so that the
        // rebuild below uses the transparent colour set above.
        if (color != 0) {
            view.destroyDrawingCache();
        }
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        // On failure the saved settings are restored before returning, so the view is left as it
        // was found.
        if (cacheBitmap == null) {
            view.setWillNotCacheDrawing(willNotCache);
            view.setDrawingCacheBackgroundColor(color);
            return null;
        }

        // The copy is taken before the cache is destroyed below, so the returned bitmap does not
        // depend on the cache.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        // Restore the view
        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCache);
        view.setDrawingCacheBackgroundColor(color);
        return bitmap;

    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The view is inflated with no parent. setContentView then places it inside the sheet
        // container whose layout params carry the BottomSheetBehavior.
        final View root = View.inflate(getContext(), R.layout.activity_detail, null);
        dialog.setContentView(root);

        try {
            // This depends on root having a parent, so it must come after setContentView. A failed
            // cast or lookup is caught and the sheet keeps its default behaviour. When a behavior
            // is found, the sheet opens expanded with a peek height of 0.
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) root.getParent()).getLayoutParams()).getBehavior();
            if( behavior != null && behavior instanceof BottomSheetBehavior ) {
                ((BottomSheetBehavior) behavior).addBottomSheetCallback(sheetCallback);
                ((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_EXPANDED);
                ((BottomSheetBehavior) behavior).setPeekHeight(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        toolbar = root.findViewById(R.id.toolbar);
        titleView = root.findViewById(R.id.lightningTitleView);
        subtitleView = root.findViewById(R.id.lightningSubtitleView);
        imageView = root.findViewById(R.id.lightningImageView);
        shareButton = root.findViewById(R.id.lightningShareButton);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The geocoder uses the default locale, so address parts come back for that locale. If
        // construction fails, geocoder stays null and the lookup thread below throws and logs
        // instead.
        try {
            geocoder = new Geocoder(getContext(), Locale.getDefault());
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            // A missing bundle or a value of another type leaves lightningStrike null, and the
            // sheet dismisses itself at the end of this method.
            lightningStrike = (LightningStrike) getArguments().getSerializable("com.evlalor.mylightningtracker.controllers.lightning");
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(lightningStrike != null) {
            // A null name is turned into "" so the length checks here and in the share text never
            // meet null.
            if(lightningStrike.getLocationName() == null) {
                lightningStrike.setLocationName("");
            }
            // A stored name, including the "location unknown" text saved by an earlier failed
            // lookup, is used as it is, so a lookup runs at most once per strike object that gets
            // a name.
            if (lightningStrike.getLocationName().length() > 0) {
                toolbar.setTitle(lightningStrike.getLocationName());
            } else {
                // The geocoder call blocks, so it runs on its own thread and asks for at most one
                // address.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final List<Address> addresses = geocoder.getFromLocation(
                                    lightningStrike.getLocation().getLatitude(),
                                    lightningStrike.getLocation().getLongitude(),
                                    1);
                            // Views are only touched from the runnable posted to the main looper.
                            // Any exception in the lookup, including one from a null context, is
                            // logged and leaves the toolbar title unchanged.
                            Handler mainHandler = new Handler(getContext().getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (addresses.size() > 0) {
                                            Address address = addresses.get(0);
                                            // The label is built in order: street, locality, admin
                                            // area, country, each separated by ", ".
                                            String addressLabel = "";
                                            // The street is skipped when it is null or the literal
                                            // "Unnamed Road".
                                            if (address.getThoroughfare() != null && !address.getThoroughfare().equals("Unnamed Road")) {
                                                addressLabel = address.getThoroughfare();
                                            }
                                            if (address.getLocality() != null) {
                                                if (addressLabel.length() > 0) {
                                                    addressLabel += ", " + address.getLocality();
                                                } else {
                                                    addressLabel = address.getLocality();
                                                }
                                            }
                                            // The admin area is added when both it and the label
                                            // so far are shorter than 10 characters, or when it
                                            // has at most 3 characters. For example, with the
                                            // label "Main St, Springfield" (20 characters), "IL"
                                            // is added, but "Illinois" is not.
                                            if (address.getAdminArea() != null && (address.getAdminArea().length() < 10 && addressLabel.length() < 10 || address.getAdminArea().length() <= 3)) {
                                                if (addressLabel.length() > 0) {
                                                    addressLabel += ", " + address.getAdminArea();
                                                } else {
                                                    addressLabel = address.getAdminArea();
                                                }
                                            }
                                            // The country is added only while the label is at most
                                            // 20 characters long. From 12 to 20 characters the
                                            // country code is used. Below 12 characters the
                                            // country name is used, or the code if there is no
                                            // name. For example, "Springfield" (11) gets the full
                                            // country name, while "Main St, Springfield, IL" (24)
                                            // gets nothing.
                                            if (address.getCountryCode() != null && addressLabel.length() <= 20) {
                                                if (addressLabel.length() >= 12) {
                                                    addressLabel += ", " + address.getCountryCode();
                                                } else {
                                                    if (address.getCountryName() != null) {
                                                        if (addressLabel.length() > 0) {
                                                            addressLabel += ", " + address.getCountryName();
                                                        } else {
                                                            addressLabel = address.getCountryName();
                                                        }
                                                    } else {
                                                        addressLabel += (addressLabel.length() > 0 ? ", " : "") + address.getCountryCode();
                                                    }
                                                }
                                            }

                                            // An empty label falls back to the location_unknown
                                            // string. The label or that string is stored on the
                                            // strike so the share text and later openings of the
                                            // same object use it.
                                            if (addressLabel.length() > 0) {
                                                toolbar.setTitle(addressLabel);
                                                lightningStrike.setLocationName(addressLabel);
                                            } else {
                                                toolbar.setTitle(R.string.location_unknown);
                                                lightningStrike.setLocationName(getString(R.string.location_unknown));
                                            }
                                        } else {
                                            toolbar.setTitle(R.string.location_unknown);
                                            lightningStrike.setLocationName(getString(R.string.location_unknown));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            // The title shows the short time followed by the medium date. dateFormat is reused by
            // the share text, which includes only the time.
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            DateFormat dateFormat2 = DateFormat.getDateInstance(DateFormat.MEDIUM);
            titleView.setText(dateFormat.format(lightningStrike.getTime()) + " " + dateFormat2.format(lightningStrike.getTime()));
            // Distance is shown only when there is a last known location, the strike has a
            // location, and permission is granted. An exception from the permission check counts
            // as no permission.
            Location location = LocationHelper.getLastLocation();
            boolean locationPermission = false;
            try {
                locationPermission = LocationHelper.hasLocationPermission(getActivity());
            } catch(Exception e) {
                e.printStackTrace();
            }
            if (location != null && lightningStrike.getLocation() != null && locationPermission == true) {
                float meters = location.distanceTo(lightningStrike.getLocation());
                String distance;
                Locale locale = Locale.getDefault();

                boolean displayMiles = false;
                // With "automatic", miles are used when the default locale's country is US or GB.
                // Otherwise only the "mi" setting gives miles, and every other value gives
                // kilometres.
                if(SettingsPrefs.getDistanceMeasurement(getContext()).equals("automatic")) {
                    if(locale.getCountry().equals("US") || locale.getCountry().equals("GB")) {
                        displayMiles = true;
                    }
                } else {
                    if(SettingsPrefs.getDistanceMeasurement(getContext()).equals("mi")) {
                        displayMiles = true;
                    }
                }
                if(displayMiles) {
                    // Below 20 units, one decimal is shown; from 20 up, whole numbers. For
                    // example, 16093 m × 0.000621371 ≈ 9.9997, which is shown as "10.0" miles, and
                    // 45000 m becomes "45" km.
                    double miles = meters * 0.000621371;
                    if (miles < 20) {
                        distance = String.format(Locale.getDefault(), getString(R.string.miles_away), new DecimalFormat("0.0").format(miles));
                    } else {
                        distance = String.format(Locale.getDefault(), getString(R.string.miles_away), new DecimalFormat("0").format(miles));
                    }
                } else {
                    double kms = meters / 1000.0f;
                    if (kms < 20) {
                        distance = String.format(Locale.getDefault(), getString(R.string.km_away), new DecimalFormat("0.0").format(kms));
                    } else {
                        distance = String.format(Locale.getDefault(), getString(R.string.km_away), new DecimalFormat("0").format(kms));
                    }
                }
                try {
                    // Coordinates are rounded to two decimals. Any formatting failure blanks the
                    // subtitle.
                    subtitleView.setText(String.format(Locale.getDefault(), "%s, %s (%s)", new DecimalFormat("0.00").format(lightningStrike.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightningStrike.getLocation().getLongitude()), distance));
                } catch(Exception e) {
                    if(subtitleView != null) {
                        subtitleView.setText("");
                    }
                }
            } else {
                try {
                    // Without a usable distance only the coordinates are shown. A strike with no
                    // location throws here and ends with an empty subtitle.
                    subtitleView.setText(String.format(Locale.getDefault(), "%s, %s", new DecimalFormat("0.00").format(lightningStrike.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightningStrike.getLocation().getLongitude())));
                } catch(Exception e) {
                    if(subtitleView != null) {
                        subtitleView.setText("");
                    }
                }
            }

            try {
                // The image is requested by strike id through HostSetting's Picasso instance.
                // fit() scales it to the image view's measured size.
                HostSetting.picasso(getContext())
                        .load("https://www.lightningapp.example/app-apis/lightning/get-lightning-image.php?id=" + lightningStrike.getId() + "&os=android")
                        .fit()
                        .into(imageView);
            } catch(Exception e) {
                e.printStackTrace();
            }

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the whole sheet and writes it to images/image.png in the cache
                    // directory. The same path is read back below, only when this write worked.
                    Bitmap bitmap = captureView(root);
                    // saved stays false unless compress reports success. A null bitmap from
                    // captureView throws inside the try, so saved also stays false.
                    boolean saved = false;
                    try {
                        File outDir = new File(getContext().getCacheDir(), "images");
                        outDir.mkdirs();
                        // The file name is fixed, so each share overwrites the image written by
                        // the previous one.
                        try (FileOutputStream fos = new FileOutputStream(outDir + "/image" + ".png")) {
                            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    try {
                        File imagePath = new File(getContext().getCacheDir(), "images");
                        File newFile = new File(imagePath, "image.png");
                        // getUriForFile throws when the file lies outside the provider's
                        // configured paths. The throw, a null URI and an image that was not
                        // written all fall back to a text-only share.
                        Uri contentUri = FileProvider.getUriForFile(getContext(), "com.example.lightningtrackerpro.fileprovider", newFile);
                        if (saved && contentUri != null) {
                            // The read grant lets the app chosen from the chooser open the content
                            // URI.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setType("image/png");
                            share.putExtra(Intent.EXTRA_STREAM, contentUri);
                        } else {
                            share.setType("text/plain");
                        }
                    } catch(Exception e) {
                        share.setType("text/plain");
                    }

                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.lightning_strikes));
                    try {
                        // The text uses the place name unless it is empty or the location_unknown
                        // string. In that case it uses the two-decimal coordinates. Both forms add
                        // the strike time and a link ending in the strike id.
                        share.putExtra(Intent.EXTRA_TEXT, (((lightningStrike.getLocationName().length() > 0) && !lightningStrike.getLocationName().equals(getString(R.string.location_unknown))) ?
                                String.format(Locale.getDefault(), getString(R.string.lightning_share_location), lightningStrike.getLocationName(), dateFormat.format(lightningStrike.getTime()))
                                : String.format(Locale.getDefault(), getString(R.string.lightning_share_coordinates), new DecimalFormat("0.00").format(lightningStrike.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightningStrike.getLocation().getLongitude()), dateFormat.format(lightningStrike.getTime()))) +
                                " https://strikes.example/" + lightningStrike.getId());

                        // Failures while building the text or starting the chooser are only
                        // logged, so nothing is shared.
                        startActivity(Intent.createChooser(share, getString(R.string.share_lightning_strike)));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Without a strike there is nothing to show, so the sheet closes at once.
            dismiss();
        }
    }
}

/*
 * Shows one lightning strike in a bottom sheet. setupDialog inflates the layout and reads the
 * strike from the fragment arguments. It puts a place name in the toolbar title, the time and date
 * in the title view, and the rounded coordinates in the subtitle, adding the distance from the
 * last known location when one exists. When the strike has no stored place name, a reverse geocode
 * builds one later and writes it back onto the strike object, so the share text can use it. The
 * share button snapshots the sheet through captureView and saves it as a PNG in the cache, then
 * sends it with a message, or sends only the text if saving fails.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.mylightningtracker.R;
import app.lightning.SettingsPrefs;
import app.lightning.LocationHelper;
import models.LightningStrike;
import com.squareup.picasso.Picasso;

import io.nlopez.smartlocation.OnReverseGeocodingListener;
import io.nlopez.smartlocation.SmartLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LightningDetailDialog extends BottomSheetDialogFragment {

    /**
     * Set from the fragment arguments in setupDialog; its location name is changed there, to empty
     * when null or to the geocoded or unknown text.
     */
    private LightningStrike lightning;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView lightningImage;
    private Button shareButton;

    /**
     * Reacts only to STATE_HIDDEN, so dragging the sheet fully down also dismisses the fragment;
     * other states and sliding do nothing.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };


    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Inflated with no parent; dialog.setContentView places it inside the sheet container,
        // whose parent is read below.
        final View contentView = View.inflate(getContext(), R.layout.activity_detail, null);
        dialog.setContentView(contentView);

        // Final alias so the share listener can capture the sheet's root view for the snapshot.
        final View content = contentView;

        try {
            // The content's parent is the sheet view inside the dialog's CoordinatorLayout, and
            // its layout params hold the BottomSheetBehavior. If a cast fails or the parent is
            // null, the catch only logs it and no hide callback is attached.
            CoordinatorLayout.LayoutParams params = ((CoordinatorLayout.LayoutParams)((View)contentView.getParent()).getLayoutParams());
            CoordinatorLayout.Behavior behavior = params.getBehavior();

            if (behavior != null && behavior instanceof BottomSheetBehavior) {
                ((BottomSheetBehavior)behavior).setBottomSheetCallback(sheetCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        titleView = (TextView) contentView.findViewById(R.id.lightningTitleView);
        subtitleView = (TextView) contentView.findViewById(R.id.lightningSubtitleView);
        lightningImage = (ImageView) contentView.findViewById(R.id.lightningImageView);
        shareButton = (Button) contentView.findViewById(R.id.lightningShareButton);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // With no arguments bundle, or a value of another type, the exception is caught and
            // lightning stays null, which leads to the dismiss below.
            lightning = (LightningStrike) getArguments().getSerializable("com.evlalor.mylightningtracker.controllers.lightning");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dismisses during setup and skips all the view filling below, so the listeners are never
        // set.
        if (lightning == null) {
            dismiss();
        } else {

            // Normalised to empty so the length checks here and in the share handler never see
            // null.
            if (lightning.getLocationName() == null) {
                lightning.setLocationName("");
            }

            if (lightning.getLocationName().length() > 0) {
                toolbar.setTitle(lightning.getLocationName());
            } else {
                if (Geocoder.isPresent()) {
                    SmartLocation.with(getContext()).geocoding()
                            .reverse(lightning.getLocation(), new OnReverseGeocodingListener() {
                                @Override
                                public void onAddressResolved(Location original, List<Address> results) {
                                    try {
                                        // A null results list throws here and is caught, leaving
                                        // the title and the stored name unchanged.
                                        if (results.size() > 0) {
                                            Address result = results.get(0);

                                            String resultString = "";

                                            // A thoroughfare equal to "Unnamed Road" is left out,
                                            // so the name starts with the locality instead.
                                            if (result.getThoroughfare() != null) {
                                                if (!result.getThoroughfare().equals("Unnamed Road")) {
                                                    resultString = result.getThoroughfare();
                                                }
                                            }

                                            if (result.getLocality() != null) {
                                                if (resultString.length() > 0) {
                                                    resultString += ", " + result.getLocality();
                                                } else {
                                                    resultString = result.getLocality();
                                                }
                                            }

                                            if (result.getAdminArea() != null) {
                                                // The admin area is added only when both it and the
                                                // text so far are under 10 characters, or when it
                                                // has at most 3. Example: "Austin" (6) plus "Texas"
                                                // (5) gives "Austin, Texas", but "Main St, Austin"
                                                // (15) plus "Texas" adds nothing, while plus "TX" it
                                                // becomes "Main St, Austin, TX".
                                                if ((result.getAdminArea().length() < 10 && resultString.length() < 10) || result.getAdminArea().length() <= 3) {
                                                    if (resultString.length() > 0) {
                                                        resultString += ", " + result.getAdminArea();
                                                    } else {
                                                        resultString = result.getAdminArea();
                                                    }
                                                }
                                            }

                                            // Past 20 characters nothing is added. From 12 to 20
                                            // the country code is appended, and under 12 the full
                                            // country name is. Example: "Paris" gives "Paris,
                                            // France", and "Main St, Austin" gives "Main St,
                                            // Austin, US".
                                            if (result.getCountryCode() != null) {
                                                if (resultString.length() <= 20) {
                                                    if (resultString.length() >= 12) {
                                                        resultString += ", " + result.getCountryCode();
                                                    } else {
                                                        if (result.getCountryName() != null) {
                                                            if (resultString.length() > 0) {
                                                                resultString += ", " + result.getCountryName();
                                                            } else {
                                                                resultString = result.getCountryName();
                                                            }
                                                        } else {
                                                            // On this path the text built so far is discarded
                                                            // and only the country code is shown.
                                                            resultString = result.getCountryCode();
                                                        }
                                                    }
                                                }
                                            }

                                            toolbar.setTitle(resultString);
                                            // Stored on the strike so the share message uses this
                                            // name instead of coordinates.
                                            lightning.setLocationName(resultString);
                                        } else {
                                            toolbar.setTitle(R.string.location_unknown);
                                            // The stored name is the localized resource text.
                                            lightning.setLocationName(getString(R.string.location_unknown));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else {
                    toolbar.setTitle(R.string.location_unknown);
                    lightning.setLocationName(getString(R.string.location_unknown));
                }
            }

            // Final because the share listener formats the strike time with it too.
            final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

            // Short time followed by medium date, joined by one space.
            titleView.setText(timeFormat.format(lightning.getTime()) + " " + dateFormat.format(lightning.getTime()));

            Location currentLocation = LocationHelper.getLastLocation();

            // Without a last known location the subtitle shows coordinates only, with no distance.
            if (currentLocation != null) {
                float distanceMeters = currentLocation.distanceTo(lightning.getLocation());

                Locale locale = Locale.getDefault();

                boolean shouldUseMiles;

                // "automatic" picks miles only for the US and GB default-locale countries;
                // otherwise only the setting "mi" picks miles and any other value gives
                // kilometres.
                if (SettingsPrefs.getDistanceMeasurement(getContext()).equals("automatic")) {
                    shouldUseMiles = locale.getCountry().equals("US") || locale.getCountry().equals("GB") ? true : false;
                } else {
                    shouldUseMiles = SettingsPrefs.getDistanceMeasurement(getContext()).equals("mi") ? true : false;
                }

                String distanceString;

                if (shouldUseMiles) {
                    // Metres to miles. Example: 5000 m gives 3.106855, shown as "3.1 miles"; 40000
                    // m gives 24.85, which is at least 20 and rounds to "25 miles".
                    double miles = distanceMeters * 0.000621371;

                    if (miles < 20.0f) {
                        distanceString = String.format(Locale.getDefault(), "%.1f miles", miles);
                    } else {
                        distanceString = Math.round(miles) + " miles";
                    }
                } else {
                    // Example: 1500 m gives "1.5km", and 25400 m rounds to "25km".
                    double km = distanceMeters / 1000.0f;

                    if (km < 20.0f) {
                        distanceString = String.format(Locale.getDefault(), "%.1fkm", km);
                    } else {
                        distanceString = Math.round(km) + "km";
                    }
                }

                try {
                    // Coordinates are cut to two decimals with the default locale's symbols, e.g.
                    // 51.5074 becomes "51.51". Any failure leaves the subtitle blank.
                    subtitleView.setText(String.format(Locale.getDefault(), "%s, %s (%s away)", new DecimalFormat("0.00").format(lightning.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightning.getLocation().getLongitude()), distanceString));
                } catch (Exception e) {
                    if (subtitleView != null) {
                        subtitleView.setText("");
                    }
                }
            } else {
                try {
                    subtitleView.setText(String.format(Locale.getDefault(), "%s, %s", new DecimalFormat("0.00").format(lightning.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightning.getLocation().getLongitude())));
                } catch (Exception e) {
                    if (subtitleView != null) {
                        subtitleView.setText("");
                    }
                }
            }

            // Loaded asynchronously by strike id; fit() scales the image to the ImageView's
            // laid-out size.
            Picasso.get()
                    .load("https://images.example/app-apis/lightning/get-lightning-image.php?id=" + lightning.getId() + "&os=android")
                    .fit()
                    .into(lightningImage);

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A snapshot of the whole sheet as it is now, including the loaded image. A
                    // null result makes the write below fail inside its try, so no new file is
                    // written and only text is shared.
                    Bitmap bitmap = captureView(content);
                    // Only a successful compress sets this, and it alone decides between sharing
                    // an image and sharing text.
                    boolean saved = false;

                    try {
                        // A fixed file name in a cache subfolder, so each share overwrites the
                        // previous snapshot.
                        File outputDir = new File(getContext().getCacheDir(), "images");
                        outputDir.mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(outputDir + "/image.png")) {
                            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    try {
                        File outputDir = new File(getContext().getCacheDir(), "images");
                        File imagePath = new File(outputDir, "image.png");
                        // If no registered FileProvider covers this authority and path,
                        // getUriForFile throws and the catch falls back to plain text.
                        Uri uri = FileProvider.getUriForFile(getContext(), "com.evlalor.mylightningtrackerpro.fileprovider", imagePath);
                        // An older image.png left from an earlier share is not attached when this
                        // save failed, because saved is false.
                        if (saved && uri != null) {
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setType("image/png");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        } else {
                            shareIntent.setType("text/plain");
                        }
                    } catch (Exception e) {
                        shareIntent.setType("text/plain");
                    }

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Lightning Strikes");

                    try {
                        // A name equal to the literal "Location Unknown" is treated like an empty
                        // one, and coordinates are used instead.
                        if (lightning.getLocationName().length() > 0 && !lightning.getLocationName().equals("Location Unknown")) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "A lightning strike has been detected near %s at %s. https://share.example/%d", lightning.getLocationName(), timeFormat.format(lightning.getTime()), lightning.getId()));
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "A lightning strike has been detected near %s, %s at %s. https://share.example/%d", new DecimalFormat("0.00").format(lightning.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightning.getLocation().getLongitude()), timeFormat.format(lightning.getTime()), lightning.getId()));
                        }

                        // A chooser lets the user pick the target app; failures such as a missing
                        // context are only logged.
                        startActivity(Intent.createChooser(shareIntent, "Share Lightning Strike"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Copies the view's drawing cache into a new bitmap. Caching is turned on and the cache
     * background is set to transparent for the capture, and both settings are restored on every
     * return path. Returns null when the view yields no cache bitmap.
     */
    private Bitmap captureView(View v) {
        Bitmap b;

        // Clears focus and pressed state so those highlights don't appear in the snapshot.
        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        // A cache built with a non-zero background colour is destroyed so that buildDrawingCache
        // renders a fresh one with the transparent background.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);
            return null;
        }

        // A copy is needed because the cache bitmap is released by destroyDrawingCache on the next
        // step.
        b = Bitmap.createBitmap(cacheBitmap);

        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);

        return b;
    }
}

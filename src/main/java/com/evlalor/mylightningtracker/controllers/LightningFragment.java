/*
 * Shows one lightning strike, passed in as a serialized argument, in a bottom sheet with its time,
 * coordinates, distance, a remote image and a share button. setupDialog inflates the layout and
 * hooks the sheet so hiding it dismisses, then fills the views; with no strike it dismisses at
 * once. The toolbar title comes from the stored location text or, when that is empty, from an
 * asynchronous reverse geocode that writes the text back to the strike. Sharing renders the
 * content view to a cached PNG sent through a FileProvider URI, or shares text only.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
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
import app.lightning.LocationHelper;
import com.evlalor.mylightningtracker.models.LightningStrike;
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

public class LightningFragment extends BottomSheetDialogFragment {

    /**
     * Must equal the authority of a FileProvider registered for the app, or getUriForFile throws
     * and the share becomes text only.
     */
    public static final String FILEPROVIDER = "com.evlalor.mylightningtrackerpro.fileprovider";

    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView imageView;
    private Button shareButton;

    /**
     * Read from the fragment arguments; the geocoding callback later fills its location text,
     * which the share button reads.
     */
    private LightningStrike lightningStrike;

    /**
     * Dismissing on STATE_HIDDEN closes the dialog fragment when the sheet is dragged fully away,
     * instead of leaving an empty dialog.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        final View contentView = View.inflate(getContext(), R.layout.activity_detail, null);
        dialog.setContentView(contentView);

        // The content view's parent is the sheet container, whose CoordinatorLayout params hold
        // the BottomSheetBehavior; the cast assumes that parent.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        // The instanceof test already rejects null, so the callback is attached only to a real
        // BottomSheetBehavior.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        titleView = (TextView) contentView.findViewById(R.id.lightningTitleView);
        subtitleView = (TextView) contentView.findViewById(R.id.lightningSubtitleView);
        imageView = (ImageView) contentView.findViewById(R.id.lightningImageView);
        shareButton = (Button) contentView.findViewById(R.id.lightningShareButton);

        // The navigation icon closes the sheet; any exception from dismiss is printed, not thrown.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 try {
                     dismiss();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
         });

        // The share listener captures this whole content view, so the shared image shows the
        // title, subtitle and strike image as laid out.
        final View viewForShare = contentView;

        Bundle extras = getArguments();

        // A missing argument bundle or wrong type throws here and is caught, leaving
        // lightningStrike null so the else branch dismisses.
        try {
            lightningStrike = (LightningStrike) extras.getSerializable("com.evlalor.mylightningtracker.controllers.lightning");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lightningStrike != null) {

            // Turning null into an empty string lets the length checks here and in the share
            // listener run without a null test.
            if (lightningStrike.getLocationText() == null) {
                lightningStrike.setLocationText("");
            }

            if (lightningStrike.getLocationText().length() > 0) {
                toolbar.setTitle(lightningStrike.getLocationText());
            } else {
                // Without a Geocoder backend the title and stored text become the "location
                // unknown" string, so no request is made.
                if (Geocoder.isPresent()) {
                    // Reverse geocoding runs asynchronously; until it finishes the stored text
                    // stays empty, so a share made earlier uses coordinates.
                    SmartLocation.with(getContext()).geocoding()
                            .reverse(lightningStrike.getLocation(), new OnReverseGeocodingListener() {
                                @Override
                                public void onAddressResolved(Location original, List<Address> results) {
                                    try {
                                        // Only the first address is used; an empty result list
                                        // sets the "location unknown" string instead.
                                        if (results.size() > 0) {
                                            Address address = results.get(0);
                                            String locationText = "";

                                            // The street is skipped when it is the literal
                                            // "Unnamed Road".
                                            if (address.getThoroughfare() != null && !address.getThoroughfare().equals("Unnamed Road")) {
                                                locationText = address.getThoroughfare();
                                            }
                                            if (address.getLocality() != null) {
                                                if (locationText.length() > 0) {
                                                    locationText = locationText + ", " + address.getLocality();
                                                } else {
                                                    locationText = address.getLocality();
                                                }
                                            }
                                            // Since && binds tighter than ||, the admin area is
                                            // added when both it and the text so far are under 10
                                            // characters, or when it is at most 3 characters.
                                            // Example: locality "Oslo", admin area "Oslo" gives
                                            // "Oslo, Oslo" (10 characters).
                                            if (address.getAdminArea() != null && (address.getAdminArea().length() < 10 && locationText.length() < 10 || address.getAdminArea().length() <= 3)) {
                                                if (locationText.length() > 0) {
                                                    locationText = locationText + ", " + address.getAdminArea();
                                                } else {
                                                    locationText = address.getAdminArea();
                                                }
                                            }
                                            // The country is added only while the text is at most
                                            // 20 characters: from 12 on as the short code, below
                                            // 12 as the full name, or the code when no name
                                            // exists. Continuing the example, "Oslo, Oslo" has 10
                                            // characters, so the country name is appended.
                                            if (address.getCountryCode() != null && locationText.length() <= 20) {
                                                if (locationText.length() >= 12) {
                                                    locationText = locationText + ", " + address.getCountryCode();
                                                } else {
                                                    if (address.getCountryName() != null) {
                                                        if (locationText.length() > 0) {
                                                            locationText = locationText + ", " + address.getCountryName();
                                                        } else {
                                                            locationText = address.getCountryName();
                                                        }
                                                    } else {
                                                        locationText = address.getCountryCode();
                                                    }
                                                }
                                            }

                                            toolbar.setTitle(locationText);

                                            lightningStrike.setLocationText(locationText);
                                        } else {
                                            toolbar.setTitle(R.string.location_unknown);
                                            lightningStrike.setLocationText(getString(R.string.location_unknown));
                                        }
                                    } catch (Exception e) {
                                        // Failures here, such as the fragment no longer being
                                        // attached when getString runs, are printed and leave the
                                        // title unchanged.
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else {
                    toolbar.setTitle(R.string.location_unknown);
                    lightningStrike.setLocationText(getString(R.string.location_unknown));
                }
            }

            String locationString = "";

            // Kept final because the share listener reuses it, so shared text carries the time
            // only while the title shows time then date.
            final java.text.DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            java.text.DateFormat dateFormat2 = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
            titleView.setText(dateFormat.format(lightningStrike.getTime()) + " " + dateFormat2.format(lightningStrike.getTime()));

            Location myLocation = LocationHelper.getLastLocation();

            // Without a last known location the subtitle gives coordinates only, with no distance.
            if (myLocation != null) {
                float distance = myLocation.distanceTo(lightningStrike.getLocation());

                Locale locale = Locale.getDefault();

                // Miles are shown only for a default locale in the US or GB. Example: 16093 m is
                // 16093 × 0.000621371 ≈ 10.0, so "10 miles"; elsewhere 16093 / 1000 = 16.09 rounds
                // to "16km".
                if (locale.getCountry().equals("US") || locale.getCountry().equals("GB")) {
                    locationString = Math.round(distance * 0.000621371) + " miles";
                } else {
                    locationString = (Math.round((double) (distance / 1000f))) + "km";
                }

                try {
                    // Coordinates get two decimals in the locale's format, e.g. 51.5074 gives
                    // "51.51"; any failure blanks the subtitle rather than crashing.
                    subtitleView.setText(String.format(Locale.getDefault(), "%s, %s (%s away)", new DecimalFormat("0.00").format(lightningStrike.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightningStrike.getLocation().getLongitude()), locationString));
                } catch (Exception e)  {
                    if (subtitleView != null) subtitleView.setText("");
                }
            } else {
                try {
                    subtitleView.setText(String.format(Locale.getDefault(), "%s, %s", new DecimalFormat("0.00").format(lightningStrike.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightningStrike.getLocation().getLongitude())));
                } catch (Exception e) {
                    if (subtitleView != null) subtitleView.setText("");
                }
            }

            // The strike's image is fetched by its ID, and fit() scales it to the ImageView's
            // measured size.
            Picasso.get().load("https://www.strike-images.example/app-apis/lightning/get-lightning-image.php?id=" + lightningStrike.getLightningID() + "&os=android").fit().into(imageView);

            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // drawViewToBitmap can return null; compress then throws inside the try below,
                    // so saved stays false and the share falls back to text.
                    Bitmap b = drawViewToBitmap(viewForShare);
                    boolean saved = false;

                    try {
                        // Use the compress method on the BitMap object to write image to the OutputStream
                        File directory = new File(getContext().getCacheDir(), "images");
                        // The result of mkdirs is ignored; an existing directory is fine, and a
                        // failed one makes the stream open fail, which is caught.
                        directory.mkdirs();

                        // Each share overwrites the same file, and try-with-resources closes the
                        // stream even when compress fails.
                        try (FileOutputStream fos = new FileOutputStream(directory + "/image.png")) {
                            saved = b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    try {
                        File directory = new File(getContext().getCacheDir(), "images");
                        // This path must match the file written above, cache/images/image.png.
                        File path = new File(directory, "image.png"); // image name
                        // The file must lie in a path configured for this authority; a null URI, an
                        // exception or an image that was not written leaves a text-only share.
                        Uri imgUri = FileProvider.getUriForFile(getContext(), FILEPROVIDER, path);

                        if (saved && imgUri != null) {
                            // The read grant lets the receiving app open the content URI.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setType("image/png");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
                        } else {
                            shareIntent.setType("text/plain");
                        }

                    } catch (Exception e) {
                        shareIntent.setType("text/plain");
                    }

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Lightning Strikes");

                    try {
                        // A known place name is shared when one exists; otherwise the text falls
                        // back to two-decimal coordinates.
                        if (lightningStrike.getLocationText().length() > 0) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "A lightning strike has been detected near %s at %s. https://strike-links.example/%d", lightningStrike.getLocationText(), dateFormat.format(lightningStrike.getTime()), lightningStrike.getLightningID()));
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "A lightning strike has been detected near %s, %s at %s. https://strike-links.example/%d", new DecimalFormat("0.00").format(lightningStrike.getLocation().getLatitude()), new DecimalFormat("0.00").format(lightningStrike.getLocation().getLongitude()), dateFormat.format(lightningStrike.getTime()), lightningStrike.getLightningID()));
                        }

                        // A chooser lets the user pick the target app; if no app can take the
                        // intent, the exception is printed.
                        startActivity(Intent.createChooser(shareIntent, "Share Lightning Strike"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } else {
            // Without a strike there is nothing to show, so the sheet closes right after setup.
            dismiss();
        }
    }

    /**
     * Copies the view's drawing cache into its own bitmap and restores the view's cache settings,
     * returning null when the cache cannot be built.
     */
    private Bitmap drawViewToBitmap(View v) {
        // Clearing focus and pressed state keeps highlight drawing out of the capture.
        v.clearFocus();
        v.setPressed(false);

        // The original flag is saved so both return paths can restore it after caching is forced
        // on.
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        // A cache built with a non-transparent background is thrown away so the rebuild uses the
        // transparent one.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        // On failure the saved settings are restored before returning null, so the view is left as
        // it was.
        if (cacheBitmap == null) {
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);
            return null;
        }

        // A copy is made because the cache bitmap is destroyed next and would no longer be valid.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        // Restore the view
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }
}

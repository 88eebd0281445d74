/*
 * Reads the device's newest location and saves it, at most once an hour, through
 * LocationHelper.saveLocation. Each call starts a worker thread that claims the static running
 * flag, waits briefly, then takes either the given location or the first fresh fix from the GPS,
 * network and passive providers. A fix is kept only if it is more than 3 seconds newer than the
 * stored one.
 */
package com.evlalor.mylightningtracker.models;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.lightning.LocationHelper;

public class LocationLogger {
	/**
	 * Epoch seconds of the last save; 0 lets the first accepted fix be saved.
	 */
	private static long lastLogged = 0L;
	/**
	 * Holds only latitude, longitude and time of the last accepted fix, used for the 3-second
	 * freshness test.
	 */
	private static Location lastLocation;
	private static volatile boolean running = false;

	protected static boolean enabled = true;

	public static void refreshLocation(Context context) {
		logLocation(context, null);
    }

    public static void logLocation(final Context context, final Location initialLocation) {

		// Skips starting a thread while a lookup runs; the synchronized check inside the thread is
		// the one that decides.
		if(running) {
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				// Checked and claimed as one step, so two callers never both start a lookup.
				synchronized (LocationLogger.class) {
					try {
						if (running) {
							return;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					running = true;
				}

				try {
					// Math.random() times 1000, truncated, plus 1500 gives a wait of 1500 to 2499
					// milliseconds.
					Thread.sleep((long) (Math.random() * 1000.0) + 1500);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if(context != null) {
					final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

					boolean hasLocation = false;
					Location returnLocation = null;

                    // Example: a stored fix at time T means a provider fix must be later than T
                    // plus 3000 ms; with no stored fix any time above 0 passes.
                    long earliestTime = 0L;
					if (lastLocation != null) {
                        earliestTime = lastLocation.getTime() + (3L * 1000L);
                    }
					// A given location skips the provider time and accuracy filters but must still
					// pass the check before it is stored.
					if(initialLocation != null) {
					    returnLocation = initialLocation;
					    hasLocation = true;
					} else {
						try {

							// Providers are tried GPS, then network, then passive; a provider that
							// throws is printed and the next is tried.
							final Location tmpLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (tmpLocation != null && tmpLocation.getTime() > earliestTime && tmpLocation.getAccuracy() > 0.0f) {
								returnLocation = tmpLocation;
								hasLocation = true;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						if (!hasLocation) {

							try {
								final Location tmpLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								if (tmpLocation != null && tmpLocation.getTime() > earliestTime && tmpLocation.getAccuracy() > 0.0f) {
									returnLocation = tmpLocation;
									hasLocation = true;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						if (!hasLocation) {
							try {
								final Location tmpLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
								if (tmpLocation != null && tmpLocation.getTime() > earliestTime && tmpLocation.getAccuracy() > 0.0f) {
									returnLocation = tmpLocation;
									hasLocation = true;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					// Stores a copy of the fix, while the full original is what gets saved.
					if (returnLocation != null && (lastLocation == null || returnLocation.getTime() > lastLocation.getTime() + (3L * 1000L))) {
						try {
							lastLocation = new Location("");
							lastLocation.setLatitude(returnLocation.getLatitude());
							lastLocation.setLongitude(returnLocation.getLongitude());
							lastLocation.setTime(returnLocation.getTime());

							final long now = System.currentTimeMillis() / 1000L;

							// Example: saved at second N, the next save needs now at least N plus
							// 3600.
							if (now >= (lastLogged + (60L * 60L))) {
								LocationHelper.saveLocation(returnLocation, context);
								lastLogged = now;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
                }
				// Also reached when context is null, so the flag is released in that case.
				running = false;
			}
		}).start();
    }
}

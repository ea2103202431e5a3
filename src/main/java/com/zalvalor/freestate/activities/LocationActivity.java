/*
 * Keeps a high-accuracy fused location stream running while the activity is resumed and caches the
 * newest fix in currentLocation. createLocationRequest requests fine location permission if it is
 * missing, repeating after a grant. Otherwise it builds a one-second request and checks device
 * location settings, showing the system resolution dialog when one is available. onActivityResult
 * either asks again or starts updates. onResume starts updates and onPause and onDestroy stop
 * them. checkLocation reports the cached fix or its absence through GetCurrentLocationData, and
 * getAddressFromLatLng reverse-geocodes a fix.
 */
package com.zalvalor.freestate.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalvalor.freestate.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LocationActivity extends AppCompatActivity {

    /**
     * Permission prompt code, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 200;

    /**
     * Settings resolution code, matched in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 999;
    FusedLocationProviderClient fusedLocationProviderClient;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        setUpView();
    }

    private void setUpView() {

        mContext = this;
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient((Context) this);
        createLocationRequest();
    }

    /**
     * Only prompts for fine location permission when it is not granted; it reads no location
     * itself.
     */
    private void fetchLastLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        }
    }

    protected void createLocationRequest() {

        // Without permission this returns before locationRequest is built. It stays null until a
        // later call made after the grant.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
            return;
        }
        locationRequest = LocationRequest.create();
        // Asks for fixes every 1000 ms and accepts them no faster than that.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(mContext);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Only failure is handled. Of failure codes, only RESOLUTION_REQUIRED shows the settings
        // dialog, and its result arrives in onActivityResult under REQUEST_CHECK_SETTINGS.
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(LocationActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // Declining the settings dialog runs the check again, so the dialog reappears
                // while settings still need changing.
                createLocationRequest();
            } else if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    private void stopLocationUpdates() {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    private void startLocationUpdates() {

        // Returns silently without permission, so resuming before a grant starts nothing.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Callbacks run on the main looper, the same thread that reads currentLocation in
        // checkLocation.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE:
                // Only a grant continues. A denial leaves the activity without a request or
                // updates.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createLocationRequest();
                }
        }
    }

    /**
     * Built by createLocationRequest and null until fine location permission is granted.
     */
    private LocationRequest locationRequest;
    /**
     * Newest non-null fix, null until the first callback delivers one.
     */
    Location currentLocation;

    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            // Within one batch the last non-null location wins.
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    currentLocation = location;
                }
            }
        }
    };

    /**
     * Position picks the field: 1 address line, 2 locality, 3 admin area, 4 country, 5 postal
     * code. Any other value, a geocoder IOException, no address found or a field the address lacks
     * returns an empty string.
     */
    public String getAddressFromLatLng(Location location, int position) {

        String addressFromLatLng = "";

        try {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // Asks for at most one address. Geocoder runs synchronously on the calling thread, and
            // only index 0 is read.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null) {
                return addressFromLatLng;
            }
            switch (position) {
                case 1:
                    addressFromLatLng = addressFromLatLng + "" + Objects.toString(addresses.get(0).getAddressLine(0), "");
                    break;

                case 2:
                    addressFromLatLng = addressFromLatLng + "" + Objects.toString(addresses.get(0).getLocality(), "");
                    break;

                case 3:
                    addressFromLatLng = addressFromLatLng + "" + Objects.toString(addresses.get(0).getAdminArea(), "");
                    break;

                case 4:
                    addressFromLatLng = addressFromLatLng + "" + Objects.toString(addresses.get(0).getCountryName(), "");
                    break;

                case 5:
                    addressFromLatLng = addressFromLatLng + "" + Objects.toString(addresses.get(0).getPostalCode(), "");
                    break;
            }

        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return addressFromLatLng;
    }

    /**
     * Runs the permission and settings check first, which may show prompts, then reports at once
     * from the cached fix. With no fix only getCall(true) is called. Otherwise getLocation comes
     * before getCall(false), and updates then stop until the next onResume.
     */
    public void checkLocation(GetCurrentLocationData getCurrentLocationData) {

        createLocationRequest();

        if (currentLocation == null) {
            Log.e("===currentLocation===", "==========currentLocation========== is null");
            getCurrentLocationData.getCall(true);
        } else {
            Log.e("===currentLocation===", "==========currentLocation========== is NOT Null");

            getCurrentLocationData.getLocation(currentLocation);
            getCurrentLocationData.getCall(false);
            stopLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
    }

    /**
     * Callback for checkLocation: getLocation always precedes getCall(false), while getCall(true)
     * arrives with no location.
     */
    public interface GetCurrentLocationData {
        void getLocation(Location location);

        void getCall(boolean error);
    }
}

/*
 * Shows a distributor's details and shop location, all taken from the launching Intent's extras
 * with no network call. onCreate fills the text views and asks the map fragment for its map.
 * onMapReady then drops a marker at the passed coordinates and zooms to it.
 */
package welberia.salaryconnect.activities.common;

import android.os.Bundle;
import android.widget.TextView;

import welberia.salaryconnect.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class Distributor_profile extends BaseActivity implements OnMapReadyCallback {

    TextView mobileText,officeOpenTimeText,officeCloseTimeText,workingHourText,fosCountText;

    String latitude, longitude;
    GoogleMap map;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_distributor_profile, frameLayout);

        tv_head.setText(getIntent().getStringExtra("name"));

        mobileText = (TextView) findViewById(R.id.tv_mno);
        officeOpenTimeText = (TextView) findViewById(R.id.OfficeOpenTime);
        officeCloseTimeText = (TextView) findViewById(R.id.OfficeCloseTime);
        workingHourText = (TextView) findViewById(R.id.workinghour);
        fosCountText = (TextView) findViewById(R.id.FosCount);

        mobileText.setText(getIntent().getStringExtra("mobile"));
        officeOpenTimeText.setText(getIntent().getStringExtra("OfficeOpenTime"));
        officeCloseTimeText.setText(getIntent().getStringExtra("OfficeCloseTime"));
        // Appends a unit suffix, so an extra of "9" shows as "9 Hrs.". A missing extra shows "null
        // Hrs." because of string concatenation.
        workingHourText.setText(getIntent().getStringExtra("workinghour")+" Hrs.");
        fosCountText.setText(getIntent().getStringExtra("FosCount"));

        // Kept as strings until the map is ready. onMapReady parses them, so both extras must be
        // present and numeric or parsing throws.
        latitude = getIntent().getStringExtra("Latitude");
        longitude = getIntent().getStringExtra("Longitude");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Registers this activity as the callback, so onMapReady runs once the map has loaded.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // Coordinates go through Float, which keeps about seven significant digits before LatLng
        // widens them to double.
        map.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude))).title("Shop")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dist))).showInfoWindow();

        // Zoom level 16 centres the camera closely on the marker just added.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude)), 16));

    }
}

/*
 * Places markers for three location kinds, held in the ci, co and dist arrays, on a Google map,
 * with three tabs that redraw it with different subsets. Coordinates and names arrive as intent
 * extras holding bracketed, comma-separated lists, which are split into parallel string arrays
 * kept in fields; add_marker turns those arrays into markers. When the map is ready, onMapReady
 * either parses only the co lists for the "Single" type and draws at once, or starts get_latlong
 * to parse every list off the UI thread and draw afterwards. Parsing and drawing hold the same
 * activity lock.
 */
package welberia.salaryconnect.activities.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import welberia.salaryconnect.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady assigns it; each tab handler returns early while it is null, so clicks
     * before the map loads only restyle the tabs.
     */
    private GoogleMap mMap;
    TextView tabButton1, tabButton2, tabButton3;
    LinearLayout searchByLayout;
    /**
     * Parallel coordinate arrays for the ci, co and dist marker kinds: index i of a latitude array
     * pairs with index i of the matching longitude array. A null array means no data for that
     * kind, and add_marker skips it.
     */
    String ciLatitudes[] = null, ciLongitudes[] = null, coLatitudes[] = null, coLongitudes[] = null, distLatitudes[] = null, distLongitudes[] = null;
    /**
     * Marker titles, index-aligned with the ci and co coordinate arrays; dist markers use a fixed
     * title instead.
     */
    String ciNames[] = null, coNames[] = null;

    /**
     * Draws markers for a mode string compared ignoring case: "all" draws co, dist, then ci; "in"
     * draws dist then ci; "Single" draws co titled "Check-Out"; anything else draws dist then co.
     * Callers clear the map first, so each call shows only that mode's markers. Synchronized with
     * the background parse so the arrays are not read while being reassigned.
     */
    public synchronized void add_marker(String s) {
        try {
            if (s.equalsIgnoreCase("all")) {

                if (coLatitudes != null) {
                    // The loop is bounded by the longitude array, so the latitude and name arrays
                    // must be at least as long or the lookup throws and the catch below ends
                    // drawing.
                    for (int i = 0; i < coLongitudes.length; i++) {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(coLatitudes[i]), Float.parseFloat(coLongitudes[i]))).title(coNames[i]).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_co))).showInfoWindow();
                        // Each marker also animates the camera to itself at zoom 16, so the camera
                        // ends on the last marker drawn in the mode's order; in "all" that is the
                        // last ci entry when ci data exists.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(coLatitudes[i]), Float.parseFloat(coLongitudes[i])), 16));
                    }
                }
                if (distLongitudes != null) {
                    for (int i = 0; i < distLongitudes.length; i++) {
                        // Shop markers share one fixed title, so no name array exists for dist.
                        mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(distLatitudes[i]), Float.parseFloat(distLongitudes[i]))).title("Shop").icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dist))).showInfoWindow();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(distLatitudes[i]), Float.parseFloat(distLongitudes[i])), 16));
                    }
                }
                if (ciLongitudes != null) {
                    for (int i = 0; i < ciLongitudes.length; i++) {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(ciLatitudes[i]), Float.parseFloat(ciLongitudes[i]))).title(ciNames[i]).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_ci))).showInfoWindow();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(ciLatitudes[i]), Float.parseFloat(ciLongitudes[i])), 16));
                    }
                }

            } else if (s.equalsIgnoreCase("in")) {
                // Mode "in": dist then ci markers; co markers are left off.
                if (distLongitudes != null) {
                    for (int i = 0; i < distLongitudes.length; i++) {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(distLatitudes[i]), Float.parseFloat(distLongitudes[i]))).title("Shop").icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dist))).showInfoWindow();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(distLatitudes[i]), Float.parseFloat(distLongitudes[i])), 16));
                    }
                }
                if (ciLongitudes != null) {
                    for (int i = 0; i < ciLongitudes.length; i++) {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(ciLatitudes[i]), Float.parseFloat(ciLongitudes[i]))).title(ciNames[i]).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_ci))).showInfoWindow();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(ciLatitudes[i]), Float.parseFloat(ciLongitudes[i])), 16));
                    }
                }
            } else if (s.equalsIgnoreCase("Single")) {

                // Mode "Single": only co markers, titled "Check-Out" because onMapReady fills no
                // co names on this path; here the loop is bounded by the latitude array.
                if (coLatitudes != null) {
                    for (int i = 0; i < coLatitudes.length; i++) {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(coLatitudes[i]), Float.parseFloat(coLongitudes[i]))).title("Check-Out").icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_co))).showInfoWindow();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(coLatitudes[i]), Float.parseFloat(coLongitudes[i])), 16));
                    }
                }

            } else {
                // Any other mode, such as the "out" sent by the third tab: dist then co markers
                // titled from coNames.
                if (distLongitudes != null) {
                    for (int i = 0; i < distLongitudes.length; i++) {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(distLatitudes[i]), Float.parseFloat(distLongitudes[i]))).title("Shop").icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dist))).showInfoWindow();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(distLatitudes[i]), Float.parseFloat(distLongitudes[i])), 16));

                    }
                }
                if (coLongitudes != null) {
                    for (int i = 0; i < coLongitudes.length; i++) {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(Float.parseFloat(coLatitudes[i]), Float.parseFloat(coLongitudes[i]))).title(coNames[i]).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_co))).showInfoWindow();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(coLatitudes[i]), Float.parseFloat(coLongitudes[i])), 16));
                    }
                }
            }
        } catch (Exception e) {

            // Any failure, such as a coordinate string Float.parseFloat rejects, arrays of unequal
            // length or a null name array, stops drawing with the markers added so far kept and
            // shows this toast.
            Toast.makeText(MapsActivity.this, "No location found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout goes inside the inherited frameLayout, and the inherited tv_head
        // header is hidden by zeroing its layout size.
        getLayoutInflater().inflate(R.layout.activity_maps, frameLayout);
        tv_head.getLayoutParams().height = 0;
        tv_head.getLayoutParams().width = 0;
        searchByLayout = (LinearLayout) findViewById(R.id.rl_searchby);
        tabButton1 = (TextView) findViewById(R.id.tv_b1);
        tabButton2 = (TextView) findViewById(R.id.tv_b2);
        tabButton3 = (TextView) findViewById(R.id.tv_b3);

        tabButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tab 1: mark this tab selected and gray the other two, then redraw every kind
                // with mode "all".
                tabButton1.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                tabButton2.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabButton1.setTextColor(getResources().getColor(R.color.black));
                tabButton2.setTextColor(getResources().getColor(R.color.gray));
                tabButton3.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabButton3.setTextColor(getResources().getColor(R.color.gray));
                // The map may still be loading; the styling above applies either way.
                if (mMap == null) return;
                // Clearing first removes markers from the previous tab, since add_marker only
                // adds.
                mMap.clear();
                add_marker("all");

            }
        });
        tabButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 2 gets the same styling pattern and redraws with mode "in".
                tabButton2.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                tabButton1.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabButton1.setTextColor(getResources().getColor(R.color.gray));
                tabButton2.setTextColor(getResources().getColor(R.color.black));
                tabButton3.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabButton3.setTextColor(getResources().getColor(R.color.gray));
                if (mMap == null) return;
                mMap.clear();
                add_marker("in");
            }
        });
        tabButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                tabButton3.setBackground(getResources().getDrawable(R.drawable.tab_selected));
                tabButton1.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabButton1.setTextColor(getResources().getColor(R.color.gray));
                tabButton3.setTextColor(getResources().getColor(R.color.black));
                tabButton2.setBackgroundColor(getResources().getColor(R.color.transparent));
                tabButton2.setTextColor(getResources().getColor(R.color.gray));
                if (mMap == null) return;
                mMap.clear();
                // "out" matches no named branch in add_marker, so it takes the final else.
                add_marker("out");

            }
        });
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later to onMapReady on this activity; until then mMap stays null.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        if (!getIntent().equals(null)) {
            // The "type" extra selects the path: "Single" parses only the co lists here on the UI
            // thread, anything else hands all parsing to get_latlong.
            if (getIntent().getStringExtra("type").equalsIgnoreCase("Single")) {
                // The tab container is collapsed to zero size, since only co data is loaded on
                // this path.
                searchByLayout.getLayoutParams().height = 0;
                searchByLayout.getLayoutParams().width = 0;
                // Strips the first and last characters and splits on commas, e.g. "[12.5,12.6]"
                // gives {"12.5","12.6"}; a one-value list such as "[12.5]" gives a one-element
                // array.
                coLatitudes = getIntent().getStringExtra("send_colat").substring(1, getIntent().getStringExtra("send_colat").length() - 1).split(",");
                coLongitudes = getIntent().getStringExtra("send_colng").substring(1, getIntent().getStringExtra("send_colng").length() - 1).split(",");
                mMap.clear();
                add_marker("Single");

            } else {
                // Parsing and the first draw happen in get_latlong; the tabs can redraw
                // afterwards.
                new get_latlong().execute();
            }
        }
    }

    /**
     * Parses the ci, co and dist extras into the activity's fields on a worker thread, then clears
     * the map and draws mode "all" on the UI thread.
     */
    class get_latlong extends AsyncTask<Void, Integer, String> {

        /**
         * Simple name of this inner class, used as a log tag prefix.
         */
        String logTag = this.getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(logTag + " PreExceute", "On pre Exceute......");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Holding the activity's lock while the fields are reassigned makes a synchronized
            // add_marker call from a tab click wait until parsing ends.
            synchronized (MapsActivity.this) {
                return parseLatLong(params);
            }
        }

        // Extras arrive as bracketed, comma-separated lists; strip the brackets and split them.
        protected String parseLatLong(Void... arg0) {
            // With a comma the extra is a multi-value list: "[1.1,2.2]" becomes {"1.1","2.2"}. The
            // matching longitude extra is parsed the same way and must give the same count.
            if (getIntent().getStringExtra("send_cilat").contains(",")) {
                ciLatitudes = getIntent().getStringExtra("send_cilat").substring(1, getIntent().getStringExtra("send_cilat").length() - 1).split(",");
                ciLongitudes = getIntent().getStringExtra("send_cilng").substring(1, getIntent().getStringExtra("send_cilng").length() - 1).split(",");
                // Names are split only when the name extra itself has a comma; otherwise ciNames
                // keeps its previous value.
                if (getIntent().getStringExtra("ciname").contains(",")) {
                    ciNames = getIntent().getStringExtra("ciname").substring(1, getIntent().getStringExtra("ciname").length() - 1).split(",");
                }
            } else if (getIntent().getStringExtra("send_cilat").length() > 3) {
                // No comma but more than three characters means one value, e.g. "[12.97]" gives
                // "12.97"; shorter strings such as "[]" leave the arrays untouched, null on a
                // first run. The name drops surrounding brackets only when both are present, so
                // "[Depot]" and "Depot" both become "Depot".
                ciLatitudes = new String[1];
                ciLongitudes = new String[1];
                ciNames = new String[1];
                ciLatitudes[0] = getIntent().getStringExtra("send_cilat").substring(1, getIntent().getStringExtra("send_cilat").length() - 1);
                ciLongitudes[0] = getIntent().getStringExtra("send_cilng").substring(1, getIntent().getStringExtra("send_cilng").length() - 1);
                // The one name comes as a list ("[name]") or plain.
                ciNames[0] = getIntent().getStringExtra("ciname").replaceAll("^\\[(.*)\\]$", "$1");
            }

            // Same rules for the co extras.
            if (getIntent().getStringExtra("send_colat").contains(",")) {
                coLatitudes = getIntent().getStringExtra("send_colat").substring(1, getIntent().getStringExtra("send_colat").length() - 1).split(",");
                coLongitudes = getIntent().getStringExtra("send_colng").substring(1, getIntent().getStringExtra("send_colng").length() - 1).split(",");
                if (getIntent().getStringExtra("coname").contains(",")) {
                    coNames = getIntent().getStringExtra("coname").substring(1, getIntent().getStringExtra("coname").length() - 1).split(",");
                }
            } else if (getIntent().getStringExtra("send_colat").length() > 3) {
                coLatitudes = new String[1];
                coLongitudes = new String[1];
                coNames = new String[1];
                coLatitudes[0] = getIntent().getStringExtra("send_colat").substring(1, getIntent().getStringExtra("send_colat").length() - 1);
                coLongitudes[0] = getIntent().getStringExtra("send_colng").substring(1, getIntent().getStringExtra("send_colng").length() - 1);
                coNames[0] = getIntent().getStringExtra("coname").replaceAll("^\\[(.*)\\]$", "$1");
            }
            // Same rules for dist coordinates; dist has no name extra because its markers share
            // one title.
            if (getIntent().getStringExtra("send_distlat").contains(",")) {
                distLatitudes = getIntent().getStringExtra("send_distlat").substring(1, getIntent().getStringExtra("send_distlat").length() - 1).split(",");
                distLongitudes = getIntent().getStringExtra("send_distlng").substring(1, getIntent().getStringExtra("send_distlng").length() - 1).split(",");
            } else if (getIntent().getStringExtra("send_distlat").length() > 3) {
                distLatitudes = new String[1];
                distLongitudes = new String[1];
                distLatitudes[0] = getIntent().getStringExtra("send_distlat").substring(1, getIntent().getStringExtra("send_distlat").length() - 1);
                distLongitudes[0] = getIntent().getStringExtra("send_distlng").substring(1, getIntent().getStringExtra("send_distlng").length() - 1);
            }

            // The returned text only reaches onPostExecute and is not shown.
            return "You are at PostExecute";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, where the map may be changed.
            showMarkers(result);
        }

        protected void showMarkers(String result) {
            // Calls AsyncTask's own onPostExecute with the result, then replaces any markers with
            // the full "all" set.
            super.onPostExecute(result);
            mMap.clear();
            add_marker("all");

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Logs the first progress value.
            Log.d(logTag + " onProgressUpdate", "You are in progress update ... " + values[0]);
        }
    }
}

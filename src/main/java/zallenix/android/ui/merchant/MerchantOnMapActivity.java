/*
 * Shows one merchant on a Google map. onCreate reads the "FOR_MAP" string-array extra into
 * mPosition and mTitle. onMapReady, which runs once the map fragment's map is loaded, places a
 * titled marker there and zooms in closely. Both fields must be set before getMapAsync is called.
 */
package zallenix.android.ui.merchant;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import zallenix.android.R;

public class MerchantOnMapActivity extends AppCompatActivity implements OnMapReadyCallback {

	LatLng mPosition; String mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_on_map);

		// Get the mTitle and location long values
		String[] data = getIntent().getStringArrayExtra("FOR_MAP");
		// Index 0 holds longitude and index 1 latitude; for example {"-0.12","51.5","Shop"} gives
		// LatLng(51.5, -0.12). Double.valueOf throws on non-numeric text.
		mPosition = new LatLng(Double.valueOf(data[1]), Double.valueOf(data[0]));
		mTitle = data[2];

		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.merchant_on_map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap aMap) {

		aMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		aMap.setBuildingsEnabled(true);
		aMap.addMarker(new MarkerOptions().position(mPosition).title(mTitle));
		// Zoom level 20 gives a very close street-level view centred on the marker.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, 20));
	}
}

/*
 * Shows a map centred either on one company, with a marker and a name balloon, or on the user's
 * position or a default point. onCreate reads the company name and coordinates from the arguments.
 * onCreateView builds the map, sets the zoom and chooses between the two views by whether a name
 * was given. The fragment registers itself for location updates, but its callback does nothing.
 */
package ru.rallevel.tiptop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.models.CompanyBalloonItem;

public class MapFragment extends Fragment implements OnMyLocationListener, IFragment {
	public static final String TAG = "TipTop.MapFragment";
	private TipTopApplication app;
	private MapView mMap;
	private MapController mapController;

	private String companyName;
	private double latitude;
	private double longitude;
	private OverlayManager overlayManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the values read from the arguments survive rebuilds, while the map view
		// itself is recreated in onCreateView.
		setRetainInstance(true);
		Log.d(TAG, "onCreate");
		app = (TipTopApplication)getActivity().getApplication();

		Bundle extras = getArguments();
		// Without arguments, the name stays null and the coordinates stay 0, so the map centres on
		// the user or the default point instead.
		if (extras != null) {
			companyName = extras.getString("companyName");
			longitude = extras.getDouble("longitude");
			latitude = extras.getDouble("latitude");
		}

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");

		View v = inflater.inflate(R.layout.fragment_map, container, false);
		mMap = (MapView) v.findViewById(R.id.map);

        mMap.showBuiltInScreenButtons(true);
        mapController = mMap.getMapController();
        overlayManager = mapController.getOverlayManager();
        // Registers this fragment as a listener; since onMyLocationChange is empty, updates have
        // no effect.
        overlayManager.getMyLocation().addMyLocationListener(this);

        mapController.setZoomCurrent(17);
        overlayManager = mapController.getOverlayManager();
		// The company name, not the coordinates, decides whether a marker is shown.
		if (companyName != null) {
			showObject();
		} else {
			// With GPS available, centres on the current location at zoom 15.
			if (app.hasGps()) {
				mapController.setPositionNoAnimationTo(new GeoPoint(
						app.getLocation().getLatitude(), app.getLocation().getLongitude()), 15);
			} else {
				// Центр по умолчанию Якутск
				mapController.setPositionNoAnimationTo(new GeoPoint(62.027222, 129.731944), 15);
			}
		}
		return v;
	}


    /**
     * Добавить предприятие на карту
     */
    private void showObject() {
        // Builds one overlay holding a single marker whose balloon shows the company name, adds it
        // to the map and animates the camera there.
        Overlay overlay = new Overlay(mapController);
	    GeoPoint geoPoint = new GeoPoint(latitude, longitude);

	    OverlayItem object = new OverlayItem(geoPoint, getResources().getDrawable(R.drawable.ic_action_place_big));

        CompanyBalloonItem balloonItem = new CompanyBalloonItem(getActivity(), object.getGeoPoint());
        balloonItem.setTypeface(app.getFontLight());
        balloonItem.setText(companyName);

	    object.setBalloonItem(balloonItem);

        // Добавляем все наложения на карту
        overlay.addOverlayItem(object);
        overlayManager.addOverlay(overlay);
        mapController.setPositionAnimationTo(geoPoint);
    }

	/**
	 * Required by OnMyLocationListener; location changes are ignored.
	 */
	@Override
	public void onMyLocationChange(MyLocationItem myLocationItem) {
	}
	@Override
	public String getTitle() {
		return "Карта";
	}
}

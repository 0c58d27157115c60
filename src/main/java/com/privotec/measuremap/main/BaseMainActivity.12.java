package com.privotec.measuremap.main;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.fragments.DeleteMBTilesDialogFragment;
import com.privotec.measuremap.fragments.MapExtensionsPicker;
import com.privotec.measuremap.fragments.MapOfflinerProgressDialogFragment;
import com.privotec.measuremap.inapppurchase.IabHelper;
import com.privotec.measuremap.inapppurchase.IabResult;
import com.privotec.measuremap.inapppurchase.Inventory;
import com.privotec.measuremap.inapppurchase.Purchase;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Label;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.tiles.MBTilesOfflineProvider;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.clustering.ClusterItem;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@TargetApi(12)
public abstract class BaseMainActivity extends BaseActivity implements ActivityAppCommunicator,
		View.OnClickListener, View.OnLongClickListener, ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback,
		LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator, AwesomeSlidingPanelLayout.OnPanelSlideListener,
		GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener, DrawerLayout.DrawerListener,
        NavigationView.OnNavigationItemSelectedListener{

	protected App app;

	// Views - Crosshair widgets
	@Bind(R.id.crosshair_rl) CrosshairRelativeLayout rlCrosshair;


	// Preferences
	protected SharedPreferences privatePrefs;
	private boolean mExtraMapsPurchased;
	private MapOfflinerProgressDialogFragment mMapOfflinerDialog;
	private MapExtensionsPicker mMapExtensionsPicker;

	public interface OnCrosshairMoveFinishedListener{
		void onMoveFinished();
	}

	/**
	 * Map fragment that sets up the map and its listeners
	 */
	public static class AwesomeMapFragment extends SupportMapFragment implements OnMapReadyCallback {

		private BaseMainActivity mActivity;
		private SharedPreferences privatePrefs;
		private App app;
		private static final String TAG = "AwesomeMapFragment";

		public int crosshairMode;
		/* Drawing polygons */
		public AwesomePoint previewPin;
		public Polygon previewPolygon;
		public Polyline previewPolyline;

		/* Selected geometries for actions */
		public AwesomeGeometry selectedGeometry;
		public BasePoint selectedPoint1;
		public BasePoint selectedPoint2;

		public boolean isInitLoadSession;

		public ArrayList<Marker> searchResults;
		private boolean isFirstLoad = true;
		public boolean isCrosshairPinTap;
		public boolean isChangingMode;

		// Crosshair operations
		public int crosshairOp;

		/*
		 *  Track action mode
		 */
		public boolean isTrackModeStarted;
		public int trackButtonVisibility = -1;

		public boolean drawingStarted;
		public int prevCrosshairOp;

		public int pincisionMode = 0;
		public double pincisionFixedValue;


		// Flag if connection error is shown
		public boolean connectionErrorDialogShown = false;

			public double trackModeDistance = 0d;
			public int trackModeRoundTime;
			public int trackModeTime = 0;
			public boolean isFocusOnMyLocation;


		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			Logger.i(TAG, "onAttach");
			app = (App) activity.getApplication();
			mActivity = (BaseMainActivity) activity;
		}

		public static AwesomeMapFragment newInstance() {
			return new AwesomeMapFragment();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			isFirstLoad = true;
			privatePrefs = getActivity().getSharedPreferences("prefs_settings",
					Context.MODE_PRIVATE);
			isCrosshairPinTap = privatePrefs.getBoolean("crosshair-tap",
					true);

			if (isGooglePlayServicesAvailable()) {
				getMapAsync(this);
			}

		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			Logger.i(TAG, "onViewCreated");
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Logger.i(TAG, "onActivityCreated");
			setRetainInstance(true);
		}

		private boolean isGooglePlayServicesAvailable() {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability
					.getInstance();
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(
					getActivity().getApplicationContext());
			boolean result = false;
			if (resultCode == ConnectionResult.SUCCESS) {
				result = true;
				Logger.d(TAG, "Google Play services is available.");
			} else {
				Dialog dialog = apiAvailability.getErrorDialog(getActivity(),
						resultCode, 9000);
				if (dialog != null) {
					dialog.show();
				} else {
					mActivity.showErrorMessage(getString(R.string.gservices_not_available));
				}
			}
			return result;
		}

		@Override
		public void onMapReady(GoogleMap googleMap) {
			Logger.i(TAG, "onMapReady");
			app.mMap = googleMap;
			setupMap(googleMap);
			mActivity.initMapViews(googleMap, true);
		}

		private void setupMap(GoogleMap map) {

			if (map != null) {
				map.setMyLocationEnabled(app.isUserLocationShown());

				// Set the map type
				app.mMapType = privatePrefs
						.getInt("map-type", GoogleMap.MAP_TYPE_NORMAL);

				int CURRENT_TILE_PROVIDER = privatePrefs.getInt(
						"current-tile-provider", 0);
				mActivity.onMapProviderChanged(CURRENT_TILE_PROVIDER);

				if (CURRENT_TILE_PROVIDER != -1) {
					map.setMapType(GoogleMap.MAP_TYPE_NONE);
					// Show provider tiles
					AwesomeMixedTileProvider provider = new AwesomeMixedTileProvider(
							mActivity, CURRENT_TILE_PROVIDER);
					app.mTileProvider = provider;
				}

				boolean show3DBuildings = privatePrefs.getBoolean(
						"show-buildings", false);
				map.setBuildingsEnabled(show3DBuildings);

				UiSettings settings = map.getUiSettings();
				settings.setAllGesturesEnabled(true);
				settings.setZoomControlsEnabled(false);
				settings.setCompassEnabled(false);
				settings.setMapToolbarEnabled(false);
				settings.setMyLocationButtonEnabled(false);

				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {

						int selectedProvider = -1;

						for (int i = 0, size = app.mbTilesProviders.size(); i < size; i++) {
							MBTilesOfflineProvider p = app.mbTilesProviders
									.get(i);
							if (p.contains(point)) {
								selectedProvider = i;
								break;
							}
						}

						if (selectedProvider >= 0) {
							DeleteMBTilesDialogFragment dialog = DeleteMBTilesDialogFragment
									.newInstance(selectedProvider);
							dialog.show(mActivity.getSupportFragmentManager(),
									"delete-mbtiles-dialog");
						}

					}
				});

				map.setOnCameraChangeListener(mActivity);
				map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
					@Override
					public void onPolygonClick(Polygon polygon) {
						Logger.i(TAG, "onPolygonClick");
						AwesomePolygon p = app.mPolygonsCache.get(polygon);

						if (p != null) {
							if (p.isLocked) {
								p.showInfoWindow();
							}
						}
					}
				});

				map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
					@Override
					public void onPolylineClick(Polyline polyline) {
						Logger.i(TAG, "onPolylineClick");

						AwesomePolygon p = app.mPolygonsCache.get(polyline);

						if (p != null) {
							if (p.isLocked) {
								p.showInfoWindow();
							}
						}
					}
				});

				// Map listeners for object manager

				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker)
					{
						return mActivity.handleMarkerClick(marker);
					}
				});

				map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

					@Override
					public void onMarkerDragStart(Marker marker) {
						app.mClusterManager.onMarkerDragStart(marker);
					}

					@Override
					public void onMarkerDrag(Marker marker) {
						app.mClusterManager.onMarkerDrag(marker);
					}

					@Override
					public void onMarkerDragEnd(Marker marker) {
						app.mClusterManager.onMarkerDragEnd(marker);

						ClusterItem clusterItem = app.getMarkerWrapper(marker);
						if (clusterItem != null) {
							Label label = (Label) clusterItem;
							AwesomeGeometry parent = label.getParent();

							LatLng position = marker.getPosition();

							// Move the label of the dragged marker's parent geometry
							if (parent != null) {
								switch (parent.getType()) {
									case 2:
										Spot spot = (Spot) parent;
										spot.setNameLabelPosition(position.latitude, position.longitude);
										break;
									case 3:
										AwesomePolygon polygon = (AwesomePolygon) parent;
										polygon.setLabelTitlePosition(position);
										break;
									case 0:
										AwesomePoint point = (AwesomePoint) parent;
										point.setDescriptionLabelPosition(position.latitude, position.longitude);
										break;
								}
							}
						}
					}
				});


				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
					@Override
					public void onMyLocationChange(Location location) {
						GoogleMap map = app.mMap;
						if (isFocusOnMyLocation) {
							if (map.isMyLocationEnabled()) {
								if (location != null) {
									LatLng latLng = new LatLng(
											location.getLatitude(),
											location.getLongitude());
									map.animateCamera(CameraUpdateFactory
											.newLatLngZoom(latLng, 18));
								}

								isFocusOnMyLocation = false;
							}
						}
					}
				});

				Logger.i(TAG, "setUpMap - finished");

			}
		}
	}

	class Job extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (params[0]) {
				case 0:
					updatePolygonMeasuresBox();
					break;
			}
			return true;
		}

	}

	private class TileFetcherReceiver extends ResultReceiver {
		public TileFetcherReceiver() {
			super(new Handler());
		}

		public TileFetcherReceiver(Handler handler) {
			super(handler);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			// Put the progress here
			if (resultCode == 601) {

				int downloaded = resultData.getInt("downloaded", -1);
				int tilesToDownload = resultData.getInt("tilesToDownload");
				long bytesDownloaded = resultData.getInt("bytesDownloaded");

				if (downloaded != -1 && mMapOfflinerDialog != null) {

					int progress = (int) ((float) downloaded / tilesToDownload);
					mMapOfflinerDialog.setProgress(progress,
							getString(R.string.downloading));

				} else {

					mMapOfflinerDialog = new MapOfflinerProgressDialogFragment();
					mMapOfflinerDialog.show(getSupportFragmentManager(),
							"map-offliner-progress");
					mMapOfflinerDialog.setProgress(0,
							getString(R.string.connecting));

				}

			}

		}
	}




	/**
	 * Animates the crosshair to the given position
	 * @param dx
	 * @param dy
	 */
	protected void moveCrosshairBy(int dx, int dy, int duration, final OnCrosshairMoveFinishedListener listener)
	{
		
		float xFloat = (float) (dx - rlCrosshair.getWidth() / 2);
		float yFloat = (float) (dy - rlCrosshair.getHeight() / 2);
		
		rlCrosshair.animate().translationX(xFloat)
				.translationY(yFloat).setDuration(duration)
				.setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						updateCrosshairOnMove();
						if(listener != null){
							listener.onMoveFinished();
						}
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						
					}
				}).start();
	}

	private void initInAppPurchase()
	{
		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";

		// Create the helper, passing it our context and the public key to verify signatures with
		Logger.d("MainActivity", "Creating IAB helper.");
		mInAppHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mInAppHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Logger.d("MainActivity", "Starting setup.");
		mInAppHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Logger.d("MainActivity", "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mInAppHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Logger.d("MainActivity", "Setup successful. Querying inventory.");
				mInAppHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	private void verifyAndSavePurchase(Inventory inventory)
	{
		// Do we have the premium upgrade?
		final Purchase extraMapsPurchase = inventory.getPurchase("agrommp_extra_maps");
		mExtraMapsPurchased = (extraMapsPurchase != null && verifyDeveloperPayload(extraMapsPurchase));
		Logger.d("MainActivity", "User " + (mExtraMapsPurchased ? "purchased Extra Maps" : "did NOT purchase Extra Maps"));

		saveData();

		if (app.mUsername != null && extraMapsPurchase != null) {
			// Verify that the purchase is valid. Otherwise invalidate it

			ParseQuery<ParseObject> q = ParseQuery.getQuery("Purchases");
			q.whereEqualTo("username", app.mUsername);
			q.whereEqualTo("sku", "agrommp_extra_maps");
			q.setLimit(1);
			q.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> list, com.parse.ParseException e) {
					if (list != null && list.size() > 0) {
						ParseObject obj = list.get(0);
						privatePrefs.edit().putString("developer-payload", obj.getString("developerPayload")).commit();

						mExtraMapsPurchased = verifyDeveloperPayload(extraMapsPurchase);
						Logger.d("MainActivity", "User " + (mExtraMapsPurchased ? "purchased Extra Maps" : "did NOT purchase Extra Maps"));

						saveData();
						if (mMapExtensionsPicker != null) {
							mMapExtensionsPicker.update();
						}

					} else if (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND) {
						// No stored record of this purchase yet: accept it and store it
						privatePrefs.edit().putString("developer-payload", extraMapsPurchase.getDeveloperPayload()).commit();

						mExtraMapsPurchased = true;
						savePurchase(extraMapsPurchase);

						saveData();
						if (mMapExtensionsPicker != null) {
							mMapExtensionsPicker.update();
						}
					}
				}
			});
		}

		if (mMapExtensionsPicker != null) {
			mMapExtensionsPicker.update();
		}
	}

	private void savePurchase(Purchase p)
	{
		ParseObject obj = new ParseObject("Purchases");
		obj.put("username", app.mUsername);
		obj.put("sku", p.getSku());
		obj.put("developerPayload", p.getDeveloperPayload());
		obj.put("orderId", p.getOrderId());
		obj.saveEventually();
	}

	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();
		String token = privatePrefs.getString("developer-payload", "");

		return payload.equals(token);
	}

	public void purchaseExtraMaps()
	{
		Logger.d("MainActivity", "Purchasing map extensions.");

		RandomString s = new RandomString(36);
		System.out.println("RandomString>>>>"+s.nextString());
		String payload = s.nextString();
		privatePrefs.edit().putString("developer-payload", payload).commit();
		mInAppHelper.launchPurchaseFlow(this, "agrommp_extra_maps", 5000, mPurchaseFinishedListener, payload);
	}



	void complain(String message)
	{
		alert("Error: " + message);
	}

	void alert(String message)
	{
		MaterialDialog.Builder bld = new MaterialDialog.Builder(this);
		bld.setMessage( message);
		bld.setPositiveButton("OK", null);
		bld.create().show();
	}

	void saveData()
	{
		privatePrefs.edit().putBoolean("extra-maps-purchased",
				mExtraMapsPurchased).commit();
		if (mMapExtensionsPicker != null) {
			mMapExtensionsPicker.loadItems();
		}
	}

    protected abstract void showBuyMeasureMapDialog();

	/**
	 * Purchase
	 */
	private IabHelper mInAppHelper;

	public final class SessionIdentifierGenerator {
        private SecureRandom random = new SecureRandom();

        public String nextSessionId() {
            return new BigInteger(130, random).toString(32);
        }
    }

	private static final char[] symbols = new char[36];

	public class RandomString {

		private final Random random = new SecureRandom();

		private final char[] buf;

		public RandomString(int length) {
			if (length < 1)
				throw new IllegalArgumentException("length < 1: " + length);
			buf = new char[length];
		}

		public String nextString() {
			for (int idx = 0; idx < buf.length; ++idx)
				buf[idx] = symbols[random.nextInt(symbols.length)];
			return new String(buf);
		}
	}


}

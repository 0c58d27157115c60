package com.privotec.measuremap.main;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.transition.Fade;
import android.transition.Visibility;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import butterknife.Bind;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeSpenView;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.custom.ToolbarImageButton;
import com.privotec.measuremap.fragments.PincistionDialogFragment;
import com.privotec.measuremap.fragments.SearchDropdownFragment;
import com.privotec.measuremap.fragments.SettingsFragment;
import com.privotec.measuremap.grids.AwesomeGridFieldView;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.rey.material.widget.Switch;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.engine.SpenHoverListener;
import com.samsung.android.sdk.pen.engine.SpenPenDetachmentListener;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base for the main map screen. It wires the map, settings and search fragments, prefs,
 * local broadcasts, the optional S Pen drawing layer and first-run dialogs, and acts as the
 * listener for most of its own views.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements
        ActivityAppCommunicator, View.OnClickListener, View.OnLongClickListener,
		ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback,
		LoaderManager.LoaderCallbacks<Cursor>,
		ActivitySearchDropdownCommunicator,
		AwesomeSlidingPanelLayout.OnPanelSlideListener,
		GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener,
		CompoundButton.OnCheckedChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		Switch.OnCheckedChangeListener, DrawerLayout.DrawerListener,
		NavigationView.OnNavigationItemSelectedListener {
	
	protected App app;
	private AwesomeMapFragment mMapFragment;
	private SettingsFragment mSettingsFragment;
	
	private IntentFilter intentFilter;
	private Receiver receiver;
	
	public Tutorials mTutorials;

	private boolean isOpenFile;
	protected boolean isFirstInstall;
	
	/**
	 * -1 means no saved state. transShowHide == 0 means the show/hide toolbar is visible, and any
	 * other value keeps it slid off-screen.
	 */
	float transShowHide = -1, transSlideMe = -1;
	
	private AwesomeSpenView mSpenView;

	protected SharedPreferences privatePrefs;

	private PincistionDialogFragment mPincisionDialog;
	
	private boolean mPreviewEnabled;
	
	private boolean mExtraMapsPurchased;
	
	// S Pen
	private boolean mSpenDetached = false;
	
	SearchDropdownFragment mSearchFragment;

	@Bind(R.id.toolbar_bottom_showhide_ib)
	ToolbarImageButton ibShowHide;
	@Bind(R.id.drawer_layout)
	DrawerLayout mDrawerLayout;
	@Bind(R.id.toolbar_bottom)
	AwesomeSlidingPanelLayout mToolbarBottom;
	@Bind(R.id.map_relative_layout)
	public MapWrapperLayout mapWrapperLayout;
	@Bind(R.id.crosshair_rl)
	CrosshairRelativeLayout rlCrosshair;
	@Bind(R.id.toolbar_showhide_sv)
	ScrollView svToolbarShowHide;

	/**
	 * Must run after mMapFragment is set, since both saved-state branches below read or write its
	 * crosshair fields.
	 */
	private void init(final Bundle savedInstanceState) {
		app = (App) getApplication();
		app.resetCounts();
		app.setApplicationListener(this);
		
		app.mDeviceType = getResources().getInteger(R.integer.device_type);
		
		Resources res = getResources();
		app.themeColor = res.getColor(R.color.colorPrimary);
		app.themeColorHalf = res.getColor(R.color.colorPrimaryHalf);

		// Get device resolution
		Display display = getWindowManager().getDefaultDisplay();
		// getSize exists only from HONEYCOMB_MR2, so older devices fall back to the deprecated
		// width/height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point p = new Point();
            display.getSize(p);
            app.mScreenWidth = p.x;
            app.mScreenHeight = p.y;
        } else {
			app.mScreenWidth = display.getWidth();
			app.mScreenHeight = display.getHeight();
		}

		// translucent navigation and status bars
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window w = getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		privatePrefs = getSharedPreferences("prefs_settings", Activity.MODE_PRIVATE);
		// Read before the flag is cleared two lines down, so first-run state lives only in
		// isFirstInstall for this launch.
		isFirstInstall = privatePrefs.getBoolean("is-first-install", true);
		app.mIsCacheTile = privatePrefs.getBoolean("cache-map", false);
		// Registered before the commits below, so this activity's own listener can be notified of
		// keys written during init.
		privatePrefs.registerOnSharedPreferenceChangeListener(this);
		privatePrefs.edit().putBoolean("is-first-install", false).commit();
		
		mPreviewEnabled = privatePrefs.getBoolean("preview-crosshair-operation", false);
		mExtraMapsPurchased = privatePrefs.getBoolean("extra-maps-purchased", false);

		intentFilter = getIntentFilter();
		intentFilter.addAction("com.privotec.measuremap.action.PARSE_PUSH_RECEIVED");
		intentFilter.addAction("com.privotec.agromeasuremappro.action.CHECK_POLYGON_CONTAINED");
		intentFilter.addAction("com.privotec.agromeasuremappro.action.SHOW_DIALOG");

		receiver = new Receiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				intentFilter);
		
		initializeViews();
		
		String action = getIntent().getAction();
		// Any other action, or no action at all, leaves isOpenFile false.
		isOpenFile = action != null && action.equals(Intent.ACTION_VIEW);
		
		privatePrefs.edit().putBoolean("is-app-open", true).commit();
		
		// PUSH
		try {
			// With no extras, getExtras() is null and the exception path replays a push stored
			// earlier. Extras without "com.parse.Data" pass null, which readParsePush ignores
			// without using the fallback.
			readParsePush(getIntent().getExtras().getString("com.parse.Data"), false);
		} catch (Exception e) {
			if (privatePrefs.getBoolean("has-parse-push", false)) {
				readParsePush(privatePrefs.getString("parse-json", null), true);
			}
		}
		
		// On recreation the stored translations and search panel state are restored. A fresh start
		// resets both modes to 0 first.
		if (savedInstanceState != null) {
			transShowHide = savedInstanceState.getFloat("showhide-translation", -1);
			transSlideMe = savedInstanceState.getFloat("slideme-menu-translation", -1);
			updateCrosshairModeSettings();
			if (savedInstanceState.getBoolean("search-panel-visible", false)) {
				showSearchView();
			}
			setCrosshairOperation(mMapFragment.crosshairOp, false);
		} else {
			mMapFragment.crosshairMode = 0;
			mMapFragment.pincisionMode = 0;
			setCrosshairOperation(0);
		}

		// Width is only known after layout, so this runs once and then unregisters itself. For a
		// width of 200 px the hidden offset is -200 in LTR and +200 in RTL.
		svToolbarShowHide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					svToolbarShowHide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					@SuppressWarnings("deprecation")
					ViewTreeObserver obs = svToolbarShowHide.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
				}
				float transX = -svToolbarShowHide.getWidth();
				if (Utils.hasRtl(app)) {
					transX = -transX;
				}
				svToolbarShowHide.setTranslationX(transShowHide == 0 ? 0 : transX);
				ibShowHide.setSelected(transShowHide == 0);
				
				// The saved bottom panel state only applies on a fresh start. On recreation the
				// panel keeps its restored position.
				if (savedInstanceState == null) {
					if (privatePrefs.getBoolean("toolbar-bottom-open", true)) {
						mToolbarBottom.expandPane();
					} else {
						mToolbarBottom.collapsePane();
					}
				}
				boolean scalebaeShowed = privatePrefs.getBoolean("show-scale-bar", true);
				onShowScaleBar(scalebaeShowed);
			}
		});

        // Check last version
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            // A missing "last-version" counts as 1, so a first install with versionCode 42 also
            // shows the dialog and then stores 42.
            boolean isNewVersion = privatePrefs.getInt("last-version", 1) < info.versionCode;
            if (isNewVersion) {
                Dialog d = getWhatsNewDialog();
                // Subclasses may return null to skip the dialog, but the version is still
                // recorded.
                if (d != null) {
                    d.show();
                }
                privatePrefs.edit().putInt("last-version", info.versionCode).commit();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		if (isFirstInstall) {
			new MaterialDialog.Builder(this)
					.setTitle(getString(R.string.need_help))
					.setMessage(getString(R.string.need_help_msg))
					.setCancelOnTouchOutside(true)
					.setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
						@Override
						public boolean onClick(MaterialDialog dialog, int id) {
							startHelpActivity();
							return true;
						}
					})
					.setNegativeButton(getString(R.string.no_thanks), new MaterialDialog.OnClickListener() {
						@Override
						public boolean onClick(MaterialDialog dialog, int id) {
							return true;
						}
					}).create().show();
		}
		
		initInAppPurchase();
		
		// Analytics fire only on a fresh start, so a rotation or recreation is not counted as
		// another open. Recreation instead rebuilds map views on the existing map.
		if (savedInstanceState == null) {
            // ANALYTICS
            ParseAnalytics.trackAppOpenedInBackground(getIntent());
            Map<String, String> dimensions = new HashMap<>();
            dimensions.put("appName", app.appNameEng);
            ParseAnalytics.trackEventInBackground("AppOpens", dimensions, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Logger.e("MainActivity", e.getMessage() + " - code=" + e.getCode());
                    }
                }
            });
        } else {
            initMapViews(app.mMap, false);
        }
		
		
		// TUTORIAL
		mTutorials = new Tutorials(this);
		if (isFirstInstall) {
			mTutorials.startSpotTutorial();
		}
		
		// S Pen feature
		initSPen();
	}
	
	/**
	 * A map fragment found here was restored, so its map is taken at once. A newly created one
	 * leaves app.mMap untouched here.
	 */
	private void initFragments() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.map_fragment);
		if (f == null) {
			Logger.i("MainActivity", "Map fragment not found, creating new one...");
			mMapFragment = AwesomeMapFragment.newInstance();
			fm.beginTransaction()
					.replace(R.id.map_fragment, mMapFragment, "map-fragment")
					.commit();
		} else {
			mMapFragment = (AwesomeMapFragment) f;
			app.mMap = mMapFragment.getMap();
		}
		mSettingsFragment = (SettingsFragment) fm.findFragmentById(R.id.settings_fragment);

		Fragment f2 = fm.findFragmentById(R.id.search_dropdown_fl);
		if (f2 == null) {
			Logger.i("MainActivity", "Search fragment not found, creating new one...");
			mSearchFragment = new SearchDropdownFragment();
			fm.beginTransaction()
					.replace(R.id.search_dropdown_fl, mSearchFragment, "search-dropdown-fragment")
					.commit();
		} else {
			mSearchFragment = (SearchDropdownFragment) f2;
		}
		Logger.i("MainActivity", "onCreate");
		
		// Looked up by tag so a dialog shown before recreation is reattached rather than
		// duplicated.
		mPincisionDialog = (PincistionDialogFragment) fm.findFragmentByTag("pincision-frag");
		
	}
	
	private void setupTransitions() {
		if (Utils.hasLollipop()) {
			Fade fade = new Fade(Visibility.MODE_IN);
			fade.setDuration(500);
			getWindow().setEnterTransition(fade);
		}
	}
	
	// NAVIGATION VIEW
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		
		// close drawer when item is tapped
		mDrawerLayout.closeDrawer(Gravity.START);

		// The drawer is closed before dispatching, whatever the handler returns.
		return onMenuItemSelected(menuItem, id);
	}
	
	// S PEN
	private void initSPen() {
		{
            // Setup stops quietly on any failure. isFeatureEnabled stays false, so no drawing
            // layer is added.
            Spen spenPackage = new Spen();
            boolean isFeatureEnabled = false;
            try {
                spenPackage.initialize(this);
                isFeatureEnabled = spenPackage
                        .isFeatureEnabled(0);
            } catch (SsdkUnsupportedException e) {
                // Whether this returns or falls through, isFeatureEnabled is still false here, so
                // no S Pen view is added after this exception.
                if (processUnsupportedException(e) == true) {
                    return;
                }
            } catch (Exception e1) {
                Toast.makeText(BaseMainActivity.this, "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
                e1.printStackTrace();
            }

			/*
             * If the device does not support SPen, isFeatureEnabled() will
			 * return false.
			 */
            if (isFeatureEnabled) {
                if (isFirstInstall) {
                    showSPenDrawTutorialDialog();
                }
                
                // Drops a previous drawing layer so repeated calls leave exactly one on the map.
                if (mSpenView != null) {
                    mapWrapperLayout.removeView(mSpenView);
                }
                mSpenView = new AwesomeSpenView(this);
                mSpenView.setPenDetachmentListener(new SpenPenDetachmentListener() {

                    @Override
                    public void onDetached(boolean detached) {
                        // A true argument is handled as the pen going back in: the drawing layer
                        // hides and stops taking touches, and the crosshair returns only if
                        // "show-crosshair" is on. The stored flag is the inverse of the argument.
                        mSpenDetached = !detached;
                        if (detached) {
                        	// attached
                            mSpenView.setVisibility(View.GONE);
                            mSpenView.setHandleTouch(false);
                            rlCrosshair.clearAnimation();
                            if (privatePrefs.getBoolean("show-crosshair", true)) {
                                rlCrosshair.setVisibility(View.VISIBLE);
                            } 
                            Toast.makeText(BaseMainActivity.this, "SPen attached", Toast.LENGTH_LONG).show();
                        } else {
                            // With the pen out, the layer takes touches and the crosshair is
                            // hidden while drawing.
                            mSpenView.setVisibility(View.VISIBLE);
                            mSpenView.setHandleTouch(true);

                            rlCrosshair.clearAnimation();
                            rlCrosshair.setVisibility(View.GONE);
                            
                            
                            setCrosshairOperation(10);

                            Toast.makeText(BaseMainActivity.this, "SPen detached", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                mSpenView.setBlankColor(Color.TRANSPARENT);
                mSpenView.setHoverListener(new SpenHoverListener() {
                    @Override
                    public boolean onHover(View v, MotionEvent event) {
		            	// S PEN hovering
                    	int sx = (int) event.getRawX();
                    	int sy = (int) event.getRawY();
                    	
                    	// Raw screen coordinates are projected straight to a map position. The
                    	// preview only shows while a current polygon exists.
                    	LatLng centerPos = app.mMap.getProjection().fromScreenLocation(new Point(sx, sy));
                    	AwesomePolygon poly = app.mCurrentPolygon;
                    	if (poly != null) {
                    		showAddPreview(poly, centerPos);
                    	}
                        return true;
                    }
                });

                mSpenView.setOnActionListener(new AwesomeSpenView.OnActionListener() {

                    @Override
                    public void onDown(AwesomeSpenView view, boolean attached, float screenX, float screenY) {
                    	// Each pen-down starts a new shape. Distances, pins and updates are turned
                    	// off on it so each point added while drawing stays cheap.
                    	setCrosshairOperation(10);
                        rlCrosshair.setVisibility(View.GONE);
                		clearPreview();

                        LatLng centerPos = app.mMap.getProjection()
                                .fromScreenLocation(new Point((int) screenX, (int) screenY));

                        mMapFragment.drawingStarted = true;
                        addShape();
                        AwesomePolygon currentPoly = app.mCurrentPolygon;
                        if (currentPoly != null) {
                            currentPoly.showDistances = false;
                            currentPoly.showPins = false;
                            currentPoly.canUpdate = false;
                            currentPoly.showPinsWhenUnlocked = false;

                            // The three false flags are passed as is. setPointsUi then refreshes
                            // the point display once.
                            currentPoly.addPolygonPoint(new AwesomePoint(currentPoly, centerPos), false, false, false);
                            currentPoly.setPointsUi();
                            
                            playSound(R.raw.tick);
                        }
                    }

                    @Override
                    public void onMove(AwesomeSpenView view, boolean attached, float screenX, float screenY) {
                        LatLng centerPos = app.mMap.getProjection()
                                .fromScreenLocation(new Point((int) screenX, (int) screenY));
                        updateCrosshairOnMove(centerPos, true);
                    }

                    @Override
                    public void onUp(AwesomeSpenView view, boolean attached, float screenX, float screenY) {
                        // Pen-up finishes the stroke through the same path as a crosshair touch
                        // release.
                        handleCrosshairTouchUp(false);
                    }
                });
                mSpenView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mapWrapperLayout.addView(mSpenView);
            }
        }
	}
	
	private void showSPenDrawTutorialDialog() {
		new MaterialDialog.Builder(this)
				.setTitle("Draw Mode Tutorial")
				.setCustomView(R.layout.draw_mode_tutorial)
				.setPositiveButton(R.string.got_it, new MaterialDialog.OnClickListener() {
					@Override
					public boolean onClick(MaterialDialog dialog, int id) {
						return true;
					}
				})
				.create()
				.show();
	}
	
	private void initGridPolygon() {
		AwesomeGridFieldView view = new AwesomeGridFieldView(this);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		// Fixed 500 x 500 px, added on top of the map wrapper.
		view.setLayoutParams(new RelativeLayout.LayoutParams(500, 500));
		mapWrapperLayout.addView(view);
		view.invalidate();
	}
	
    /**
     * Returns false only for type 4; any other type, including ones not listed, gives true.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        // Every error type except 4 stops the S Pen setup
        int errType = e.getType();
        return errType == 0 || errType == 1 || errType == 2 || errType == 3 || errType != 4;
    }
	
	/**
	 * A null string is ignored and leaves "has-parse-push" as it was. Parse errors are swallowed
	 * and also leave the flag set, so the push is retried on a later launch.
	 */
	private void readParsePush(String pushJsonString, boolean showDialog) {
		try {
			if (pushJsonString != null) {
				ObjectMapper om = new ObjectMapper();
				JsonNode rootNode = om.readTree(pushJsonString);
				String action = rootNode.path("action").asText();
				final String param1 = rootNode.path("param1").asText();
				final String param2 = rootNode.path("param2").asText();
				String title = rootNode.path("title").asText();
		    	String message = rootNode.path("message").asText();
		    	
		    	// For "notification", the store is opened only when param1 is "goToStore". With
		    	// showDialog it waits for OK, otherwise it opens at once. An unknown action shows
		    	// nothing but still clears the flag.
		    	if ("notification".equalsIgnoreCase(action)) {

		    		if (showDialog) {
		    			new MaterialDialog.Builder(BaseMainActivity.this)
		    					.setTitle(title)
		    					.setMessage(Html.fromHtml(message))
		    					.setCancelOnTouchOutside(true)
		    					.setNegativeButton(R.string.hide, null)
		    					.setPositiveButton(R.string.ok, new MaterialDialog.OnClickListener() {
		    						@Override
		    						public boolean onClick(MaterialDialog dialog, int id) {
		    							if ("goToStore".equals(param1)) {
		    								Utils.goToMarket(BaseMainActivity.this, param2);
		    							}
		    							return true;
		    						}
		    					})
		    					.create()
		    					.show();
		    		} else {
		    			if ("goToStore".equals(param1)) {
							Utils.goToMarket(BaseMainActivity.this, param2);
						}
		    		}
		    	} else if ("msg".equalsIgnoreCase(action)) {
		    		new MaterialDialog.Builder(BaseMainActivity.this)
							.setTitle(title)
							.setMessage(Html.fromHtml(message))
							.setCancelOnTouchOutside(true)
							.setPositiveButton(R.string.ok, new MaterialDialog.OnClickListener() {
								@Override
								public boolean onClick(MaterialDialog dialog, int id) {
									return true;
								}
							})
							.create()
							.show();
		    	}

		    	// Cleared after any successfully parsed push, so a stored push is shown at most
		    	// once.
		    	privatePrefs.edit().putBoolean("has-parse-push", false).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Overridable. Returning null suppresses the what's-new dialog.
     */
    protected Dialog getWhatsNewDialog() {
        Dialog d = new MaterialDialog.Builder(this)
                .setCustomView(getLayoutInflater().inflate(R.layout.whats_new, null))
                .setCancelOnTouchOutside(true)
                .setPositiveButton(R.string.got_it, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        return true;
                    }
                })
                .create();
		return d;
    }
}

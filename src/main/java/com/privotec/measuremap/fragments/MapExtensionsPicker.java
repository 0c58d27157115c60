/*
 * Shows a popup list of map tile providers in a RecyclerView. Tapping a provider row saves it
 * through App.setMapProvider, tells the activity, rebuilds the list and closes the popup. Which
 * rows appear depends on the "extra-maps-purchased" preference: without it there is a purchase row
 * plus Google Maps, and with it there are twelve providers. The adapter receives this object,
 * whose onClick answers the purchase button id by calling the activity's purchaseExtraMaps.
 */
package com.privotec.measuremap.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.MapExtensionsAdapter;
import com.privotec.measuremap.custom.RecyclerItemClickListener;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.utils.Utils;

import java.util.ArrayList;

public class MapExtensionsPicker implements View.OnClickListener {

	public BaseMainActivity mActivity;
	private App app;
	
	private PopupWindow mPopupWindow; 
    private RecyclerView mRecyclerView;
    /**
     * A new list is built on every loadItems. The row click handler indexes it by adapter
     * position, so it must stay in step with the adapter set in the same call.
     */
    private ArrayList<Item> mItems;
    
    
    public MapExtensionsPicker(BaseMainActivity activity) {
        this.mActivity = activity;
        app = ((App)mActivity.getApplication());
        init();
    }
	
	private void init() {
	
	    View rootView =  mActivity.getLayoutInflater().inflate(R.layout.map_extensions, null, false);
	    
	    mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
	    mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity,LinearLayoutManager.VERTICAL,false));
	    
	    mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mActivity, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				Item item = mItems.get(position);
                // Purchase rows are ignored here; their button is handled in onClick instead.
                if (item instanceof ProviderItem) {
					int mapProvider = item.getId();
					app.setMapProvider(mActivity, mapProvider);
					mActivity.onMapProviderChanged(mapProvider);	
					// The list is rebuilt after the provider changes, and then the popup closes.
					loadItems();
					hide();
                }
			}}));
	    
        loadItems();
	    
	    // The popup is 320dp wide and half the screen height in pixels, so a 1920px screen gives
	    // 960px. The background and outside-touch settings let a tap outside close it.
	    mPopupWindow = new PopupWindow(rootView, Utils.convertPixelsFromDp(app, 320), app.mScreenHeight / 2);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				
			}
		});
	}
	
	public void loadItems() {
		mItems = new ArrayList<Item>();
		
		// The key defaults to false, so a device without the key shows the purchase row.
		if (!app.privatePrefs.getBoolean("extra-maps-purchased", false)) {
			// Id -2 marks the purchase row. As a PurchaseItem it is skipped by the row click
			// handler, and its URL is null.
			mItems.add(new PurchaseItem(-2, "Purchase Extra Maps", null));
			mItems.add(new ProviderItem(0, "Google Maps", AwesomeMixedTileProvider.getUrl(app.mMapType, 0, 0, 0, 0)));
		} else {			
			// Rows appear in display order, not id order (8, 10, 7, ... follow 4), so providers
			// must be identified by getId, never by position. Each URL comes from
			// AwesomeMixedTileProvider for the current app.mMapType and the row's id.
			mItems.add(new ProviderItem(0, "Google Maps", AwesomeMixedTileProvider.getUrl(app.mMapType, 0, 0, 0, 0)));
			mItems.add(new ProviderItem(1, "Bing Maps",  AwesomeMixedTileProvider.getUrl(app.mMapType, 1, 0, 0, 2)));
			mItems.add(new ProviderItem(2, "MapBox",  AwesomeMixedTileProvider.getUrl(app.mMapType, 2, 0, 0, 2)));
			mItems.add(new ProviderItem(3, "Yahoo Maps",  AwesomeMixedTileProvider.getUrl(app.mMapType, 3, 0, 0, 0)));
			mItems.add(new ProviderItem(4, "Apple Maps", AwesomeMixedTileProvider.getUrl(app.mMapType, 4, 0, 0, 2)));
			mItems.add(new ProviderItem(8, "Arc GIS", AwesomeMixedTileProvider.getUrl(app.mMapType, 8, 0, 0, 0)));
			mItems.add(new ProviderItem(10, "World Street Map", AwesomeMixedTileProvider.getUrl(app.mMapType, 10, 0, 0, 0)));
			mItems.add(new ProviderItem(7, "Map Quest",  AwesomeMixedTileProvider.getUrl(app.mMapType, 7, 0, 0, 0)));
			mItems.add(new ProviderItem(5, "Open Street Map Standard",  AwesomeMixedTileProvider.getUrl(app.mMapType, 5, 0, 0, 0)));
			mItems.add(new ProviderItem(6, "Open Cycle Map",  AwesomeMixedTileProvider.getUrl(app.mMapType, 6, 0, 0, 0)));
			mItems.add(new ProviderItem(11, "USGS Maps", AwesomeMixedTileProvider.getUrl(app.mMapType, 11, 0, 0, 0)));
			mItems.add(new ProviderItem(9, "Yandex Map", AwesomeMixedTileProvider.getUrl(app.mMapType, 9, 0, 0, 0)));
		}

		// A new adapter is set on each load instead of refreshing the old one.
		mRecyclerView.setAdapter(new MapExtensionsAdapter(this, mItems));
	}
	
	public void show(View anchor) {
		if (mPopupWindow != null) {
			mPopupWindow.showAsDropDown(anchor);
		}
	}
	
	public void hide() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the purchase button id does anything; clicks from other views are ignored.
		if (v.getId() == R.id.map_extension_purchase_btn) {
			purchaseExtraMaps();
		}
	}
	
	private void purchaseExtraMaps() {
		mActivity.purchaseExtraMaps();		
	}

	/**
	 * init always creates the popup in the constructor, so after construction this always reloads
	 * the list.
	 */
	public void update() {
		if (mPopupWindow != null) {
			loadItems();
		}
	}
	
	/**
	 * Its id is the provider value that the click handler passes to setMapProvider and
	 * onMapProviderChanged.
	 */
	class ProviderItem implements Item {
		int provider;
		String title;
		String url;
		
		public ProviderItem(int provider, String title, String url) {
			this.provider = provider;
			this.title = title;
			this.url = url;
		}

		@Override
		public int getId() {
			return provider;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getUrl() {
			return url;
		}
	}
	
	class PurchaseItem implements Item {
		int id;
		String title;
		String url;
		
		public PurchaseItem(int id, String title, String url) {
			this.id = id;
			this.title = title;
			this.url = url;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getUrl() {
			return url;
		}
	}
	
	/**
	 * The click handler uses only getId and the concrete type; title and url are carried for the
	 * adapter.
	 */
	public interface Item {
		public int getId();
		public String getTitle();
		public String getUrl();
	}
}

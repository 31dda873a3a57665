/*
 * Shows one entity on a map together with its info card, filling the card's image either at once
 * from the image manager's cache or later through its load callback. The entity arrives through
 * the arguments set by newInstance and is read in onAttach along with the image manager, so both
 * are ready before the view is built. The fragment listens for image loads from onViewCreated
 * until onDestroyView, and onDetach drops its references.
 */
package ru.ralvodex.myugra.base.cardscreen.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.base.map.MapLocationFragment;
import ru.ralvodex.myugra.base.map.MapLocationView;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.image.IImageManager;

public class CardMapFragment extends MapLocationFragment implements IImageManager.OnLoadListener {

	/**
	 * Tag under which the activity adds and later looks up this fragment.
	 */
	public static final String TAG = CardMapFragment.class.getSimpleName();

	public static final String KEY_CARD_ARGUMENT = "key_base_card";

	private CardMapView mCardMapView;

	private BaseEntity mEntity;

	private IImageManager mImageManager;

	public static CardMapFragment newInstance(BaseEntity card) {
		CardMapFragment fragment = new CardMapFragment();

		Bundle args = new Bundle();
		// Arguments are kept across recreation, so onAttach can read the entity again each time.
		args.putParcelable(KEY_CARD_ARGUMENT, card);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
		mImageManager = managerFactory.getImageManager();

		// Read here so the entity is available to onResume analytics and to view creation.
		mEntity = getArguments().getParcelable(KEY_CARD_ARGUMENT);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mEntity = null;
		mImageManager = null;
		mCardMapView = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// mMapAnalyticsPlugin is inherited from MapLocationFragment.
		mMapAnalyticsPlugin.onEntityMapScreenResume(mEntity);
	}

	@Override
	protected ViewGroup createMapViewContainer() {
		mCardMapView = new CardMapView(getActivity());
		// setViewInfo needs a non-null entity; it places the map marker and fills the card.
		mCardMapView.setViewInfo(mEntity);

		return mCardMapView;
	}

	@Override
	protected MapLocationView getMapLocationView() {
		return mCardMapView.getMapLocationView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registered before the load starts so a bitmap that arrives later still reaches
		// onFinishLoad.
		mImageManager.registerOnLoadListener(this);

		if (mEntity.image != null) {

			// A non-null result is applied at once; otherwise the image is expected through
			// onFinishLoad.
			Bitmap bitmap = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(mEntity.image);

			if (bitmap != null) {
				mCardMapView.setCardInfoImage(bitmap);
			}
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the registration in onViewCreated, so callbacks stop once the view is gone.
		mImageManager.unregisterOnLoadListener(this);
	}

	/**
	 * Applies a loaded bitmap to the info card, ignoring null.
	 */
	protected void handleBitmapLoaderFinish(Bitmap result) {
		if (result != null) {
			mCardMapView.setCardInfoImage(result);
		}
	}

	@Override
	public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
		// Only a non-null bitmap whose descriptor equals this entity's image is applied, so loads
		// for other descriptors leave the card alone.
		if (bitmap != null && descriptor.equals(mEntity.image)) {
			mCardMapView.setCardInfoImage(bitmap);
		}
	}
}

/*
 * Shows the details of one real estate listing and lets the user toggle it as a favorite, call the
 * contact phone, open the image gallery or open a map. On attach it takes its managers from the
 * application, reads the id argument and starts a loader. When the loader delivers, onRealtyReady
 * stores the listing and binds it, or finishes the activity if no object came back. Binding
 * happens either there or in onViewCreated, whichever runs second, because only then do both the
 * view and the data exist. The image and favorites managers call back into the fragment through
 * listeners that are registered and removed around the view and attach lifecycles.
 */
package ru.ralvodex.myugra.realty.single;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.cardscreen.CardMapPreView;
import ru.ralvodex.myugra.base.cardscreen.ContactDialogFragment;
import ru.ralvodex.myugra.base.cardscreen.map.CardMapActivity;
import ru.ralvodex.myugra.base.ui.ExpandButton;
import ru.ralvodex.myugra.entities.Address;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.favorite.IFavoritesManager;
import ru.ralvodex.myugra.gallery.GalleryActivity;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.realty.RealtyLoader;
import ru.ralvodex.myugra.utils.AppUtils;

public final class RealtyFragment extends BaseFragment
		implements IImageManager.OnLoadListener,
        View.OnClickListener,
        IFavoritesManager.OnOperationListener,
        ContactDialogFragment.OnEventListener,
        CardMapPreView.ICardMapPreViewListener {

	/**
	 * Tag that RealtyActivity uses to find an instance the fragment manager already holds.
	 */
	public static final String TAG = RealtyFragment.class.getSimpleName();
	private static final String KEY_REALTY = "arg_realty";
	private static final int REALTY_LOADER_ID = 1;

	/**
	 * Number of description lines shown while collapsed. OnGlobalLayoutListenerImpl also uses it
	 * as the threshold that decides whether the expand button appears.
	 */
	protected static final int sContentMaxLines = 5;

	protected IRealtyManager mRealtyManager;
	protected IImageManager mImageManager;
	protected IFavoritesManager mFavoritesManager;

	private String mRealtyId;
	/**
	 * Stays null until the loader delivers a result, so the callbacks that can run earlier check
	 * it before use.
	 */
	private RealEstateInfo mRealty;

	private ImageView mImageView;
	private TextView mTitle;
	private TextView mPriceText;
	private TextView mDescriptionText;
	private TextView mAddressText;
	private TextView mImageCountText;
	private ExpandButton mDescriptionExpand;
	private RelativeLayout mCallRelative;
	private LinearLayout mTypeLinear;
	private CardMapPreView mMapPreview;

	/**
	 * Fragment factory method
	 * @param realtyId extra argument
	 * @return fragment instance
	 */
	public static RealtyFragment newInstance(String realtyId) {
		RealtyFragment fragment = new RealtyFragment();
		Bundle args = new Bundle();
		args.putString(KEY_REALTY, realtyId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The application object must implement IManagerFactory, or this cast throws.
		IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

		mRealtyManager = managerFactory.getRealtyManager();
		mImageManager = managerFactory.getImageManager();

		mFavoritesManager = managerFactory.getFavoritesManager();
		// This listener lives from attach to detach, not just while the view exists, so favorite
		// results still arrive while the view is gone.
		mFavoritesManager.registerOnOperationListener(this);

		// The arguments are expected to come from newInstance, which stores the id under
		// KEY_REALTY.
		mRealtyId = getArguments().getString(KEY_REALTY);

		// The load starts before any view exists, so the result can arrive either before or after
		// onCreateView. onRealtyReady and onViewCreated each handle one of those orders.
		getLoaderManager().initLoader(REALTY_LOADER_ID, null, new RealtyLoaderCallback());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.realty_screen_layout, container, false);

        mMapPreview = (CardMapPreView) parent.findViewById(R.id.card_screen_map_preview);
        mImageView = (ImageView) parent.findViewById(R.id.realty_screen_image);
        mPriceText = (TextView) parent.findViewById(R.id.realty_screen_image_info_right);
        mTitle = (TextView) parent.findViewById(R.id.realty_screen_title);
        mDescriptionText = (TextView) parent.findViewById(R.id.realty_screen_content);
        mDescriptionExpand = (ExpandButton) parent.findViewById(R.id.realty_screen_content_expand);
        mAddressText = (TextView) parent.findViewById(R.id.realty_screen_address);
        mCallRelative = (RelativeLayout)parent.findViewById(R.id.realty_screen_contact);
        mImageCountText = (TextView) parent.findViewById(R.id.realty_screen_image_count);
        mTypeLinear = (LinearLayout) parent.findViewById(R.id.realty_typeLinear);
		return parent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registered per view and removed in onDestroyView, so bitmaps are only delivered while
		// the image view exists.
		mImageManager.registerOnLoadListener(this);
		mImageView.setOnClickListener(this);
		mCallRelative.setOnClickListener(this);
		mDescriptionExpand.setOnClickListener(this);
		// Ties the description to the expand button, with sContentMaxLines as the collapsed limit.
		mDescriptionExpand.addDependentTextViewWithMaxLines(mDescriptionText, sContentMaxLines);
        mMapPreview.setOnClickListener(this);
        mMapPreview.setListener(this);

		// Covers the case where the loader finished before the view was created.
		if (mRealty != null) {
			bindView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageManager.cleanupFragmentCache();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mImageManager.unregisterOnLoadListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mFavoritesManager.unregisterOnOperationListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.realty_screen_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// mRealty is read without a check. The menu is only turned on through
		// setHasOptionsMenu(true) in bindView and onOperationFinish, and both run after the
		// listing is set. Exactly one of the two items is visible at a time.
		menu.findItem(R.id.realty_screen_add_to_favorites_item).setVisible(!mRealty.favorite);
		menu.findItem(R.id.realty_screen_remove_from_favorites_item).setVisible(mRealty.favorite);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item other than the add item is treated as remove, and true is returned for all of
		// them, so no menu item reaches the base handler.
		if (item.getItemId() == R.id.realty_screen_add_to_favorites_item) {
			addToFavorites();
		} else {
			removeFromFavorites();
		}

		return true;
	}

	protected void addToFavorites() {
		// Only starts the operation. The favorite flag is flipped later in onOperationFinish, and
		// only if the operation succeeds.
		mFavoritesManager.addRealtyAsync(mRealty);
	}

	protected void removeFromFavorites() {
		mFavoritesManager.removeRealtyAsync(mRealty);
	}

	private void setBitmapToImg(Bitmap img) {
		mImageView.setImageBitmap(img);
	}

	@Override
	public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
		// The image manager delivers results for any request, so only a non-null bitmap whose
		// descriptor equals the current listing's image is shown.
		if (bitmap != null && mRealty != null
				&& mRealty.image != null && mRealty.image.equals(descriptor)) {
			setBitmapToImg(bitmap);
		}
	}

	private void onRealtyReady(OperationResult<RealEstateInfo> result) {
		mRealty = result.resultObject;

		// A null result object closes the host activity instead of leaving an empty screen.
		if (mRealty == null) {
			getActivity().finish();
		} else {
			if (getView() != null) {
				bindView();
			}
			onFragmentReady();
		}
	}

	private void bindView() {
		if (mRealty.image != null) {
			// A non-null bitmap returned here is shown at once. Otherwise the image is expected
			// later through onFinishLoad, which matches on the same descriptor.
			Bitmap img = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(mRealty.image);
			if (img != null) {
				setBitmapToImg(img);
			}
		}
		final int price = mRealty.price;

		// The integer price is the single argument to the price_rouble_format string resource.
		final String formatStr = getActivity().getString(R.string.price_rouble_format, price);
		mPriceText.setText(formatStr);

		mTitle.setText(mRealty.title);
		mDescriptionText.setText(mRealty.description);
		mAddressText.setText(mRealty.address);
        // Overrides the plain setText above: setAddressInfo hides the address when it is null or
        // empty and sets up the map preview.
        setAddressInfo();
		final int fullImageCount = mRealty.getImagesCount();
		// The count is turned into a string, for example 0 becomes "0". That string is never
		// empty, so setTextOrHideView always shows it, and the next line hides the view again when
		// the count is 0.
		setTextOrHideView(mImageCountText, "" + fullImageCount);
		conditionallyShowView(mImageCountText, fullImageCount > 0);
		setHasOptionsMenu(true);
		// The line count is only known after layout, so deciding whether the expand button is
		// needed is deferred to a one-shot layout listener.
		mDescriptionText.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListenerImpl(mDescriptionText));
		initType();
	}

    protected void setAddressInfo(){
        String addressString = mRealty.address;
        setTextOrHideView(mAddressText, addressString);
        final GeoPoint cardGeoPoint = mRealty.geoPoint;
        // The map preview is shown only when the listing has a geo point. The point is passed on
        // even when it is null.
        conditionallyShowView(mMapPreview, cardGeoPoint);
        mMapPreview.setCurrentEntityPoint(getActivity(), cardGeoPoint);
    }

	private void initType() {
		// Rows are collected in display order: deal type first, lease period only for leases, then
		// the fields for the estate type. Null integers and enum values missing from their name
		// table add no row.
		final ArrayList<MyTypeView> typeViews = new ArrayList<MyTypeView>();
		addEnumValueInType(typeViews, RealtyEnumNames.DEAL_TYPES, mRealty.dealType,
				R.string.deal_type);
		if (mRealty.dealType == RealEstateInfo.DealType.LEASE) {
			addEnumValueInType(typeViews, RealtyEnumNames.LEASE_PERIODS, mRealty.leasePeriod,
					R.string.lease_period);
		}
		switch (mRealty.estateType) {
			case FLAT:
				addIntegerFieldInType(typeViews, R.string.estate_area, mRealty.estateArea);
				addEnumValueInType(typeViews, RealtyEnumNames.FLAT_TYPES, mRealty.flatType,
						R.string.object_type);
				addIntegerFieldInType(typeViews, R.string.room_count_small, mRealty.roomCount);
				addIntegerFieldInType(typeViews, R.string.floor, mRealty.floor);
				addIntegerFieldInType(typeViews, R.string.floor_count, mRealty.floorCount);
				addEnumValueInType(typeViews, RealtyEnumNames.FLAT_MATERIALS, mRealty.flatMaterial,
						R.string.flat_material);

				break;
			case COTTAGE:
				addIntegerFieldInType(typeViews, R.string.house_area, mRealty.estateArea);
				addIntegerFieldInType(typeViews, R.string.land_area, mRealty.landArea);
				addEnumValueInType(typeViews, RealtyEnumNames.COTTAGE_TYPES, mRealty.cottageType,
						R.string.object_type);
				addIntegerFieldInType(typeViews, R.string.floor_count, mRealty.floorCount);
				addEnumValueInType(typeViews, RealtyEnumNames.COTTAGE_MATERIALS,
						mRealty.cottageMaterial, R.string.cottage_material);
				addIntegerFieldInType(typeViews, R.string.distance_town, mRealty.distanceFromCity);

				break;
			case STEAD:
				addIntegerFieldInType(typeViews, R.string.stead_area, mRealty.steadArea);
				addEnumValueInType(typeViews, RealtyEnumNames.STEAD_TYPES, mRealty.steadType,
						R.string.stead_type);
				addIntegerFieldInType(typeViews, R.string.distance_town, mRealty.distanceFromCity);
				break;
			case GARAGE:
				addIntegerFieldInType(typeViews, R.string.estate_area, mRealty.estateArea);
				addEnumValueInType(typeViews, RealtyEnumNames.GARAGE_TYPES, mRealty.garageType,
						R.string.object_type);
				// Only the car place and garage subtypes have an extra row. Any other subtype adds
				// nothing here.
				switch (mRealty.garageType) {
					case CAR_PLACE:
						addEnumValueInType(typeViews, RealtyEnumNames.CAR_PLACE_TYPES,
								mRealty.carPlaceType, R.string.car_place_type);
						break;
					case GARAGE:
						addEnumValueInType(typeViews, RealtyEnumNames.GARAGE_MATERIALS,
								mRealty.garageMaterial, R.string.garage_type);
						break;
                    default:
                        break;
				}
				// secured is a Boolean. A row reading yes is added only when it is true, while
				// null and false add nothing.
				if (mRealty.secured != null && mRealty.secured) {
					typeViews.add(new MyTypeView(getActivity(), R.string.security,
							R.string.yes));
				}
				break;
			case COMMERCE:
				addIntegerFieldInType(typeViews, R.string.estate_area, mRealty.estateArea);
				addEnumValueInType(typeViews, RealtyEnumNames.COMMERCE_TYPES,
						mRealty.commerceType, R.string.object_type);
				break;
            default:
                break;
		}
		// The collected rows are appended to mTypeLinear in the order they were built.
		for (MyTypeView view : typeViews) {
			mTypeLinear.addView(view);
		}
	}

	private void addIntegerFieldInType(ArrayList<MyTypeView> typeViews, int stringName,
			Integer valueToShow) {
		// A null value adds no row. Otherwise the value is shown as decimal text, so 45 becomes
		// "45".
		if (valueToShow != null) {
			typeViews.add(new MyTypeView(getActivity(), stringName, "" + valueToShow));
		}
	}

	private void addEnumValueInType(ArrayList<MyTypeView> typeViews,
			RealtyEnumNames.EnumName<?>[] itemsWithValues, Enum<?> enumValueToSearch, int titleResId) {
		// An index of -1 is treated as not found. Otherwise the matching entry's nameResId becomes
		// the row's value text.
		int index = RealtyEnumNames.getIndex(itemsWithValues, enumValueToSearch);
		if (index != -1) {
			typeViews.add(new MyTypeView(getActivity(), titleResId,
					itemsWithValues[index].nameResId));
		}
	}

	protected void setTextOrHideView(TextView textView, String text) {
		// Visibility is set first. The text then goes through AppUtils.getStringOrEmptyLine, so a
		// null string is never passed to setText directly.
		conditionallyShowView(textView, text);
		textView.setText(AppUtils.getStringOrEmptyLine(text));
	}

	protected void conditionallyShowView(View view, Object itemField) {
		// Any non-null object that is not a String, such as a GeoPoint, shows the view. A String
		// shows it only if its length after getStringOrEmptyLine is above 0, so "" hides the view
		// but " " (length 1) shows it.
		boolean showFlag = itemField != null;
		if (showFlag) {
			final Class<?> itemClass = itemField.getClass();
			if (itemClass.equals(String.class)) {
				showFlag = AppUtils.getStringOrEmptyLine(itemField).length() > 0;
			}
		}
		conditionallyShowView(view, showFlag);
	}

	protected void conditionallyShowView(View view, boolean show) {
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private class OnGlobalLayoutListenerImpl implements ViewTreeObserver.OnGlobalLayoutListener {

		private final View mView;

		public OnGlobalLayoutListenerImpl(View view) {
			mView = view;
		}

		@Override
		public void onGlobalLayout() {
			// The listener removes itself first, so it runs only once for each bindView call.
			mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			final int linesCount = mDescriptionText.getLineCount();
			boolean ellipsized = false;

			// With a limit of 5, a text of 7 lines counts as ellipsized, and so does a text of
			// exactly 5 lines whose last line has an ellipsis. A text of 3 lines never reaches the
			// check, so the expand button stays hidden.
			if (linesCount >= sContentMaxLines) {
				final int ellipsisCount = mDescriptionText.getLayout().getEllipsisCount(
						linesCount - 1); // line indices start from 0
				ellipsized = ellipsisCount > 0 || linesCount > sContentMaxLines;
			}
			mDescriptionExpand.setVisibility(!ellipsized ? View.GONE : View.VISIBLE);
		}
	}

	private void startGallery() {
		// Opens the gallery only when there are images, passing the title and a new list built
		// from the listing's image descriptors.
		if (mRealty.getImagesCount() > 0) {
			Intent intent = new Intent(getActivity(), GalleryActivity.class);
			intent.putExtra("ru.ralvodex.myugra.intent.extra.TITLE", mRealty.title);
			intent.putParcelableArrayListExtra("ru.ralvodex.myugra.intent.extra.IMAGE_DESCRIPTORS",
					new ArrayList<ImageDescriptor>(mRealty.copyImages()));
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mCallRelative.getId()) {
			// The contact dialog gets a one-element list holding the listing's phone, plus an
			// empty string as its first argument.
			if (mRealty != null) {
				final ArrayList<String> phones = new ArrayList<String>();
				phones.add(mRealty.phone);
				FragmentManager fm = getChildFragmentManager();
				ContactDialogFragment contactDialog = (ContactDialogFragment) fm
						.findFragmentByTag(ContactDialogFragment.TAG);
				// An existing dialog found by tag is reused, and a new one is built only when none
				// exists.
				if (contactDialog == null) {
					contactDialog = ContactDialogFragment.newInstance("", phones);
				}
				contactDialog.show(fm, ContactDialogFragment.TAG);
			}
		} else if (v.getId() == mDescriptionExpand.getId()) {
			mDescriptionExpand.changeExpandedState();
		} else if (v.getId() == mImageView.getId()) {
			startGallery();
		}
	}

	@Override
	public void onEmailClick(ContactDialogFragment sender) {
	}

	@Override
	public void onPhoneClick(ContactDialogFragment sender) {
		// ACTION_CALL places the call directly instead of opening the dialer with the number
		// filled in.
		final String uri = "tel:" + mRealty.phone;
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse(uri));
		getActivity().startActivity(callIntent);
	}

	@Override
	public void onOperationStart(IFavoritesManager sender) {
		// The menu is hidden while an operation runs, so a second add or remove cannot start until
		// onOperationFinish turns it back on.
		setHasOptionsMenu(false);
		onOperationStart(false);
	}

	@Override
	public void onOperationFinish(IFavoritesManager sender, OperationResult<Boolean> result) {
		// Success needs both the server code and the client code to be OK. Only then is the local
		// favorite flag flipped, which changes which menu item onPrepareOptionsMenu shows.
		boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
		boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
		boolean success = serverSuccess && clientSuccess;

		if (success) {
			mRealty.favorite = !mRealty.favorite;
		} else {
			int errorMessageId = 0;

			// A server failure wins over a client failure when choosing the toast text.
			// checkAuthErrorFree decides whether the toast is shown at all.
			if (!serverSuccess) {
				errorMessageId = R.string.toast_service_unavailable;
			} else if (!clientSuccess) {
				errorMessageId = result.getStringResourceForClientCode();
			}

			if (checkAuthErrorFree(result)) {
				mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
			}
		}

		setHasOptionsMenu(true);
		onOperationFinish(true, false);
		// Queued favorite operations are pushed again after every finish, whether it succeeded or
		// failed.
		mFavoritesManager.pushOperationsAsync();
	}

    @Override
    public void onMapPreViewClick(CardMapPreView sender) {
        Intent intent = new Intent(getActivity(), CardMapActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.EXTRA_MAP_CARD", realtyToBaseEntity(mRealty));
        startActivity(intent);
    }

    /**
     * Builds a Card for the map screen from the current listing: its title, its description in
     * specialField, its image, and its geo point wrapped in an Address.
     */
    private BaseEntity realtyToBaseEntity(RealEstateInfo realty) {
        Card card = new Card();
        card.title = mRealty.title;
        card.specialField = mRealty.description;
        card.image = mRealty.image;
        Address address = new Address();
        address.geoPoint = mRealty.geoPoint;
        card.address = address;
        return card;
    }

	private class RealtyLoaderCallback
			implements LoaderManager.LoaderCallbacks<OperationResult<RealEstateInfo>> {

		@Override
		public Loader<OperationResult<RealEstateInfo>> onCreateLoader(int id, Bundle args) {
			// Returns null for any id other than REALTY_LOADER_ID.
			Loader<OperationResult<RealEstateInfo>> loader = null;

			if (id == REALTY_LOADER_ID) {
				loader = new RealtyLoader(getActivity(), mRealtyManager, mRealtyId,
						mFavoritesManager);
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<OperationResult<RealEstateInfo>> loader,
                                   OperationResult<RealEstateInfo> result) {
			// The loader is destroyed after its first result, so a later onAttach call to
			// initLoader creates a fresh loader and loads again.
			getLoaderManager().destroyLoader(REALTY_LOADER_ID);
			onRealtyReady(result);
		}

		@Override
		public void onLoaderReset(Loader<OperationResult<RealEstateInfo>> loader) {

		}

	}
}

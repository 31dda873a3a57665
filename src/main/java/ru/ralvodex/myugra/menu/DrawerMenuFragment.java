/*
 * Runs the navigation drawer: a list of menu items under a header that shows the user's name, a
 * blurred and a rounded avatar, and links for editing the profile. onAttach takes the managers
 * from the application and starts a loader if the catalog has no city pack yet. onReady then
 * builds the items, either from onActivityCreated or from the loader callback, and tells the host
 * activity the drawer is ready. Clicks on items and header links become intents or fragment args
 * handed to the host's OnEventListener. Avatar bitmaps come from the image manager after the first
 * layout or through onFinishLoad, and are blurred with a RenderScript context that lives from
 * onAttach to onDetach.
 */
package ru.ralvodex.myugra.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.banner.BannerUtil;
import ru.ralvodex.myugra.base.CatalogPreparatorLoader;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.TakeImageDescriptor;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.DefaultImageManager;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.EditEmailCombineFragment;
import ru.ralvodex.myugra.profile.EditPasswordFragment;
import ru.ralvodex.myugra.profile.EditUserInfoFragment;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.profile.LoadAvatarFragment;
import ru.ralvodex.myugra.profile.ProfileFragment;
import ru.ralvodex.myugra.utils.AlertHelper;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.ToastManager;

public final class DrawerMenuFragment extends Fragment
                                      implements View.OnClickListener,
                                                 AdapterView.OnItemClickListener,
                                                 IImageManager.OnLoadListener {

    public static final String TAG = DrawerMenuFragment.class.getSimpleName();

    /**
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25, so this value is inside its range.
     */
    private static final float BLUR_RADIUS = 9.2f;

    private static final String AVATAR_PHOTO_FILE_NAME = "JugraUserImage.jpeg";

    /**
     * Fixed file in the public Pictures directory, resolved once at class load. It is the target
     * for camera photos and is read back when MAKE_PHOTO_URI_REQUEST_CODE returns.
     */
    private static final Uri AVATAR_PHOTO_URI;

    /**
     * Loader ids and activity request codes are separate namespaces, so sharing the value 1 with
     * PICK_IMAGE_URI_REQUEST_CODE causes no clash.
     */
    private static final int CITY_PACK_LOADER_ID = 1;

    /**
     * The two request codes are handed to TakeImageDescriptor and matched again in
     * onActivityResult to tell a gallery pick from a camera shot.
     */
    private static final int PICK_IMAGE_URI_REQUEST_CODE = 1;

    private static final int MAKE_PHOTO_URI_REQUEST_CODE = 2;


    static {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = new File(pictures, AVATAR_PHOTO_FILE_NAME);
        AVATAR_PHOTO_URI = Uri.fromFile(imageFile);
    }


    /**
     * Stays null until the catalog is prepared; onReady must only run once it is set.
     */
    private CityPack mCityPack;

    /**
     * Current city used to build the item list; replaced through setCity.
     */
    private City mCity;

    /**
     * Owned by this fragment: created in onAttach and destroyed in onDetach, so blurring only
     * works while attached.
     */
    private RenderScript mRenderScript;

    /**
     * Order matters: the dialog's "which" index is used directly as an index into this list.
     */
    private List<TakeImageDescriptor> mTakeImageDescriptors;

    private ICatalogManager mCatalogManager;

    private IDrawerMenuAnalyticsPlugin mDrawerMenuAnalyticsPlugin;

    private IImageManager mImageManager;

    /**
     * Created in onAttach, before any view exists, so onReady and setCity can reset items whether
     * or not the list is shown yet.
     */
    private DrawerMenuListAdapter mAdapter;

    /**
     * Added as a list header, which shifts adapter positions by the header count in onItemClick.
     */
    private ViewGroup mAvatarLayout;

    private ViewGroup mProfileLayout;

    /**
     * Collapsed or expanded by clicks on mProfileLayout.
     */
    private ViewGroup mEditProfileLayout;

    private ListView mListView;

    private ImageView mBlurAvatarView;

    private ImageView mRoundedAvatarView;

    private TextView mUserNameTextView;

    private ImageView mSpinnerIconView;

    private TextView mEditEmailTextView;

    private TextView mEditPasswordTextView;

    private TextView mEditUserInfoTextView;

    private TextView mLoadAvatarTextView;

    private IUserInfoManager mUserInfoManager;

    /**
     * The host activity, cast in onAttach; an activity that does not implement OnEventListener
     * makes attach fail with ClassCastException.
     */
    private OnEventListener mOnEventListener;

    private ToastManager mToastManager;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both the activity and its application must implement these interfaces, or the casts here
        // throw.
        mOnEventListener = (OnEventListener) activity;

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogManager = managerFactory.getCatalogManager();
        mUserInfoManager = managerFactory.getUserInfoManager();
        mToastManager = managerFactory.getToastManager();
        mDrawerMenuAnalyticsPlugin = (IDrawerMenuAnalyticsPlugin) managerFactory.getAnalyticsManager().getPluginById(R.id.drawer_menu_analytics_plugin);
        mImageManager = managerFactory.getImageManager();

        // If the catalog already holds a pack, no loader is started and onActivityCreated calls
        // onReady instead of the loader callback.
        mCityPack = mCatalogManager.getCityPack();

        if (mCityPack == null)
            getLoaderManager().initLoader(CITY_PACK_LOADER_ID, null, new CityPackCacheLoaderCallbacks());

        mAdapter = new DrawerMenuListAdapter();

        mRenderScript = RenderScript.create(activity);

        // PICK IMAGE //
        mTakeImageDescriptors = TakeImageDescriptor.createTakeImageDescriptors(activity,
                                                                               PICK_IMAGE_URI_REQUEST_CODE,
                                                                               MAKE_PHOTO_URI_REQUEST_CODE,
                                                                               AVATAR_PHOTO_URI);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the cached-pack case is handled here; when the pack was missing,
        // CityPackCacheLoaderCallbacks.onLoadFinished calls onReady later.
        if (mCityPack != null)
            onReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.simple_listview, container, false);

        mListView = (ListView) view.findViewById(R.id.simple_list_view);

        // Inflated with the list as parent but not attached, so it gets list layout params before
        // addHeaderView adds it.
        mAvatarLayout = (ViewGroup) inflater.inflate(R.layout.drawer_avatar_layout, mListView, false);

        mProfileLayout = (ViewGroup) mAvatarLayout.findViewById(R.id.profile_layout);

        mEditProfileLayout = (ViewGroup) mAvatarLayout.findViewById(R.id.edit_profile_layout);

        mBlurAvatarView = (ImageView) mAvatarLayout.findViewById(R.id.blurred_avatar_view);

        mRoundedAvatarView = (ImageView) mAvatarLayout.findViewById(R.id.rounded_avatar_view);

        mUserNameTextView = (TextView) mAvatarLayout.findViewById(R.id.user_name_text_view);

        mSpinnerIconView = (ImageView) mAvatarLayout.findViewById(R.id.spinner_icon_view);

        mEditEmailTextView = (TextView) mAvatarLayout.findViewById(R.id.edit_email_text_view);

        mEditPasswordTextView = (TextView) mAvatarLayout.findViewById(R.id.edit_password_text_view);

        mEditUserInfoTextView = (TextView) mAvatarLayout.findViewById(R.id.edit_user_info_text_view);

        mLoadAvatarTextView = (TextView) mAvatarLayout.findViewById(R.id.load_avatar_text_view);

        // The header is added before setAdapter, because older ListView versions refuse
        // addHeaderView once an adapter is set.
        mListView.addHeaderView(mAvatarLayout);

        mListView.setDividerHeight(0);

        mListView.setOnItemClickListener(this);

        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with the unregister in onDestroyView, so onFinishLoad only reaches views that
        // still exist.
        mImageManager.registerOnLoadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays null when a non-guest has no UserInfo yet, which clears the name text.
        String userName = null;
        UserInfo userInfo = mUserInfoManager.getMyUserInfo();

        // Every user gets the avatar click; guests are sent to registration by
        // onAvatarLayoutClick.
        mAvatarLayout.setOnClickListener(this);

        // ADD LISTENERS //
        if (isCurrentUserGuest()) {
            userName = getString(R.string.guest);
            mSpinnerIconView.setVisibility(View.GONE);
        } else {

            if (!isCurrentUserSocialnetworks()) {
                mEditEmailTextView.setOnClickListener(this);
                mEditPasswordTextView.setOnClickListener(this);
            } else {
                mEditEmailTextView.setVisibility(View.GONE);
                mEditPasswordTextView.setVisibility(View.GONE);
            }

            mProfileLayout.setOnClickListener(this);

            mEditUserInfoTextView.setOnClickListener(this);

            mLoadAvatarTextView.setOnClickListener(this);

            // SET_USER_NAME //
            if (userInfo != null) {
                userName = userInfo.firstName;
                // A non-empty last name goes on its own line, so a first name "A" and last name
                // "B" give "A\nB".
                if (!TextUtils.isEmpty(userInfo.lastName))
                    userName += "\n" + userInfo.lastName;
            }
        }

        mUserNameTextView.setText(userName);

        // A one-shot layout listener is added on each resume; it loads the avatar only after the
        // view has been laid out.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListenerImpl(getView()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears the image manager's fragment cache each time the fragment leaves the foreground.
        mImageManager.cleanupFragmentCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mImageManager.unregisterOnLoadListener(this);

        // Views are dropped here because the fragment, with its adapter and managers, outlives its
        // view until onDetach.
        mAvatarLayout = null;
        mProfileLayout = null;
        mEditProfileLayout = null;
        mListView = null;
        mBlurAvatarView = null;
        mUserNameTextView = null;
        mSpinnerIconView = null;
        mEditEmailTextView = null;
        mEditPasswordTextView = null;
        mEditUserInfoTextView = null;
        mLoadAvatarTextView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Releases the context created in onAttach; handleSetAvatarBitmap cannot blur after this.
        mRenderScript.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == PICK_IMAGE_URI_REQUEST_CODE) {
                if (data != null) {
                    Uri imageUri = data.getData();

                    Debug.logMessage(this, "_imageUri = " + imageUri);

                    // A picked URI that is not an image only produces a toast; otherwise the
                    // avatar upload screen opens with that URI.
                    if (!DefaultImageManager.isFileImage(getContext().getApplicationContext(), imageUri)) {
                        Debug.logMessage(this, "This isn't image.");

                        mToastManager.showToast(R.string.toast_bad_image, Toast.LENGTH_SHORT);
                    } else {
                        Debug.logMessage(this, "This is image.");

                        showLoadAvatarFragment(imageUri);
                    }
                }

            } else if (requestCode == MAKE_PHOTO_URI_REQUEST_CODE) {
                // The camera wrote its photo to the fixed file, so the result intent's data is not
                // read.
                Uri imageUri = AVATAR_PHOTO_URI;

                showLoadAvatarFragment(imageUri);
            }

        }
    }

    private void showLoadAvatarFragment(Uri imageUri) {
        // Wraps the image URI into LoadAvatarFragment args and asks the host to show that screen,
        // titled with load_avatar.
        FragmentConstructorArgs args = MenuItemUtils.createFragmentArgs(LoadAvatarFragment.TAG, LoadAvatarFragment.class, LoadAvatarFragment.newArgs(imageUri));
        mOnEventListener.onFragmentChosen(this, R.string.load_avatar, args);
    }

    @Override
    public void onClick(View view) {
        // Dispatch relies on each header view having its own id; the first id that matches wins.
        int viewId = view.getId();

        if (viewId == mAvatarLayout.getId()) {
            onAvatarLayoutClick();
        }
        else if (viewId == mProfileLayout.getId()) {
            onProfileLayoutClick();
        }
        else if (viewId == mEditEmailTextView.getId()) {
            onEditEmailTextViewClick();
        }
        else if (viewId == mEditPasswordTextView.getId()) {
            onEditPasswordTextViewClick();
        }
        else if (viewId == mEditUserInfoTextView.getId()) {
            onEditUserInfoTextViewClick();
        }
        else if (viewId == mLoadAvatarTextView.getId()) {
            onLoadAvatarTextViewClick();
        }
    }

    private void onAvatarLayoutClick() {
        if (isCurrentUserGuest()) {
            // Guests are asked to register instead of seeing a profile.
            AlertHelper.registration(getActivity());
        }
        else {
            FragmentConstructorArgs args = MenuItemUtils.createFragmentArgs(ProfileFragment.TAG, ProfileFragment.class, new Bundle());
            mOnEventListener.onFragmentChosen(this, R.string.profile, args);
        }
    }

    private void onProfileLayoutClick() {
        // Toggles the edit links and flips the spinner arrow; analytics records only the expand,
        // not the collapse.
        if (mEditProfileLayout.getVisibility() == View.VISIBLE) {
            mEditProfileLayout.setVisibility(View.GONE);
            mSpinnerIconView.setImageResource(R.drawable.all_spinner_down_icon_white);

        } else {
            mEditProfileLayout.setVisibility(View.VISIBLE);
            mSpinnerIconView.setImageResource(R.drawable.all_spinner_up_icon_white);

            mDrawerMenuAnalyticsPlugin.onProfileExpandClick();
        }
    }

    private void onEditEmailTextViewClick() {
        FragmentConstructorArgs args = MenuItemUtils.createFragmentArgs(EditEmailCombineFragment.TAG, EditEmailCombineFragment.class, null);
        // The title changes while an email change is waiting for confirmation; the same fragment
        // opens in both cases.
        int titleResId = mUserInfoManager.isExpectingConfirmEditEmail() ? R.string.confirm_edit_email : R.string.edit_email;
        mOnEventListener.onFragmentChosen(DrawerMenuFragment.this, titleResId, args);
    }

    private void onEditPasswordTextViewClick() {
        FragmentConstructorArgs args = MenuItemUtils.createFragmentArgs(EditPasswordFragment.TAG, EditPasswordFragment.class, null);
        mOnEventListener.onFragmentChosen(DrawerMenuFragment.this, R.string.edit_password, args);
    }

    private void onEditUserInfoTextViewClick() {
        FragmentConstructorArgs args = MenuItemUtils.createFragmentArgs(EditUserInfoFragment.TAG, EditUserInfoFragment.class, null);
        mOnEventListener.onFragmentChosen(DrawerMenuFragment.this, R.string.edit_user_info, args);
    }

    private void onLoadAvatarTextViewClick() {
        // Lists the take-image options; ArrayAdapter shows each descriptor's toString, and the
        // tapped index goes to TakeImageDialogOnClickListener.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        ArrayAdapter<TakeImageDescriptor> dialogAdapter = new ArrayAdapter<TakeImageDescriptor>(getActivity(), R.layout.simple_list_black_item, mTakeImageDescriptors);
        DialogInterface.OnClickListener dialogListener = new TakeImageDialogOnClickListener();

        dialogBuilder.setAdapter(dialogAdapter, dialogListener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows come first in ListView positions, so with one header position 3 maps to
        // adapter item 2. Header clicks themselves are handled by onClick.
        if (parent.getId() == mListView.getId()) {
            if (position >= mListView.getHeaderViewsCount()) {

                int viewPosition = position - mListView.getHeaderViewsCount();

                onDrawerMenuItemClick(viewPosition);
            }
        }
    }

    // Guests are asked to register instead of opening favorites or fellow travellers.
    private void onDrawerMenuItemClick(int position) {
        DrawerMenuItem item = mAdapter.getItem(position);

        // Tags are compared with fixed literals; factories that take no tag set TAG_OTHER, so the
        // tag is never null there.
        boolean isFavoritesItem = item.tag.equals("favorites");

        boolean isFellowTravellersItem = item.tag.equals("fellow_travellers");

        boolean guest = isCurrentUserGuest();

        if (guest && (isFavoritesItem || isFellowTravellersItem))
            AlertHelper.registration(getActivity());
        else
            onMenuItemChosen(item);
    }

    private void onMenuItemChosen(DrawerMenuItem item) {
        // An intent wins over fragment args; an item with neither, such as a header, does nothing.
        Intent intent = item.intent;
        FragmentConstructorArgs args = item.fragmentConstructorArgs;

        if (intent != null)
            startActivity(intent);

        else if (args != null)
            mOnEventListener.onFragmentChosen(this, item.textResId, args);
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor imageDescriptor, Bitmap bitmap) {
        // The image manager reports every finished load, so only a bitmap whose descriptor equals
        // the current user's image is applied.
        UserInfo userInfo = mUserInfoManager.getMyUserInfo();

        if (userInfo != null && imageDescriptor.equals(userInfo.image)) {
            handleSetAvatarBitmap(bitmap);
        }
    }

    private void handleSetAvatarBitmap(Bitmap original) {
        Bitmap blurredAvatar;
        Bitmap smallAvatar;

        // A null bitmap falls back to the default background and placeholder avatar.
        if (original == null) {
            blurredAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bg);
            smallAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.menu_placeholder_avatar);
        } else {

            //блюр
            smallAvatar = BannerUtil.scaleToFitHeight(original, DefaultImageManager.MAX_SIZE_AVATAR_ROUNDED_IMG);

            final int width = original.getWidth();
            final int height = original.getHeight();

            // ARGB_8888 uses four bytes per pixel, matching the U8_4 element given to the blur
            // script.
            blurredAvatar = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Allocation input = Allocation.createFromBitmap(mRenderScript, original);
            // The output takes the input's type, so it has the same size as the original bitmap it
            // is copied into.
            Allocation output = Allocation.createTyped(mRenderScript, input.getType());

            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
            script.setRadius(BLUR_RADIUS);
            script.setInput(input);
            script.forEach(output);

            output.copyTo(blurredAvatar);

            // The script and both allocations are released after each blur, so nothing is kept
            // between calls.
            script.destroy();
            input.destroy();
            output.destroy();

            Debug.logMessage("_handleSetAvatarBitmap", "Blurred: height = " + blurredAvatar.getHeight() + ", width = " + blurredAvatar.getWidth());
            Debug.logMessage("_handleSetAvatarBitmap", "Small: height = " + smallAvatar.getHeight() + ", width = " + smallAvatar.getWidth());
        }

        mBlurAvatarView.setImageBitmap(blurredAvatar);
        mRoundedAvatarView.setImageBitmap(smallAvatar);
    }

    private void onReady() {
        // Reads the current city, rebuilds the items, and then tells the host the drawer is ready.
        mCity = mCatalogManager.getCurrentCity();
        mAdapter.resetItems(MenuItemUtils.createItems(getActivity(), mCityPack, mCity));

        mOnEventListener.onDrawerMenuFragmentReady(DrawerMenuFragment.this);
    }

    /**
     * Public so the host can switch cities; it rebuilds the items with the already stored city
     * pack.
     */
    public void setCity(City city) {
        mCity = city;
        mAdapter.resetItems(MenuItemUtils.createItems(getActivity(), mCityPack, mCity));
    }

    private boolean isCurrentUserGuest() {
        return mUserInfoManager.getAuthType() == IUserInfoManager.AuthType.GUEST;
    }

    /**
     * FACEBOOK and VK count as social networks; these users have no email or password to edit
     * here.
     */
    private boolean isCurrentUserSocialnetworks() {
        return mUserInfoManager.getAuthType() == IUserInfoManager.AuthType.FACEBOOK
                || mUserInfoManager.getAuthType() == IUserInfoManager.AuthType.VK;
    }


    /**
     * Implemented by the host activity to open chosen screens and to learn when the item list is
     * first built.
     */
    public interface OnEventListener {
        void onFragmentChosen(DrawerMenuFragment sender, int titleResId, FragmentConstructorArgs args);
        void onDrawerMenuFragmentReady(DrawerMenuFragment sender);
    }

    private class OnGlobalLayoutListenerImpl implements ViewTreeObserver.OnGlobalLayoutListener {

        private final View mView;

        public OnGlobalLayoutListenerImpl(View view) {
            mView = view;
        }

        @Override
        public void onGlobalLayout() {
            // Removes itself on the first callback, so each registration from onResume loads the
            // avatar once.
            mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            UserInfo userInfo = mUserInfoManager.getMyUserInfo();

            if (userInfo != null && userInfo.image != null) {
                // A null result shows the default images; a later onFinishLoad with a matching
                // descriptor replaces them.
                Bitmap original = mImageManager.loadAvatarFromCacheOrNetworkAsync(userInfo.image);

                handleSetAvatarBitmap(original);
            }
        }
    }

    private class CityPackCacheLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // Only CITY_PACK_LOADER_ID gets a loader; any other id yields null.
            Loader<Boolean> loader = null;

            if (id == CITY_PACK_LOADER_ID)
                loader = new CatalogPreparatorLoader(getActivity(), mCatalogManager);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // The Boolean result is ignored; the pack is read again from the catalog manager.
            mCityPack = mCatalogManager.getCityPack();
            onReady();

            // Destroying the loader stops LoaderManager from delivering the result again and
            // calling onReady twice.
            getLoaderManager().destroyLoader(CITY_PACK_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }

    private class TakeImageDialogOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative values are dialog button constants, so only list rows start the chooser.
            if (which >= 0) {
                TakeImageDescriptor item = mTakeImageDescriptors.get(which);
                Intent intent = Intent.createChooser(item.intent, null);
                // The descriptor's request code decides which branch of onActivityResult handles
                // the result.
                startActivityForResult(intent, item.requestCode);
            }
        }
    }
}

/*
 * Shows a single loaded entity on a card screen. At attach it takes its managers from the
 * application and starts a loader whose callbacks come from a subclass. A successful load stores
 * the entity, binds it into the subclass's BaseInfoView and shows the favorites menu to non-guest
 * users. The view pulls its data through the data-source methods and reports clicks back; most
 * clicks open another screen, report analytics, or both. Image, audio and favorites managers
 * answer through listener callbacks that update the main image or the selected audio item, or
 * settle a favorite toggle.
 */
package ru.ralvodex.myugra.base.cardscreen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.audio.IAudioManager;
import ru.ralvodex.myugra.base.BaseEntityOptionalLoader;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.cardscreen.audio.AudioDescriptorListItem;
import ru.ralvodex.myugra.base.cardscreen.map.CardMapActivity;
import ru.ralvodex.myugra.catalog.ICatalogAnalyticsPlugin;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.favorite.IFavoritesManager;
import ru.ralvodex.myugra.gallery.GalleryActivity;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.review.EntityReviewUserListActivity;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.ToastManager;
import ru.ralvodex.myugra.www.WebActivity;

public abstract class BaseInfoFragment<T extends BaseEntity> extends BaseFragment implements BaseInfoView.IBaseInfoViewListener<T>, BaseInfoView.IBaseInfoViewDataSource<T>, IImageManager.OnLoadListener, IFavoritesManager.OnOperationListener, IAudioManager.OnEventListener, ContactDialogFragment.OnEventListener
{
    /**
     * Argument keys; the id and parent id are read back into mEntityId and mEntityParentId in
     * onAttach.
     */
    public static final String KEY_BASE_CARD_ID = "key_base_card_id";
    public static final String KEY_BASE_PARENT_ID = "key_base_parent_id";
    public static final String KEY_BASE_CARD_TYPE = "key_base_card_type";

    /**
     * Builds the arguments for showing an existing entity; no card type is stored.
     */
    public static Bundle newArgs(String entityId, String parentId)
    {
        Bundle args = new Bundle();
        args.putString(KEY_BASE_CARD_ID, entityId);
        args.putString(KEY_BASE_PARENT_ID, parentId);
        return args;
    }
    /**
     * Builds arguments keyed by card type alone; both ids are stored as empty strings, so onAttach
     * reads empty ids, not null ones.
     */
    public static Bundle newArgs(String cardType)
    {
        Bundle args = new Bundle();
        args.putString(KEY_BASE_CARD_ID, "");
        args.putString(KEY_BASE_PARENT_ID, "");
        args.putString(KEY_BASE_CARD_TYPE, cardType);
        return args;
    }

    /**
     * Single loader id shared by initLoader in onAttach, onCreateLoader and destroyLoader in
     * onLoadFinished.
     */
    protected static final int BASE_CARD_LOADER_ID = 1;
    protected static final int sSimilarCardsCount = 3;

    protected String mEntityId;
    protected String mEntityParentId;
    protected T mEntity;
    protected BaseInfoView<T> mCardView;
    protected ICatalogManager mCatalogManager;
    protected IImageManager mImageManager;
    protected IAudioManager mAudioManager;
    protected IUserInfoManager mUserInfoManager;
    protected IFavoritesManager mFavoritesManager;
    protected ToastManager mToastManager;
    protected ICatalogAnalyticsPlugin mCatalogAnalyticsPlugin;
    /**
     * Rebuilt after each load through instantiateCatalogHierarchy and passed with mEntity to every
     * analytics call; null unless a subclass overrides that method.
     */
    protected CatalogHierarchy mCatalogHierarchy;
    /** Set by this screen's favorites menu action until its operation finishes. */
    private boolean mFavoriteOperationStarted;

    /**
     * May return null, in which case onAttach starts no loader and mEntity is only set if a
     * subclass sets it.
     */
    protected abstract BaseCardLoaderCallbacks createLoaderCallbacks();

    protected abstract BaseInfoView<T> inflateCardView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract void addToFavorites();

    protected abstract void removeFromFavorites();

    protected CatalogHierarchy instantiateCatalogHierarchy()
    {
        return null;
    }

    /**
     * Inner class, so its callbacks can reach the fragment's loader manager and result handlers
     * directly.
     */
    public abstract class BaseCardLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<T>>
    {
        protected BaseCardLoaderCallbacks()
        {
        }

        protected abstract BaseEntityOptionalLoader<T> initLoader();

        /**
         * Returns null for any id other than BASE_CARD_LOADER_ID.
         */
        @Override
        public BaseEntityOptionalLoader<T> onCreateLoader(int id, Bundle args)
        {
            BaseEntityOptionalLoader<T> loader = null;
            if (id == BASE_CARD_LOADER_ID)
            {
                loader = initLoader();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<T>> loader, OperationResult<T> data)
        {
            // A null resultObject is treated as a failed load and goes to the error path with the
            // whole result.
            if (data.resultObject != null)
            {
                // здесь можно переделать обработку явления,
                // когда отсутствует заданная сущность.
                // нужно лишь поменять скелет onLoadFinished
                handleCardLoaderFinish(data.resultObject);
                onFragmentReady();
            }
            else
            {
                handleCardLoaderError(data);
            }
            // The loader is destroyed on success and failure alike, so each result is handled once
            // and a later initLoader with this id creates a new loader.
            getLoaderManager().destroyLoader(BASE_CARD_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<T>> loader)
        {
            // nothing to reset
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The application object must implement IManagerFactory, or this cast throws.
        IManagerFactory factory = (IManagerFactory) activity.getApplication();
        mCatalogManager = factory.getCatalogManager();

        mFavoritesManager = factory.getFavoritesManager();
        // The favorites and audio listeners registered here are removed in onDetach; the image
        // listener is tied to the view lifetime instead.
        mFavoritesManager.registerOnOperationListener(this);

        mImageManager = factory.getImageManager();

        mAudioManager = factory.getAudioManager();
        mAudioManager.registerListener(this);

        mUserInfoManager = factory.getUserInfoManager();
        mToastManager = factory.getToastManager();
        mCatalogAnalyticsPlugin = (ICatalogAnalyticsPlugin) factory.getAnalyticsManager().getPluginById(R.id.catalog_analytics_plugin);

        // getArguments must be non-null, so the fragment has to be created with one of the newArgs
        // bundles.
        mEntityId = getArguments().getString(KEY_BASE_CARD_ID);
        mEntityParentId = getArguments().getString(KEY_BASE_PARENT_ID);
        BaseCardLoaderCallbacks callbacks = createLoaderCallbacks();
        if (callbacks != null)
        {
            // Passes null loader args; the subclass's initLoader reads whatever it needs from the
            // fragment fields set just above.
            getLoaderManager().initLoader(BASE_CARD_LOADER_ID, null, callbacks);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mCardView = inflateCardView(inflater, container, savedInstanceState);
        // The fragment is both listener and data source of its view, which calls back into the
        // data-source methods while it binds.
        mCardView.setListener(this);
        mCardView.setDataSource(this);
        return mCardView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // If the load finished before the view existed, handleCardLoaderFinish skipped binding, so
        // the entity is bound here instead.
        mImageManager.registerOnLoadListener(this);
        if (mEntity != null )
        {
            bindViewWithInfo();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mEntity != null)
        {
            // Rebinds on every resume; onLoadedAndResumed runs here only when the view has already
            // reported a long description.
            bindViewWithInfo();
            if (Boolean.TRUE.equals(mHasLongDescription))
            {
                onLoadedAndResumed();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Runs on every pause and is paired with the image binding done again in onResume.
        mImageManager.cleanupFragmentCache();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mImageManager.unregisterOnLoadListener(this);
        // Dropped together with the image listener; of the audio callbacks, only
        // onPercentPositionUpdate checks for a null view.
        mCardView = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mFavoritesManager.unregisterOnOperationListener(this);
        // Playback is stopped before the audio listener is removed, so audio does not keep playing
        // for a detached screen.
        mAudioManager.stopPlayer();
        mAudioManager.unregisterListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.card_screen_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Dereferences mEntity; the menu is only enabled through setHasOptionsMenu after a load,
        // so exactly one of the add and remove items is visible.
        menu.findItem(R.id.card_screen_add_to_favorites_item).setVisible(!mEntity.favorite);
        menu.findItem(R.id.card_screen_remove_from_favorites_item).setVisible(mEntity.favorite);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The flag is set before the subclass starts the operation, so onOperationFinish can tell
        // this screen's operation from others; any item other than add is handled as remove.
        mFavoriteOperationStarted = true;
        if (item.getItemId() == R.id.card_screen_add_to_favorites_item)
        {
            addToFavorites();
        }
        else
        {
            removeFromFavorites();
        }
        return true;
    }

    /**
     * После загрузки сущности и при дальнейшем отображении
     * выполняет другие действия.
     */
    protected abstract void onLoadedAndResumed();

    public T getCardScreenEntity()
    {
        return mEntity;
    }

    protected void bindViewWithInfo()
    {
        // Needs both mCardView and mEntity; the main image comes from cache or a placeholder, and
        // the network result later arrives in onFinishLoad.
        mCardView.setViewInfo(mEntity);
        if (mEntity.image != null)
        {
            Bitmap mainBitmap = loadImageBitmap(mEntity.image);
            mCardView.setMainImage(mainBitmap);
        }
    }

    protected void handleCardLoaderFinish(T result)
    {
        // The entity is stored before the hierarchy is built, so instantiateCatalogHierarchy
        // overrides can read mEntity.
        mEntity = result;
        mCatalogHierarchy = instantiateCatalogHierarchy();
        if (getView() != null)
        {
            // Binding is skipped when the view does not exist yet; onViewCreated binds it later.
            bindViewWithInfo();
        }
        // The favorites menu is shown only to users whose auth type is not GUEST.
        setHasOptionsMenu(mUserInfoManager.getAuthType() != IUserInfoManager.AuthType.GUEST);
        // A non-null mHasLongDescription means the view already drew the description before the
        // data arrived, so onLoadedAndResumed is run now if resumed.
        if (isResumed() && mHasLongDescription != null)
        {
            onLoadedAndResumed();
        }
    }

    protected void handleCardLoaderError(OperationResult<T> result)
    {
        // The toast and onUnrecoverableError happen only when checkAuthErrorFree in BaseFragment
        // returns true.
        if (checkAuthErrorFree(result))
        {
            int errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
            onUnrecoverableError();
        }
    }

    /**
     * Never returns null: for example a null descriptor, or a cache miss that returns null while
     * the async load runs, both yield the decoded all_bg_big placeholder.
     */
    protected Bitmap loadImageBitmap(ImageDescriptor imageDescriptor)
    {
        Bitmap result = null;
        if (imageDescriptor != null)
        {
            result = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(imageDescriptor);
        }
        if (result == null)
        {
            result = BitmapFactory.decodeResource(getResources(), R.drawable.all_bg_big);
        }
        return result;
    }

    protected BaseEntity getBaseEntityForMapScreen()
    {
        return mEntity;
    }

    protected String getFirmNameInfo()
    {
        return mEntity.getFirmNameInfo();
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap)
    {
        // Entity lists are refreshed for every finished image, but the main image changes only
        // when the descriptor equals the entity's own main image and the bitmap is non-null.
        mCardView.updateEntitiesLists();
        if (bitmap != null && mEntity != null && descriptor.equals(mEntity.image))
        {
            mCardView.setMainImage(bitmap);
        }
    }

    /**
     * Default gives no similar cards; subclasses override it.
     */
    @Override
    public List<Card> getSimilarCards(BaseInfoView<T> sender)
    {
        return null;
    }

    /**
     * Three states: null until the view reports its description, then true or false; it controls
     * when onLoadedAndResumed runs.
     */
    protected Boolean mHasLongDescription;

    /**
     * Получить строку для подписи кнопки вывода карты местоположения.
     * Если mEntity == null, то метод вернёт null.
     */
    @Override
    public String getAddressString(BaseInfoView<T> sender)
    {
        String result = null;
        if (mEntity != null)
        {
            result = mEntity.getAddressString();
        }
        return result;
    }

    @Override
    public GeoPoint getMapGeoPoint(BaseInfoView<T> sender)
    {
        // Returns null until the entity is loaded, like getAddressString.
        GeoPoint geoPoint = null;
        if (mEntity != null)
        {
            geoPoint = mEntity.getGeoPointInfo();
        }
        return geoPoint;
    }

    @Override
    public String getImageInfoLeft(BaseInfoView<T> sender)
    {
        return null;
    }

    @Override
    public String getImageInfoRight(BaseInfoView<T> sender)
    {
        String result = null;
        if (mEntity != null)
        {
            result = mEntity.getDetailedInfoText();
        }
        return result;
    }

    @Override
    public boolean hasContactInfo(BaseInfoView<T> sender)
    {
        // True when the email is non-empty or at least one phone exists; the contact getters
        // dereference mEntity, so this needs a loaded entity.
        String email = getContactEmail();
        Debug.logMessage(this, "Get email is " + email);
        boolean hasEmail = !AppUtils.isStringEmpty(email);

        ArrayList<String> phones = getContactPhones();
        boolean hasPhones = phones != null && !phones.isEmpty();
        boolean innerInfoResult = hasEmail || hasPhones;
        Debug.logMessage(this, "Inner contact info is " + innerInfoResult);
        return innerInfoResult;
    }

    @Override
    public void onContentDescriptionDrawn(boolean longDescription)
    {
        // Only the first report is recorded, and onLoadedAndResumed runs then, resumed or not;
        // later draws change nothing.
        if (mHasLongDescription == null)
        {
            mHasLongDescription = longDescription;
            onLoadedAndResumed();
        }
    }

    @Override
    public void onMainImageClick(BaseInfoView<T> sender)
    {
        Debug.logMessage(this, "onMainImageClick : mEntity.getImagesCount() = " + mEntity.getImagesCount());
        // The gallery opens when there is at least one image or a main image, for example zero
        // listed images with a main image set.
        if (mEntity.getImagesCount() > 0 || mEntity.image != null)
        {
            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.TITLE", mEntity.title);
            intent.putParcelableArrayListExtra("ru.ralvodex.myugra.intent.extra.IMAGE_DESCRIPTORS",
                                                            new ArrayList<> (mEntity.copyImagesWithMainImage()));
            intent.putExtra("ru.ralvodex.myugra.intent.extra.LEFT_INFO_TEXT", getFirmNameInfo());
            intent.putExtra("ru.ralvodex.myugra.intent.extra.RIGHT_INFO_TEXT", mEntity.getDetailedInfoText());
            startActivity(intent);

            mCatalogAnalyticsPlugin.onEntityImageListClick(mEntity, mCatalogHierarchy);
        }
    }

    @Override
    public void onImageLeftInfoClick(BaseInfoView<T> sender)
    {

    }
    
    @Override
    public void onMapPreviewClick(BaseInfoView<T> sender)
    {
        Intent intent = new Intent(getActivity(), CardMapActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.EXTRA_MAP_CARD", getBaseEntityForMapScreen());
        startActivity(intent);
    }

    @Override
    public void onExpandButtonClick(BaseInfoView<T> sender, boolean isExpanded)
    {
        if (isExpanded)
        {
            mCatalogAnalyticsPlugin.onEntityExpandButtonClick(mEntity, mCatalogHierarchy);
        }
    }

    @Override
    public void onSocialServiceLinkClick(BaseInfoView<T> sender, String socialServiceName)
    {
        String serviceLink = mEntity.getSocialLink(socialServiceName);
        Debug.logMessage(this, "onSocialServiceLinkClick serviceLink : " + serviceLink);
        Intent intent = null;
        // WWW, in any letter case, opens the in-app web screen; other names go to the system's
        // ACTION_VIEW handler for the link.
        if (socialServiceName.equalsIgnoreCase("WWW"))
        {
            intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.LINK", serviceLink);
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceLink));
        }
        try
        {
            startActivity(intent);
        } catch (ActivityNotFoundException ex)
        {
            Debug.logMessage(this, "onSocialServiceLinkClick ActivityNotFoundException");
        }

        mCatalogAnalyticsPlugin.onEntitySocialButtonClick(mEntity, mCatalogHierarchy, socialServiceName);
    }

    @Override
    public void onContactButtonClick(BaseInfoView<T> sender)
    {
        String email = getContactEmail();
        ArrayList<String> phones = getContactPhones();
        FragmentManager fm = getChildFragmentManager();
        // Reuses a dialog already registered under the tag, for example one restored after
        // recreation, instead of creating a second; the existing one keeps its own email and
        // phones.
        ContactDialogFragment contactDialog = (ContactDialogFragment) fm.findFragmentByTag(ContactDialogFragment.TAG);
        if (contactDialog == null)
        {
            contactDialog = ContactDialogFragment.newInstance(email, phones);
        }
        contactDialog.show(fm, ContactDialogFragment.TAG);
    }

    protected String getContactEmail()
    {
        Debug.logMessage(this, "Get contact email from inner.");
        return mEntity.getContactEmail();
    }

    protected ArrayList<String> getContactPhones()
    {
        Debug.logMessage(this, "Get phones from inner.");
        // Returns a copy, so callers and the dialog get a list separate from the entity's.
        return new ArrayList<>(mEntity.getPhonesList());
    }

    @Override
    public void onRelatedPublicationClick(BaseInfoView<T> sender, Publication publication)
    {
        Intent intent = new Intent(getActivity(), PublicationScreenActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", publication.id);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.PUBLICATION_TYPE", publication.type.toString());
        startActivity(intent);
    }

    @Override
    public void onSimilarCardClick(BaseInfoView<T> sender, Card card)
    {
        Intent intent = new Intent(getActivity(), CardScreenActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", card.id);
        startActivity(intent);
        mCatalogAnalyticsPlugin.onEntitySimilarCardsClick(mEntity, mCatalogHierarchy);
    }

    @Override
    public void onRelatedCardClick(BaseInfoView<T> sender, Card card)
    {
        Intent intent = new Intent(getActivity(), CardScreenActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", card.id);
        startActivity(intent);
    }

    @Override
    public void onWorkTimeExpandClick(BaseInfoView<T> sender)
    {
        mCatalogAnalyticsPlugin.onEntityWorkTimeClick(mEntity, mCatalogHierarchy);
    }

    @Override
    public void onReviewsClick(BaseInfoView<T> sender)
    {
        Intent intent = new Intent(getActivity(), EntityReviewUserListActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_ENTITY", mEntity);
        startActivity(intent);
    }

    @Override
    public void onAudioListExpandClick(BaseInfoView<T> sender)
    {
        mCatalogAnalyticsPlugin.onEntityAudioListClick(mEntity, mCatalogHierarchy);
    }

    @Override
    public void onPlayAudioClick(BaseInfoView<T> sender, AudioDescriptor descriptor)
    {
        // Any current playback is stopped first; playback of the new descriptor starts in
        // onLoadPrepared once loading completes.
        mAudioManager.stopPlayer();
        mAudioManager.loadAsync(descriptor);
    }

    @Override
    public void onStopAudioLoadAndPlay(BaseInfoView<T> sender)
    {
        mAudioManager.stopPlayer();
    }

    @Override
    public void onPauseAudio(BaseInfoView<T> sender)
    {
        mAudioManager.pausePlayer();
    }

    @Override
    public void onAudioPositionChanged(BaseInfoView<T> sender, AudioDescriptor descriptor, int progress)
    {
        // Seeks to the percentage chosen on the seek bar, then resumes playback.
        mAudioManager.setCurrentPercentPosition(progress);
        mAudioManager.startPlayer();
    }

    @Override
    public void onLoadPrepared(IAudioManager sender)
    {
        // Starts playback and fills in the duration only while the view has a selected audio item.
        AudioDescriptorListItem listItem = mCardView.getSelectedAudioListItem();
        if (listItem != null)
        {
            mAudioManager.startPlayer();
            AudioDescriptor descriptor = listItem.getDescriptor();
            listItem.setTimeDuration(mAudioManager.getDuration());
            listItem.hideProgress(true);
            // getDuration is divided by 1000 for analytics, for example 125000 gives 125 seconds.
            int durationInSecs = mAudioManager.getDuration() / 1000;
            mCatalogAnalyticsPlugin.onEntityAudioPlayClick(mEntity, mCatalogHierarchy, descriptor, durationInSecs);
        }
    }

    @Override
    public void onCompletion(IAudioManager sender)
    {
        if (mCardView.getSelectedAudioListItem() != null)
        {
            mCardView.updateViewOnPlayerCompletion();
        }
    }

    @Override
    public void onBufferringUpdate(IAudioManager sender, int percent)
    {
        AudioDescriptorListItem listItem = mCardView.getSelectedAudioListItem();
        if (listItem != null)
        {
            listItem.setSeekBarSecondaryProgress(percent);
        }
    }

    @Override
    public void onPercentPositionUpdate(IAudioManager sender, int percent)
    {
        // Guards against a null view, since position updates can arrive after onDestroyView.
        AudioDescriptorListItem listItem = mCardView != null ? mCardView.getSelectedAudioListItem() : null;
        if (listItem != null)
        {
            listItem.setSeekBarProgress(percent);
        }
    }

    @Override
    public void onOperationStart(IFavoritesManager sender)
    {
        // The menu is hidden while an operation runs, so no second toggle can be started from it.
        setHasOptionsMenu(false);
        onOperationStart(false);
    }

    @Override
    public void onOperationFinish(IFavoritesManager sender, OperationResult<Boolean> result)
    {
        // Success needs both the server and client codes to be OK.
        boolean serverSuccess = (result.serverCode == ServerCodes.CODE_OK);
        boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
        boolean success = serverSuccess && clientSuccess;
        if (success && mEntity != null && mFavoriteOperationStarted)
        {
            // The flag is toggled locally instead of being reread, and only for the operation
            // this screen's menu started: every open entity screen gets each finish.
            mEntity.favorite = !mEntity.favorite;
            if (mEntity.favorite)
            {
                mCatalogAnalyticsPlugin.onEntityAddedToFavorites(mEntity, mCatalogHierarchy);
            }
            else
            {
                mCatalogAnalyticsPlugin.onEntityRemovedFromFavorites(mEntity, mCatalogHierarchy);
            }
        }
        else if (!success)
        {
            // A server failure takes priority: both codes failing shows toast_service_unavailable,
            // not the client-code message.
            int errorMessageId = 0;
            if (!serverSuccess)
            {
                errorMessageId = R.string.toast_service_unavailable;
            }
            else
            if (!clientSuccess)
            {
                errorMessageId = result.getStringResourceForClientCode();
            }
            // As with load errors, the toast is shown only when checkAuthErrorFree returns true.
            if (checkAuthErrorFree(result))
            {
                mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
            }
        }
        // The menu comes back on both success and failure for non-guests once the entity is
        // loaded, then queued favorite operations are pushed.
        setHasOptionsMenu(mEntity != null && mUserInfoManager.getAuthType() != IUserInfoManager.AuthType.GUEST);
        mFavoriteOperationStarted = false;
        // The flag is cleared before the next queued operation is pushed, so a finish that no menu
        // action on this screen started does not toggle this entity.
        onOperationFinish(true, false);
        mFavoritesManager.pushOperationsAsync();
    }

    @Override
    public void onEmailClick(ContactDialogFragment sender)
    {
        // Both contact dialog callbacks only report analytics for the current entity and
        // hierarchy.
        mCatalogAnalyticsPlugin.onEntityEmailClick(mEntity, mCatalogHierarchy);
    }

    @Override
    public void onPhoneClick(ContactDialogFragment sender)
    {
        mCatalogAnalyticsPlugin.onEntityPhoneClick(mEntity, mCatalogHierarchy);
    }
}

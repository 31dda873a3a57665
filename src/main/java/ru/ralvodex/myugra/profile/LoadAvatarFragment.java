/*
 * Shows a preview of an image given by URI and, when the button is pressed, asks the user-info
 * manager to upload it as the avatar. It reports the outcome with a toast and through
 * OnEventListener, which the host activity must implement. The URI travels in the arguments bundle
 * built by newArgs and is read back in onAttach. The manager listener is registered in onAttach
 * and unregistered in onDetach. The preview bitmap is decoded once, after the first layout pass of
 * the fragment's view.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.image.IImageManager;

/**
 * Fragment, which shows a preview of the chosen image
 * and uploads it as the user's avatar.
 *
 */

public final class LoadAvatarFragment extends BaseFragment
        implements IUserInfoManager.OnOperationListener,
        View.OnClickListener {

    //region Constants===========================================================================
    private static final String IMAGE_URI_KEY = "image_uri";

    /**
     * Class simple name, available to hosts as the tag of this fragment in a fragment transaction.
     */
    public static final String TAG = LoadAvatarFragment.class.getSimpleName();

    //endregion

    public static LoadAvatarFragment newInstance(Uri imageUri) {
        LoadAvatarFragment fragment = new LoadAvatarFragment();
        // The URI is stored only in the arguments bundle; onAttach reads getArguments() without a
        // null check, so an instance created without these arguments fails when it attaches.
        fragment.setArguments(newArgs(imageUri));
        return fragment;
    }

    /**
     * Public so a caller can build the same arguments without creating the fragment; the key must
     * match the one read back in onAttach.
     */
    public static Bundle newArgs(Uri imageUri) {
        Bundle args = new Bundle();
        args.putParcelable(IMAGE_URI_KEY, imageUri);
        return args;
    }

    //region Lifecycle===========================================================================
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnEventListener, otherwise this cast throws
        // ClassCastException while the fragment attaches.
        mOnEventListener = (OnEventListener) activity;

        // The application object must implement IManagerFactory; every manager used by this
        // fragment is taken from it.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();
        // Paired with the unregister call in onDetach, so upload callbacks reach this fragment
        // only while it is attached.
        mUserInfoManager.registerOnOperationListener(this);
        // The plugin is looked up by resource id and cast to the profile interface; it is used in
        // onResume.
        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin)
                managerFactory.getAnalyticsManager()
                        .getPluginById(R.id.profile_analytics_plugin);
        mImageManager = managerFactory.getImageManager();

        // Kept in a field because both the preview decode and the upload request read it.
        mImageUri = getArguments().getParcelable(IMAGE_URI_KEY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(
                R.layout.load_avatar_layout,
                container,
                false
        );
        mAvatarPreviewView = (ImageView) fragmentView.findViewById(R.id.avatar_preview_view);
        mLoadAvatarButton = (Button) fragmentView.findViewById(R.id.load_avatar_button);
        // Click events are routed to onClick, which dispatches by view id.
        mLoadAvatarButton.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The preview decode waits until the view tree has laid out once; the listener removes
        // itself on that first call.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListenerImpl(view));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen is reported to analytics, not just
        // the first display.
        mProfileAnalyticsPlugin.onLoadAvatarScreenResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view references are released; the operation callbacks never touch these views,
        // so they still work between onDestroyView and onDetach.
        mAvatarPreviewView = null;
        mLoadAvatarButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserInfoManager.unregisterOnOperationListener(this);
    }
    //endregion

    //region Events Handlers=====================================================================

    @Override
    public void onOperationStart(IUserInfoManager sender,
                                 int operation) {
        // 8 is the avatar upload operation
        if (operation == IUserInfoManager.OPERATION_LOAD_IMAGE) {
            // The manager reports all of its operations to every listener, so only the image
            // upload is forwarded to the host.
            mOnEventListener.onLoadAvatarStart(this);
        }
    }

    @Override
    public void onOperationFinish(IUserInfoManager sender,
                                  int operation, OperationResult<Boolean> result) {
        if (operation == IUserInfoManager.OPERATION_LOAD_IMAGE) {
            // Both codes must be OK for success; for example, a server code of CODE_TOO_BIG_IMAGE
            // makes serverSuccess false and selects the too-big toast.
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            boolean success = serverSuccess && clientSuccess;

            // The 0 is never shown: when success is false at least one flag is false, so one of
            // the branches below assigns a message.
            int messageId = 0;
            if (success) {
                messageId = R.string.toast_load_avatar_success;
            } else if (!serverSuccess) {
                // Server failures are mapped here, and server code 5 selects the too-small-image
                // message; any other failing server code falls to the service-unavailable message.
                if (result.serverCode == ServerCodes.CODE_TOO_BIG_IMAGE) {
                    messageId = R.string.toast_too_big_avatar;
                } else if (result.serverCode == 5) {
                    messageId = R.string.toast_too_small_image;
                } else {
                    messageId = R.string.toast_service_unavailable;
                }
            } else if (!clientSuccess) {
                // Reached only when the server code is OK and the client code is not; the message
                // comes from the result itself.
                messageId = result.getStringResourceForClientCode();
            }
            // The toast appears only when checkAuthErrorFree returns true, but the host is
            // notified below either way.
            if (checkAuthErrorFree(result)) {
                mToastManager.showToast(messageId, Toast.LENGTH_SHORT);
            }

            // The host always receives the combined flag, so it can react to failure even when no
            // toast was shown.
            mOnEventListener.onLoadAvatarFinish(this, success);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Only the load button is handled; clicks on any other view id are ignored.
        if (viewId == mLoadAvatarButton.getId()) {
            onLoadAvatarButtonClick();
        }
    }
    //endregion

    //region Private=============================================================================
    private void onLoadAvatarButtonClick() {
        // The upload runs asynchronously; its start and finish come back through onOperationStart
        // and onOperationFinish.
        mUserInfoManager.loadImageAsync(getActivity(), mImageUri);
    }

    //endregion

    //region Members=============================================================================
    private OnEventListener mOnEventListener;

    private IUserInfoManager mUserInfoManager;
    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;
    private IImageManager mImageManager;
    private Uri mImageUri;

    private ImageView mAvatarPreviewView;
    private Button mLoadAvatarButton;

    //endregion

    //region Nested Types========================================================================

    public interface OnEventListener {

        /**
         * Called when the manager starts the avatar upload.
         */
        void onLoadAvatarStart(LoadAvatarFragment sender);

        /**
         * Called after every finished upload, with success true only when both the server and
         * client codes are OK.
         */
        void onLoadAvatarFinish(LoadAvatarFragment sender, boolean success);

    }

    /**
     * Inner class, so it can read the fragment's image manager, URI and preview view.
     */
    private class OnGlobalLayoutListenerImpl
            implements ViewTreeObserver.OnGlobalLayoutListener {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Removed first so the decode runs only once per view; the deprecated method name is
            // why the warning is suppressed.
            mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            Activity activity = getActivity();
            ContentResolver resolver = activity.getContentResolver();

            // The bitmap is decoded synchronously inside the layout callback, through the host
            // activity's content resolver.
            Bitmap bitmap = mImageManager.loadImageBitmapFromUri(resolver, mImageUri);
            mAvatarPreviewView.setImageBitmap(bitmap);
        }

        public OnGlobalLayoutListenerImpl(View view) {
            mView = view;
        }

        private final View mView;

    }

    //endregion
}

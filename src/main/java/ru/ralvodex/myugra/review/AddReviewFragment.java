/*
 * Lets the user write a review of a BaseEntity with text, a whole-star rating and an optional
 * image, then submits it through the review manager and reacts to its callbacks. onAttach reads
 * the entity from the arguments, registers as operation listener (undone in onDetach) and builds
 * the pick-image and take-photo choices. The options menu opens a dialog of those choices, and
 * their results arrive in onActivityResult and set mImageUri. tryAddReview validates the input and
 * calls addReviewAsync. The manager then calls onOperationStart and onOperationFinish, which log
 * analytics or show an error toast and end the operation through the base class.
 */
package ru.ralvodex.myugra.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;
import java.util.Locale;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Review;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.TakeImageDescriptor;

public final class AddReviewFragment extends BaseFragment implements IReviewManager.OnOperationListener,
        RatingBar.OnRatingBarChangeListener, View.OnClickListener {

    public static final String TAG = AddReviewFragment.class.getSimpleName();

    private static final String ENTITY_KEY = "entity";
    private static final String PHOTO_FILE_NAME = "JugraReviewImage.jpeg";

    private static final int PICK_IMAGE_URI_REQUEST_CODE = 1;
    private static final int MAKE_PHOTO_URI_REQUEST_CODE = 2;

    /**
     * Fixed file in the public Pictures directory, given to the take-photo descriptor and read
     * back when that request returns.
     */
    private static final Uri PHOTO_URI;

    static {
        File pictureDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File photoFilePath = new File(pictureDirectory, PHOTO_FILE_NAME);
        PHOTO_URI = Uri.fromFile(photoFilePath);
    }

    /**
     * Image to attach to the review, or null for none; set from a picked or taken image and
     * cleared by removeImage.
     */
    private Uri mImageUri;
    private BaseEntity mBaseEntity;

    private TextView mReviewRelationTextView;
    private EditText mReviewEditText;
    private RatingBar mReviewRatingBar;
    private ViewGroup mReviewImageContainer;
    private ImageView mReviewImageView;
    private Button mActionReadyButton;
    private ImageButton mRemoveImageButton;

    /**
     * Built on each attach from both request codes and PHOTO_URI; its order is the order of the
     * rows shown in the dialog.
     */
    private List<TakeImageDescriptor> mTakeImageDescriptors;

    private IReviewManager mReviewManager;
    private InputMethodManager mInputManager;
    private IReviewAnalyticsPlugin mReviewAnalyticsPlugin;


    public static AddReviewFragment newInstance(BaseEntity baseEntity) {
        AddReviewFragment fragment = new AddReviewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ENTITY_KEY, baseEntity);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mReviewManager = managerFactory.getReviewManager();
        mReviewAnalyticsPlugin = (IReviewAnalyticsPlugin) managerFactory
                .getAnalyticsManager()
                .getPluginById(R.id.review_analytics_plugin);

        // The arguments must have been set by newInstance; the entity is read here, before
        // onCreateView needs its title.
        mBaseEntity = getArguments().getParcelable(ENTITY_KEY);
        // Paired with unregisterOnOperationListener in onDetach, so callbacks can still arrive
        // after onDestroyView has cleared the view fields.
        mReviewManager.registerOnOperationListener(this);

        setHasOptionsMenu(true);
        mTakeImageDescriptors = TakeImageDescriptor.createTakeImageDescriptors(
                activity, PICK_IMAGE_URI_REQUEST_CODE, MAKE_PHOTO_URI_REQUEST_CODE, PHOTO_URI);

        mInputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_review_fragment, container, false);
        mReviewRelationTextView = (TextView) rootView.findViewById(R.id.review_relation_text_view);
        mReviewEditText = (EditText) rootView.findViewById(R.id.review_edit_text);
        mReviewRatingBar = (RatingBar) rootView.findViewById(R.id.review_rating_bar);
        mReviewImageContainer = (ViewGroup) rootView.findViewById(R.id.review_image_view_container);
        mReviewImageView = (ImageView) rootView.findViewById(R.id.review_image_view);
        mRemoveImageButton = (ImageButton) rootView.findViewById(R.id.remove_image_button);
        mActionReadyButton = (Button) rootView.findViewById(R.id.action_ready_button);

        mReviewRatingBar.setOnRatingBarChangeListener(this);
        mActionReadyButton.setOnClickListener(this);
        mRemoveImageButton.setOnClickListener(this);
        mReviewRelationTextView.setOnClickListener(this);

        // Locale.US makes the upper-casing independent of the device locale, so letters such as i
        // are not mapped by locale-specific rules.
        String upperCaseTitle = mBaseEntity.title.toUpperCase(Locale.US);
        mReviewRelationTextView.setText(upperCaseTitle);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mReviewAnalyticsPlugin.onAddReviewScreenResume(mBaseEntity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mReviewRelationTextView = null;
        mReviewEditText = null;
        mReviewRatingBar = null;
        mReviewImageContainer = null;
        mReviewImageView = null;
        mRemoveImageButton = null;
        mActionReadyButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mReviewManager.unregisterOnOperationListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_review_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_add_photo) {
            retrieveImageUri();
        }
        // Returns true for every item, not only add photo, marking all of them as consumed.
        return true;
    }

    private void retrieveImageUri() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        final ArrayAdapter<TakeImageDescriptor> adapter = new ArrayAdapter<>(
                getActivity(), R.layout.simple_list_black_item, mTakeImageDescriptors);
        final DialogInterface.OnClickListener onClickListener = new TakeImageDialogOnClickListener();
        // A row tap calls TakeImageDialogOnClickListener with the row index, which matches the
        // index in mTakeImageDescriptors because the adapter wraps that same list.
        builder.setAdapter(adapter, onClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result leaves the current image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // A pick with no data intent keeps the previous image. The photo request returns no
            // URI, so the fixed PHOTO_URI that was passed to the descriptors is used instead.
            if (requestCode == PICK_IMAGE_URI_REQUEST_CODE && data != null) {
                mImageUri = data.getData();
            } else if (requestCode == MAKE_PHOTO_URI_REQUEST_CODE) {
                mImageUri = PHOTO_URI;
            }
            // Runs for any OK result, including an unknown request code, and simply re-shows
            // whatever mImageUri now holds.
            bindViewWithImageUri();
        }
    }

    private void bindViewWithImageUri() {
        if (mImageUri != null) {
            mReviewImageContainer.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(mImageUri).into(mReviewImageView);
        } else {
            mReviewImageView.setImageBitmap(null);
            mReviewImageContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public void onOperationStart(IReviewManager sender, int operation, Review review) {
        // Operation 1 is adding a review
        if (operation == IReviewManager.OPERATION_ADD) {
            onOperationStart(true);
        }
    }

    @Override
    public void onOperationFinish(IReviewManager sender, int operation, Review requested,
                                  OperationResult<Boolean> result) {
        if (operation == IReviewManager.OPERATION_ADD) {
            // Success needs both codes to be OK. Server code 5 gets its own message, any other
            // server failure gets the generic unavailable message, and only after that is the
            // client code consulted.
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            boolean success = serverSuccess && clientSuccess;
            if (success) {
                mReviewAnalyticsPlugin.onAddReviewSuccess(mBaseEntity, requested.rating);
            } else {
                // Each failing case below assigns a message id, since in this branch at least one
                // of the two codes is not OK.
                int messageId = 0;
                // Server code 5 means the attached image is too small
                if (result.serverCode == 5) {
                    messageId = R.string.toast_too_small_image;
                } else if (!serverSuccess) {
                    messageId = R.string.toast_service_unavailable;
                } else if (!clientSuccess) {
                    messageId = result.getStringResourceForClientCode();
                }
                // The toast appears only when checkAuthErrorFree accepts the result, so
                // authentication failures are left to that base-class check.
                if (checkAuthErrorFree(result)) {
                    mToastManager.showToast(messageId, Toast.LENGTH_SHORT);
                }
            }
            // Called on both success and failure, ending the operation that onOperationStart
            // began.
            onOperationFinish(success, true);
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            // Snaps user drags to whole stars, e.g. 3.5 becomes 4. The setRating call fires this
            // listener again with fromUser false, so it does not loop.
            float roundedRating = Math.round(rating);
            ratingBar.setRating(roundedRating);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == mActionReadyButton.getId()) {
            tryAddReview();
        } else if (id == mRemoveImageButton.getId()) {
            removeImage();
        } else if (id == mReviewRelationTextView.getId()) {
            // Tapping the title is used only to dismiss the soft keyboard.
            hideKeyboard();
        }
    }

    private void tryAddReview() {
        String content = mReviewEditText.getText().toString().trim();
        // Rounded again so the submitted value is always a whole number; 0 means no star was
        // chosen.
        int rating = Math.round(mReviewRatingBar.getRating());
        int errorMessageId = 0;
        // Empty text is checked first, so a review missing both text and rating reports only the
        // missing content.
        if (TextUtils.isEmpty(content)) {
            errorMessageId = R.string.toast_review_content_empty;
        } else if (rating == 0) {
            errorMessageId = R.string.toast_review_rating_zero;
        }

        if (errorMessageId == 0) {
            Review review = new Review();
            review.content = content;
            review.rating = rating;
            // mImageUri may be null, meaning no image; progress and the outcome come back through
            // the listener callbacks above.
            mReviewManager.addReviewAsync(mBaseEntity, review, mImageUri);
        } else {
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
        }
    }

    private void hideKeyboard() {
        mInputManager.hideSoftInputFromWindow(mReviewEditText.getWindowToken(), 0);
    }

    private void removeImage() {
        mImageUri = null;
        bindViewWithImageUri();
    }

    private class TakeImageDialogOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative values of which stand for dialog buttons, not list rows; this dialog has no
            // buttons, so only row taps reach the branch.
            if (which >= 0) {
                TakeImageDescriptor descriptor = mTakeImageDescriptors.get(which);
                // The chooser, built with no title, lets the user pick the handling app, and the
                // descriptor's request code routes the result in onActivityResult.
                Intent intent = Intent.createChooser(descriptor.intent, null);
                startActivityForResult(intent, descriptor.requestCode);
            }
        }
    }
}

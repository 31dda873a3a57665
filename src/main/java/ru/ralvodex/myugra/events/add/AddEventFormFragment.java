/*
 * Runs the form for publishing an event: it collects title, start date, description, address
 * fields, email, social links and photos, validates them, and hands them to the form manager for
 * an asynchronous add. The manager is taken from the application in onAttach and reports the add's
 * start and finish through the listener callbacks, which show toasts and call the base fragment's
 * start and finish handlers. Photos go through PhotoGridAdapter: the add-photo button or grid cell
 * opens a pick-or-capture dialog, the image returns in onActivityResult, and the grid replaces the
 * button while any image exists. The chosen start date is the only value this fragment writes to
 * its saved state, and view references are dropped in onDestroyView and rebuilt in onCreateView.
 */
package ru.ralvodex.myugra.events.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.form.PhotoGridAdapter;
import ru.ralvodex.myugra.entities.Address;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.TakeImageDescriptor;
import ru.ralvodex.myugra.form.IFormManager;
import ru.ralvodex.myugra.utils.StringValidator;
import ru.ralvodex.myugra.widget.ExpandableHeightGridView;

public final class AddEventFormFragment extends BaseFragment implements IFormManager.OnOperationListener,
        View.OnClickListener, AdapterView.OnItemClickListener, PhotoGridAdapter.ImageSource {
    public static final String TAG = AddEventFormFragment.class.getSimpleName();

    /**
     * Bundle key under which the chosen start date is saved as a Serializable Calendar.
     */
    private static final String KEY_START_DATE = "start_date";

    /**
     * The request codes are given to TakeImageDescriptor and come back in onActivityResult, where
     * they tell a picked image from a camera photo.
     */
    private static final int PICK_IMAGE_URI_REQUEST_CODE = 1;

    private static final int MAKE_PHOTO_URI_REQUEST_CODE = 2;

    private static final int MAX_PHOTO = 20;

    private ExpandableHeightGridView mPhotosGridView;

    private Button mAddPhotoButton;

    private EditText mTitleEditText;

    private TextView mStartDateTextView;

    private EditText mDescriptionEditText;

    private EditText mAddressEditText;

    private EditText mFirmNameEditText;

    private EditText mEmailEditText;

    /**
     * Keyed by the names in SOCIAL_EDIT_TEXT_ORDER; created once per attach, filled in
     * onCreateView and emptied in onDestroyView.
     */
    private Map<String, EditText> mSocialServiceEditTextMap;

    /**
     * Fixes the order in which links are added to the publication and validated, since the HashMap
     * above has no order of its own.
     */
    private static final String[] SOCIAL_EDIT_TEXT_ORDER = new String[]{"Facebook", "Twitter", "Instagram", "Vkontakte", "WWW", "YouTube"};

    private Button mActionPublishButton;

    /**
     * Stays null until the user confirms a date, which is how validation knows that no date was
     * picked.
     */
    private Calendar mStartDate;

    private IFormManager mFormManager;

    private InputMethodManager mInputMethodManager;

    private PhotoGridAdapter mPhotoGridAdapter;

    /**
     * Gets the form manager from the application, which must implement IManagerFactory, and
     * registers this fragment for its callbacks; onDetach undoes the registration.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mFormManager = managerFactory.getFormManager();
        mFormManager.registerOnOperationListener(this);
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mSocialServiceEditTextMap = new HashMap<String, EditText>();
        mPhotoGridAdapter = new PhotoGridAdapter(this, MAX_PHOTO);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the date saved by onSaveInstanceState; the view already exists here because
        // onCreateView runs earlier, so the label can be filled at once.
        if (savedInstanceState != null) {
            mStartDate = (Calendar) savedInstanceState.getSerializable(KEY_START_DATE);
            if (mStartDate != null && mStartDateTextView != null) {
                bindStartDateWithView();
            }
        }
        onFragmentReady();
    }

    /**
     * Looks up every view and connects the click listeners; the map entries use the same keys as
     * SOCIAL_EDIT_TEXT_ORDER, so buildPublication finds an EditText for each name.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.add_event_form_layout, container, false);

        mPhotosGridView = (ExpandableHeightGridView) fragmentView.findViewById(R.id.photos_grid_view);
        mAddPhotoButton = (Button) fragmentView.findViewById(R.id.add_photo_button);
        mTitleEditText = (EditText) fragmentView.findViewById(R.id.title_edit_text);
        mStartDateTextView = (TextView) fragmentView.findViewById(R.id.start_date_button);
        mDescriptionEditText = (EditText) fragmentView.findViewById(R.id.description_edit_text);
        mAddressEditText = (EditText) fragmentView.findViewById(R.id.address_edit_text);
        mFirmNameEditText = (EditText) fragmentView.findViewById(R.id.firm_name_edit_text);
        mEmailEditText = (EditText) fragmentView.findViewById(R.id.email_edit_text);
        mSocialServiceEditTextMap.put("Facebook", (EditText) fragmentView.findViewById(R.id.facebook_edit_text));
        mSocialServiceEditTextMap.put("Vkontakte", (EditText) fragmentView.findViewById(R.id.vk_edit_text));
        mSocialServiceEditTextMap.put("Twitter", (EditText) fragmentView.findViewById(R.id.twitter_edit_text));
        mSocialServiceEditTextMap.put("Instagram", (EditText) fragmentView.findViewById(R.id.instagram_edit_text));
        mSocialServiceEditTextMap.put("WWW", (EditText) fragmentView.findViewById(R.id.www_edit_text));
        mSocialServiceEditTextMap.put("YouTube", (EditText) fragmentView.findViewById(R.id.youtube_edit_text));
        mActionPublishButton = (Button) fragmentView.findViewById(R.id.action_publish_button);

        mPhotosGridView.setOnItemClickListener(this);
        mPhotosGridView.setExpanded(true);
        mPhotosGridView.setAdapter(mPhotoGridAdapter);

        mAddPhotoButton.setOnClickListener(this);
        mStartDateTextView.setOnClickListener(this);
        mActionPublishButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers a view rebuilt while the fragment instance kept its date field, for example when
        // it returns from the back stack.
        if (mStartDate != null) {
            bindStartDateWithView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_START_DATE, mStartDate);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPhotosGridView = null;
        mAddPhotoButton = null;
        mTitleEditText = null;
        mStartDateTextView = null;
        mDescriptionEditText = null;
        mAddressEditText = null;
        mFirmNameEditText = null;
        mEmailEditText = null;
        // The map is cleared rather than set to null because onCreateView refills the same map for
        // the next view.
        mSocialServiceEditTextMap.clear();
        mActionPublishButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFormManager.unregisterOnOperationListener(this);
    }

    /**
     * Only successful results are handled; a canceled pick or capture leaves the grid unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri imageUri = null;
            if (requestCode == PICK_IMAGE_URI_REQUEST_CODE && data != null) {
                imageUri = data.getData();
            } else if (requestCode == MAKE_PHOTO_URI_REQUEST_CODE) {
                imageUri = mPhotoGridAdapter.makePhotoUri();
            }
            if (imageUri != null) {
                onRetrieveImageUri(imageUri);
            }
        }
    }

    /**
     * Shows the grid and hides the standalone add button, which is the reverse of what
     * onRemoveImage does when the last image goes.
     */
    private void onRetrieveImageUri(Uri imageUri) {
        mPhotoGridAdapter.addImageUri(imageUri);
        mPhotosGridView.setVisibility(View.VISIBLE);
        mAddPhotoButton.setVisibility(View.GONE);
    }

    @Override
    public void onOperationStart(IFormManager sender, int operation) {
        if (operation == IFormManager.OPERATION_ADD_EVENT) {
            onOperationStart(true);
        }
    }

    /**
     * Only the add-event operation is handled; other operations of the shared manager pass through
     * untouched.
     */
    @Override
    public void onOperationFinish(IFormManager sender, int operation, OperationResult<Boolean> result) {
        if (operation == IFormManager.OPERATION_ADD_EVENT) {
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            boolean success = serverSuccess && clientSuccess;
            int messageId = 0;
            // The checks run in order, so full success wins, then server code 5 with its dedicated
            // message, then any other server failure, and a client-side message is used only when
            // the server reported OK.
            if (success) {
                messageId = R.string.toast_add_event_success;
            } else if (result.serverCode == 5) {
                messageId = R.string.toast_too_small_image;
            } else if (!serverSuccess) {
                messageId = R.string.toast_service_unavailable;
            } else if (!clientSuccess) {
                messageId = result.getStringResourceForClientCode();
            }

            // The toast depends on checkAuthErrorFree, but the finish handler below runs in every
            // case so the form leaves its started state.
            if (checkAuthErrorFree(result)) {
                mToastManager.showToast(messageId, Toast.LENGTH_SHORT);
            }
            onOperationFinish(success, true);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by their ids, so each of the three views in this form needs a distinct
        // id.
        int viewId = view.getId();
        if (viewId == mActionPublishButton.getId()) {
            tryPublishEvent();
        } else if (viewId == mStartDateTextView.getId()) {
            onStartDateTextViewClick();
        } else if (viewId == mAddPhotoButton.getId()) {
            onAddPhotoClick();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == mPhotosGridView.getId()) {
            int type = mPhotoGridAdapter.getItemViewType(position);
            // view type 2 is the "add photo" cell of the grid
            if (type == PhotoGridAdapter.ITEM_TYPE_ADD) {
                onAddPhotoClick();
            }
        }
    }

    @Override
    public Bitmap getBitmapForImageDescriptor(PhotoGridAdapter sender, ImageDescriptor descriptor) {
        return null;
    }

    /**
     * Called from the adapter when an image is removed; when none remain, the layout goes back to
     * the standalone add-photo button.
     */
    @Override
    public void onRemoveImage(PhotoGridAdapter sender, Uri uri) {
        sender.removeImageUri(uri);
        if (!sender.hasImages()) {
            mPhotosGridView.setVisibility(View.GONE);
            mAddPhotoButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRemoveImage(PhotoGridAdapter sender, ImageDescriptor imageDescriptor) {}

    /**
     * Builds the list of image sources for both request codes, passing a photo URI for the camera,
     * and shows it as a plain list dialog whose item clicks go to TakeImageDialogOnClickListener.
     */
    private void onAddPhotoClick() {
        Uri photoUri = mPhotoGridAdapter.makePhotoUri();
        List<TakeImageDescriptor> takeImageDescriptors = TakeImageDescriptor.createTakeImageDescriptors(
                getActivity(),
                PICK_IMAGE_URI_REQUEST_CODE,
                MAKE_PHOTO_URI_REQUEST_CODE,
                photoUri);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        ListAdapter adapter = new ArrayAdapter<TakeImageDescriptor>(
                getActivity(),
                R.layout.simple_list_black_item,
                takeImageDescriptors);
        DialogInterface.OnClickListener listener = new TakeImageDialogOnClickListener(takeImageDescriptors);
        dialogBuilder.setAdapter(adapter, listener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Maps a tapped list row to its descriptor by index, so the list must be the same one given to
     * the dialog's adapter.
     */
    private class TakeImageDialogOnClickListener implements DialogInterface.OnClickListener {

        private final List<TakeImageDescriptor> mTakeImageDescriptors;

        public TakeImageDialogOnClickListener(List<TakeImageDescriptor> takeImageDescriptors) {
            mTakeImageDescriptors = takeImageDescriptors;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For list items, which is the row index; negative values are dialog button constants
            // and are ignored.
            if (which >= 0) {
                TakeImageDescriptor descriptor = mTakeImageDescriptors.get(which);
                Intent intent = Intent.createChooser(descriptor.intent, null);
                // Started through the fragment, so the result returns to this fragment's
                // onActivityResult with the descriptor's request code.
                startActivityForResult(intent, descriptor.requestCode);
            }
        }
    }

    /**
     * Hides the keyboard, then builds and validates the publication; the first error is shown as a
     * toast, otherwise the add starts and its outcome arrives later in onOperationFinish.
     */
    private void tryPublishEvent() {
        mInputMethodManager.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
        Publication publication = buildPublication();
        String errorMessage = getValidateErrorString(publication);
        if (errorMessage == null) {
            List<Uri> imageUris =  mPhotoGridAdapter.getImageUris();
            mFormManager.addEventAsync(publication, imageUris);
        } else {
            mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Text fields are copied as entered, so empty fields become empty strings rather than null.
     * All six social links are added in the fixed order, empty ones included.
     */
    private Publication buildPublication() {
        Publication publication = new Publication();
        publication.type = Publication.Type.EVENT;
        publication.title = mTitleEditText.getText().toString();
        publication.content = mDescriptionEditText.getText().toString();
        if (mStartDate != null) {
            publication.startDate = mStartDate.getTime();
        }
        publication.address = new Address();
        publication.address.firmName = mFirmNameEditText.getText().toString();
        publication.address.email = mEmailEditText.getText().toString();
        publication.address.fias = mAddressEditText.getText().toString();
        for (String socialService : SOCIAL_EDIT_TEXT_ORDER) {
            EditText editText = mSocialServiceEditTextMap.get(socialService);
            String link = editText.getText().toString();
            publication.addSocialLink(socialService, link);
        }
        return publication;
    }

    /**
     * Returns the first failure or null. Title, date and email are checked in that order, and
     * email only when it is not empty.
     */
    private String getValidateErrorString(Publication publication) {
        String errorMessage = null;

        if (TextUtils.isEmpty(publication.title)) {
            errorMessage = getString(R.string.toast_title_empty);
        } else if (publication.startDate == null) {
            errorMessage = getString(R.string.toast_start_date_empty);
        } else if (!TextUtils.isEmpty(publication.address.email)) {
            if (!StringValidator.checkRegexp(publication.address.email,
                    "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                errorMessage = getString(R.string.toast_wrong_email_error);
            }
        }

        if (errorMessage == null) {
            for (String socialService : SOCIAL_EDIT_TEXT_ORDER) {
                EditText editText = mSocialServiceEditTextMap.get(socialService);
                String link = publication.getSocialLink(socialService);
                boolean validated = true;
                if (!TextUtils.isEmpty(link)) {
                    if (!StringValidator.checkRegexp(link,
                            "^https?:\\/\\/[\\w\\-]+\\.\\w+?(\\/?[\\w\\W]*)*?(\\?[\\w\\W]*)?$")) {
                        validated = false;
                    }
                }
                if (!validated) {
                    String hint = editText.getHint().toString();
                    errorMessage = getString(R.string.toast_wrong_link, hint);
                    break;
                }
            }

        }

        return errorMessage;
    }

    /**
     * The picker opens on the previously chosen date, or on today's date when none has been picked
     * yet.
     */
    private void onStartDateTextViewClick() {
        int year, monthOfYear, dayOfMonth;
        Calendar calendar;
        if (mStartDate != null) {
            calendar = mStartDate;
        } else {
            calendar = new GregorianCalendar();
        }
        year = calendar.get(GregorianCalendar.YEAR);
        monthOfYear = calendar.get(GregorianCalendar.MONTH);
        dayOfMonth = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        // The date-set callback is null, and the positive button is replaced below, so a date is
        // stored only through DatePickerDialogListener.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, null, year, monthOfYear, dayOfMonth);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DatePickerDialogListener());
        dialog.getDatePicker().setSpinnersShown(true);
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();

    }

    /**
     * Formats the date as day.month.year with zero padding; for example, day 7 of month index 0
     * shows as "07.01." followed by the four-digit year.
     */
    private void bindStartDateWithView() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String text = formatter.format(mStartDate.getTime());
        mStartDateTextView.setText(text);
    }

    private class DatePickerDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // DatePicker months are zero-based like Calendar months, so the values go into the
            // GregorianCalendar unchanged; its time of day is midnight local time.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
                DatePicker datePicker = datePickerDialog.getDatePicker();
                int year = datePicker.getYear();
                int monthOfYear = datePicker.getMonth();
                int dayOfMonth = datePicker.getDayOfMonth();
                mStartDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                bindStartDateWithView();
            }
        }
    }

}

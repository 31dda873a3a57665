/*
 * Collects registration details from a form, checks them locally, and submits a UserInfo to the
 * shared user info manager. The manager reports back asynchronously through onOperationStart and
 * onOperationFinish, and the fragment passes these on to the host activity as OnEventListener
 * events. Birth date and gender are picked in dialogs and kept in fields rather than views, so
 * they are saved to and restored from the instance state bundle. The agreement checkbox toggles
 * whether the register button is enabled, and a text watcher marks the confirmation field while
 * both passwords match. Scrolling the form hides the soft keyboard, and the manager listener added
 * in onAttach is removed in onDetach.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.StringValidator;

/**
 * Acts as its own listener for clicks, manager operations, checkbox changes and scroll changes, so
 * each callback below picks its action by view id or operation code.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener, IUserInfoManager.OnOperationListener,
        CompoundButton.OnCheckedChangeListener, ViewTreeObserver.OnScrollChangedListener {

    public static final String TAG = RegisterFragment.class.getSimpleName();

    /**
     * Bundle keys for the picked birth date and gender, written in onSaveInstanceState and read
     * back in both onActivityCreated and onCreateView.
     */
    private static final String KEY_BIRTH_DATE = "birth_date";
    private static final String KEY_GENDER = "gender";

    private OnEventListener mOnEventListener;

    private InputMethodManager mInputMethodManager;
    private IUserInfoManager mUserInfoManager;

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private TextView mBirthDateButton;
    private TextView mGenderButton;
    private EditText mPhoneEditText;
    private CheckBox mAgreementCheckBox;
    private ImageView mAgreementHelpImgView;
    private Button mRegisterButton;

    private ScrollView mScrollView;

    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;

    /**
     * The picked values live here because the buttons only show text. A null value means nothing
     * was chosen: the birth date is then left out of the request, while a null gender is sent as
     * is.
     */
    private Calendar mBirthDate;
    private UserInfo.Gender mGender;
    /**
     * Display names indexed by Gender ordinal. The dialog and the button text rely on this array
     * listing genders in the same order as Gender.values().
     */
    private String[] mGenderNames;

    /**
     * Scroll offset at which the keyboard was last hidden; it starts at 0.
     */
    private int mLastScrollY;

    /**
     * Implemented by the host activity, which onAttach casts to this type. A host that does not
     * implement it fails there with a ClassCastException.
     */
    public interface OnEventListener {
        void onRegisterStart(RegisterFragment sender);
        void onRegisterFinish(RegisterFragment sender, boolean success, boolean shouldConfirm);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        mOnEventListener = (OnEventListener)activity;

        IManagerFactory managerFactory = (IManagerFactory)activity.getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();
        // The registration on the shared manager lasts until onDetach. Until then every operation
        // the manager reports reaches this fragment, which filters by operation code.
        mUserInfoManager.registerOnOperationListener(this);
        mInputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mGenderNames = getResources().getStringArray(R.array.genders);

        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin)managerFactory.getAnalyticsManager()
                .getPluginById(R.id.profile_analytics_plugin);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the dialog-picked values. onCreateView reads the same keys, so both paths leave
        // the fields with the same values.
        if (savedInstanceState != null) {
            mBirthDate = (Calendar)savedInstanceState.getSerializable(KEY_BIRTH_DATE);
            mGender = (UserInfo.Gender)savedInstanceState.getSerializable(KEY_GENDER);
        }
        onFragmentReady();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.email_register_layout, container, false);

        mEmailEditText = (EditText)fragmentView.findViewById(R.id.email_edit_text);
        mPasswordEditText = (EditText)fragmentView.findViewById(R.id.password_edit_text);
        mConfirmPasswordEditText = (EditText)fragmentView.findViewById(R.id.confirm_password_edit_text);
        mFirstNameEditText = (EditText)fragmentView.findViewById(R.id.first_name_edit_text);
        mLastNameEditText = (EditText)fragmentView.findViewById(R.id.last_name_edit_text);
        mBirthDateButton = (TextView)fragmentView.findViewById(R.id.birth_date_button);
        mGenderButton = (TextView)fragmentView.findViewById(R.id.gender_button);
        mPhoneEditText = (EditText)fragmentView.findViewById(R.id.phone_edit_text);
        mRegisterButton = (Button)fragmentView.findViewById(R.id.register_button);

        mAgreementCheckBox = (CheckBox)fragmentView.findViewById(R.id.agreement_checkbox);
        mAgreementHelpImgView = (ImageView) fragmentView.findViewById(R.id.agreement_help_imgView);
        mScrollView = (ScrollView)fragmentView.findViewById(R.id.email_register_scrollview);
        // Registers on the view tree observer so that onScrollChanged fires as the form scrolls.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(this);

        mAgreementCheckBox.setOnCheckedChangeListener(this);
        mAgreementHelpImgView.setOnClickListener(this);
        mBirthDateButton.setOnClickListener(this);
        mGenderButton.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);

        // add a listener to validate the password confirmation field
        TextWatcher textWatcher = new PasswordTextWatcher();
        mPasswordEditText.addTextChangedListener(textWatcher);
        mConfirmPasswordEditText.addTextChangedListener(textWatcher);

        // mask used to input phone
        mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Restoring here as well lets the buttons show the saved values as soon as the view is
        // built, because onCreateView runs before onActivityCreated.
        if (savedInstanceState != null) {
            mBirthDate = (Calendar)savedInstanceState.getSerializable(KEY_BIRTH_DATE);
            mGender = (UserInfo.Gender)savedInstanceState.getSerializable(KEY_GENDER);
        }

        if (mBirthDate != null) {
            // Formats the restored date as day.month.year; for example, the 5th of March 1990
            // shows as 05.03.1990.
            bindBirthDateWithView();
        }
        if (mGender != null) {
            // The ordinal indexes the names array, so a restored Gender shows its matching label.
            mGenderButton.setText(mGenderNames[mGender.ordinal()]);
        }

        return fragmentView;
    }

    @Override public void onResume() {
        super.onResume();
        mProfileAnalyticsPlugin.onRegisterScreenResume();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null field is stored as null and restored as null, so an unset choice stays unset.
        outState.putSerializable(KEY_BIRTH_DATE, mBirthDate);
        outState.putSerializable(KEY_GENDER, mGender);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Drops references to the destroyed views; a new set is looked up in the next
        // onCreateView.
        mEmailEditText = null;
        mPasswordEditText = null;
        mConfirmPasswordEditText = null;
        mFirstNameEditText = null;
        mLastNameEditText = null;
        mBirthDateButton = null;
        mGenderButton = null;
        mPhoneEditText = null;
        mRegisterButton = null;
    }

    @Override public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so the manager stops calling into a detached
        // fragment.
        mUserInfoManager.unregisterOnOperationListener(this);
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The agreement must be ticked before registration can be submitted, and unticking it
        // disables the button again.
        mRegisterButton.setEnabled(isChecked);
    }

    @Override public void onClick(View view) {
        int viewId = view.getId();
        // Compares ids rather than view instances, so this dispatch depends on each listened view
        // having a distinct id.
        if (viewId == mBirthDateButton.getId()){
            onBirthDateButtonClick();
        } else if (viewId == mGenderButton.getId()){
            onGenderButtonClick();
        } else if (viewId == mRegisterButton.getId()){
            onRegisterButtonClick();
        } else if (viewId == mAgreementHelpImgView.getId()){
            showAgreementDialogFragment();
        }
    }

    private void showAgreementDialogFragment() {
        DialogFragment dialog = new AgreementDialogFragment();
        // Using the child fragment manager ties the dialog to this fragment's lifecycle.
        dialog.show(getChildFragmentManager(), "agreementDialog");
    }

    private void onBirthDateButtonClick() {
        Calendar calendar;
        // Reopens the picker at the chosen date. With no choice yet, it starts at today minus
        // UserInfo.DEFAULT_AGE years.
        if (mBirthDate != null) {
            calendar = mBirthDate;
        } else {
            calendar = new GregorianCalendar();
            calendar.add(Calendar.YEAR, -UserInfo.DEFAULT_AGE);
        }

        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // The date-set callback is null, so the date is read only when the custom positive button
        // fires DatePickerDialogListener. Spinners replace the calendar view.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT,
                null, year, monthOfYear, dayOfMonth);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DatePickerDialogListener());
        dialog.getDatePicker().setSpinnersShown(true);
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();
    }

    private void onGenderButtonClick() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT);

        List<UserInfo.Gender> gendersAsList = Arrays.asList(UserInfo.Gender.values());
        // indexOf(null) returns -1, which leaves no item checked when no gender has been chosen.
        int checkedItem = gendersAsList.indexOf(mGender);

        GenderDialogListener listener = new GenderDialogListener();
        dialogBuilder.setSingleChoiceItems(mGenderNames, checkedItem, listener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void onRegisterButtonClick() {
        // Hides the keyboard before validation and submission.
        mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String confirmPassword = mConfirmPasswordEditText.getText().toString();
        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNameEditText.getText().toString();
        String phone = mPhoneEditText.getText().toString();

        String errorMessage = null;

        // Remove spaces and hyphens from phone number
        phone = phone.replaceAll(" ","").replaceAll("-","");
        final int passwordLen = password.length();

        // The checks run in order and only the first failure is reported: email pattern, password
        // length, password match, first name, phone format, then spaces in the password. Each
        // failure also logs an analytics event, except the phone and space checks.
        if(!StringValidator.checkRegexp(email,
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")){
            errorMessage = getString(R.string.toast_wrong_email_error);
            mProfileAnalyticsPlugin.onRegisterWrongEmailError();
        }else if(passwordLen < 6 && passwordLen > 0){
            errorMessage = getString(R.string.toast_short_password_error, 6);
            mProfileAnalyticsPlugin.onRegisterShortPasswordError();
        }
        else if(passwordLen == 0) {
            errorMessage = getString(R.string.toast_enter_password);
            mProfileAnalyticsPlugin.onRegisterNothingPasswordError();
        }
        else if (!password.equals(confirmPassword)) {
            errorMessage = getString(R.string.toast_passwords_do_not_match_error);
            mProfileAnalyticsPlugin.onRegisterPasswordsDoNotMatchError();
        } else if (!StringValidator.validateNotEmpty(firstName)){
            errorMessage = getString(R.string.toast_empty_first_name_error);
            mProfileAnalyticsPlugin.onRegisterEmptyFirstNameError();
        } else if (!TextUtils.isEmpty(phone) && !PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
            errorMessage = getString(R.string.toast_wrong_phone_error);
        }
        else if(StringValidator.checkSpace(password)) {
            errorMessage = getString(R.string.toast_errorInput);
        }

        // Nothing is sent when any check fails.
        if (errorMessage != null) {
            mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);
        } else {
            UserInfo userInfo = new UserInfo();
            userInfo.email = email;
            userInfo.firstName = firstName;
            userInfo.lastName = lastName;

            userInfo.phone = phone;
            if (mBirthDate != null) {
                // The birth date is set only when one was picked, but the gender is copied even
                // when it is null.
                userInfo.birthDate = CalendarHelper.convertDateToDateTime(mBirthDate.getTime(), false);
            }
            userInfo.gender = mGender;

            // This call is asynchronous; the outcome arrives through onOperationStart and
            // onOperationFinish.
            mUserInfoManager.registerUserInfoAsync(userInfo, password, confirmPassword);
        }
    }

    private void handleGenderDialogClick(int which) {
        // Negative values are dialog button constants, not list positions, so only a pick from the
        // list changes the gender.
        if (which >= 0) {
            mGender = UserInfo.Gender.values()[which];
            mGenderButton.setText(mGenderNames[which]);
        }
    }

    @Override public void onOperationStart(IUserInfoManager sender, int operation) {
        // The manager is shared, so operations other than registration are ignored.
        if (operation == IUserInfoManager.OPERATION_REGISTER) {
            mOnEventListener.onRegisterStart(this);
        }
    }

    @Override public void onOperationFinish(IUserInfoManager sender, int operation, OperationResult<Boolean> result) {
        if (operation == IUserInfoManager.OPERATION_REGISTER) {
            // Server codes map to outcomes. CODE_OK is a success that needs no confirmation and
            // shows no toast. CODE_CONFIRMATION_REQUIRED or CODE_EMAIL_NOT_CONFIRMED is a success
            // that needs confirmation and shows a success toast. Any other server code fails with
            // an email-in-use, password-mismatch or service-unavailable toast. A client code other
            // than CODE_OK fails the call even after server success and shows that client code's
            // message.
            boolean shouldConfirm = (result.serverCode == ServerCodes.CODE_CONFIRMATION_REQUIRED) ||
                    (result.serverCode == ServerCodes.CODE_EMAIL_NOT_CONFIRMED);
            boolean serverSuccess = (result.serverCode == ServerCodes.CODE_OK) || shouldConfirm;
            boolean clientSuccess = (result.clientCode == ClientCodes.CODE_OK);
            boolean success = serverSuccess && clientSuccess;

            int messageId = 0;
            if (success) {
                if (shouldConfirm) {
                    messageId = R.string.toast_registration_success;
                }
            } else if (!serverSuccess) {
                if (result.serverCode == ServerCodes.CODE_EMAIL_ALREADY_USED) {
                    messageId = R.string.toast_email_already_used;
                } else if (result.serverCode == ServerCodes.CODE_PASSWORD_DO_NOT_MATCH) {
                    messageId = R.string.toast_passwords_do_not_match_error;
                } else {
                    messageId = R.string.toast_service_unavailable;
                }
            } else if (!clientSuccess) {
                messageId = result.getStringResourceForClientCode();
            }

            // Zero, as in a plain CODE_OK success, means no toast is shown.
            if (messageId != 0) {
                mToastManager.showToast(messageId, Toast.LENGTH_SHORT);
            }

            // The host is told every time registration finishes, including failures.
            mOnEventListener.onRegisterFinish(this, success, shouldConfirm);
        }
    }

    /**
     * Attached to both password fields, so editing either one re-evaluates the pair.
     */
    private class PasswordTextWatcher implements TextWatcher{
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            String password = mPasswordEditText.getText().toString();
            String confirmPassword = mConfirmPasswordEditText.getText().toString();
            final int passwordLen = password.length();

            // A password counts as valid when both entries are equal and at least 6 characters
            // long. For example, "abc123" typed twice shows the mark, while "abc12" typed twice
            // does not.
            boolean validPassword = !(!password.equals(confirmPassword) || passwordLen < 6);

            // Resource 0 removes the right-hand drawable.
            int drawableRes = validPassword ? R.drawable.registr_checkbox_ok : 0;
            mConfirmPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
        }

        @Override public void afterTextChanged(Editable s) {

        }
    }

    private void bindBirthDateWithView(){
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String text = formatter.format(mBirthDate.getTime());
        mBirthDateButton.setText(text);
    }

    // hide soft keyboard on scroll
    @Override public void onScrollChanged() {
        // The keyboard is hidden only after the form moves more than 20 pixels from the last
        // hiding point. Starting from 0, scrolling to 25 hides it and records 25; scrolling on to
        // 40 is only 15 away and does nothing.
        final int DELTA = 20;
        int scrollY = mScrollView.getScrollY();
        if (Math.abs(scrollY - mLastScrollY) > DELTA) {
            mLastScrollY = scrollY;
            mInputMethodManager.hideSoftInputFromWindow(mScrollView.getWindowToken(), 0);
        }
    }

    private class GenderDialogListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            handleGenderDialogClick(which);
            dialog.dismiss();
        }
    }

    private class DatePickerDialogListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            // Only the custom OK button sets a date; other buttons leave mBirthDate unchanged.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DatePickerDialog datePickerDialog = (DatePickerDialog)dialog;

                DatePicker datePicker = datePickerDialog.getDatePicker();
                int year = datePicker.getYear();
                int monthOfYear = datePicker.getMonth();
                int dayOfMonth = datePicker.getDayOfMonth();
                // DatePicker and GregorianCalendar both count months from 0, so the month passes
                // through unchanged.
                Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                // A date that UserInfo.validateBirthDate rejects keeps the previous choice and
                // shows a toast.
                if (UserInfo.validateBirthDate(calendar)) {
                    mBirthDate = calendar;
                    bindBirthDateWithView();
                } else {
                    mToastManager.showToast(R.string.birth_date_is_not_valid, Toast.LENGTH_SHORT);
                }
            }
        }
    }
}

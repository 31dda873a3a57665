/*
 * Shows a form for editing the current user's first name, last name, phone, birth date and gender,
 * filled in from the user info manager when the view is first created. Birth date and gender are
 * chosen in dialogs and kept in fields that are saved to the instance state bundle and restored in
 * onActivityCreated. On submit the form checks the first name and the phone and builds an edited
 * UserInfo from the current one. It then either asks for confirmation when a stored phone is being
 * cleared, or calls editUserInfoAsync directly. The manager's start and finish callbacks for that
 * operation go to the host activity, which must implement OnEventListener.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
import ru.ralvodex.myugra.entities.UserInfo.Gender;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.StringValidator;

/**
 * Фрагмент с формой редактирования данных о пользователе
 */
public final class EditUserInfoFragment extends BaseFragment
        implements IUserInfoManager.OnOperationListener, View.OnClickListener {

    public static final String TAG = EditUserInfoFragment.class.getSimpleName();

    /**
     * Bundle keys for the chosen birth date (a Calendar) and gender (an enum); both are stored
     * with putSerializable, so a null value is restored as null.
     */
    private static final String KEY_BIRTH_DATE = "birth_date";
    private static final String KEY_GENDER = "gender";

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private TextView mBirthDateButton;
    private TextView mGenderButton;
    private EditText mPhoneEditText;
    private Button mEditProfileButton;

    /**
     * Display names looked up by Gender ordinal and turned back into Gender.values()[item], so
     * R.array.genders must list names in the enum's constant order.
     */
    private String[] mGenderNames;

    private IUserInfoManager mUserInfoManager;
    private InputMethodManager mInputMethodManager;
    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;
    private OnEventListener mOnEventListener;

    /**
     * The user's choices in this form; null means nothing was chosen here, and on submit the value
     * already in UserInfo is kept.
     */
    private Calendar mBirthDate;
    private Gender mGender;
    /**
     * Set in onAttach and checked with savedInstanceState in onCreateView to decide whether the
     * fields are filled from the manager.
     */
    private boolean mFirstCreateView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Получим обработчик события входящих изменений в профиле
        // Одновременно происходит проверка того, что активити реализует интерфейс
        mOnEventListener = (OnEventListener) activity;

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();
        // Paired with unregisterOnOperationListener in onDetach, so edit callbacks arrive for as
        // long as the fragment is attached, even between onDestroyView and onDetach.
        mUserInfoManager.registerOnOperationListener(this);

        mInputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The plugin is looked up by its resource ID and cast, so the object registered under that
        // ID must implement IProfileAnalyticsPlugin.
        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin) managerFactory.getAnalyticsManager()
                .getPluginById(IProfileAnalyticsPlugin.ID);

        mGenderNames = getResources().getStringArray(R.array.genders);
        mFirstCreateView = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the views exist here; with a saved state onCreateView
        // skipped filling from the manager, and the choices come from the bundle instead.
        if (savedInstanceState != null) {
            mBirthDate = (Calendar) savedInstanceState.getSerializable(KEY_BIRTH_DATE);
            mGender = (Gender) savedInstanceState.getSerializable(KEY_GENDER);
        }
        // Re-applies the text of restored choices, e.g. a restored 5 March 1990 shows
        // "05.03.1990".
        if (mBirthDate != null) {
            bindBirthDateWithView();
        }
        if (mGender != null) {
            mGenderButton.setText(mGenderNames[mGender.ordinal()]);
        }

        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_user_info_layout, container, false);

        mFirstNameEditText = (EditText) rootView.findViewById(R.id.first_name_edit_text);
        mLastNameEditText = (EditText) rootView.findViewById(R.id.last_name_edit_text);
        mBirthDateButton = (TextView) rootView.findViewById(R.id.birth_date_button);
        mGenderButton = (TextView) rootView.findViewById(R.id.gender_button);
        mPhoneEditText = (EditText) rootView.findViewById(R.id.phone_edit_text);
        mEditProfileButton = (Button) rootView.findViewById(R.id.edit_user_info_button);

        mBirthDateButton.setOnClickListener(this);
        mGenderButton.setOnClickListener(this);
        mEditProfileButton.setOnClickListener(this);

        // The watcher inserts separators while typing, which is why submit strips spaces and
        // dashes.
        mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Fill from the manager only on a fresh creation; after recreation the EditTexts restore
        // their own text and the dialog choices come from the bundle.
        if (mFirstCreateView && savedInstanceState == null) {
            UserInfo userInfo = mUserInfoManager.getMyUserInfo();
            mFirstNameEditText.setText(userInfo.firstName);
            mLastNameEditText.setText(userInfo.lastName);
            mPhoneEditText.setText(userInfo.phone);
            if (userInfo.birthDate != null) {
                Date javaDate = CalendarHelper.convertDateTimeToDate(userInfo.birthDate, false);
                mBirthDate = new GregorianCalendar();
                mBirthDate.setTime(javaDate);

                bindBirthDateWithView();
            }
            // The server's gender only labels the button; mGender stays null, so submit keeps
            // userInfo.gender from the current data unless the user picks again.
            if (userInfo.gender != null) {
                mGenderButton.setText(mGenderNames[userInfo.gender.ordinal()]);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported on every resume, including returns from the date and gender dialogs' host
        // activity.
        mProfileAnalyticsPlugin.onEditUserInfoScreenResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_BIRTH_DATE, mBirthDate);
        outState.putSerializable(KEY_GENDER, mGender);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view references are dropped with the view hierarchy; the fragment itself can stay
        // attached and receive manager callbacks after this.
        mFirstNameEditText = null;
        mLastNameEditText = null;
        mBirthDateButton = null;
        mGenderButton = null;
        mPhoneEditText = null;
        mEditProfileButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserInfoManager.unregisterOnOperationListener(this);
    }

    @Override
    public void onOperationStart(IUserInfoManager sender, int operation) {
        // The manager reports every operation type to its listeners; only the edit-info operation
        // is passed to the activity.
        if (operation == IUserInfoManager.OPERATION_EDIT_USER_INFO) {
            mOnEventListener.onEditUserInfoStart(this);
        }
    }

    @Override
    public void onOperationFinish(IUserInfoManager sender, int operation, OperationResult<Boolean> result) {
        if (operation == IUserInfoManager.OPERATION_EDIT_USER_INFO) {
            // Success needs both codes OK, and a server failure takes precedence: if both fail,
            // the service-unavailable message is chosen over the client code's message.
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            boolean success = serverSuccess && clientSuccess;

            if (!success) {
                int errorMessage = 0;
                if (!serverSuccess) {
                    errorMessage = R.string.toast_service_unavailable;
                } else if (!clientSuccess) {
                    errorMessage = result.getStringResourceForClientCode();
                }

                // The toast is shown only when checkAuthErrorFree returns true; the finish event
                // below is sent to the activity in every case, with success false.
                if (checkAuthErrorFree(result)) {
                    mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);
                }
            }

            mOnEventListener.onEditUserInfoFinish(this, success);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Clicks are dispatched by comparing ids with the bound buttons, which exist only while
        // the view does.
        if (id == mBirthDateButton.getId()) {
            onBirthDateButtonClick();
        } else if (id == mGenderButton.getId()) {
            onGenderButtonClick();
        } else if (id == mEditProfileButton.getId()) {
            onEditProfileButtonClick();
        }
    }

    /**
     * Обработчик нажатия кнопки выбора даты рождения
     */
    private void onBirthDateButtonClick() {
        Calendar calendar;
        // Starts the picker at the chosen date, or today moved back UserInfo.DEFAULT_AGE years;
        // the chosen Calendar is only read here.
        if (mBirthDate != null) {
            calendar = mBirthDate;
        } else {
            calendar = new GregorianCalendar();
            calendar.add(Calendar.YEAR, -UserInfo.DEFAULT_AGE);
        }

        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // No date-set listener is passed; the date is read only when the custom OK button below
        // fires DatePickerDialogListener. Calendar.MONTH and the picker both count months from
        // zero.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT, null, year, monthOfYear, dayOfMonth);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DatePickerDialogListener());

        //noinspection deprecation
        dialog.getDatePicker().setSpinnersShown(true);
        //noinspection deprecation
        dialog.getDatePicker().setCalendarViewShown(false);

        dialog.show();
    }

    /**
     * Обработчик нажатия кнопки пола
     */
    private void onGenderButtonClick() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        List<Gender> gendersAsList = Arrays.asList(Gender.values());
        // indexOf(null) gives -1, so no item is preselected when no gender was chosen yet.
        int checkedItem = gendersAsList.indexOf(mGender);

        GenderDialogListener listener = new GenderDialogListener();
        dialogBuilder.setSingleChoiceItems(mGenderNames, checkedItem, listener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Обработчик нажатия кнопки отправки формы
     */
    private void onEditProfileButtonClick() {
        // Hides the keyboard before validation so the toast or dialog is not covered.
        mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        boolean error = false;

        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNameEditText.getText().toString();
        // The edited copy always gets an empty city, replacing whatever the current data held.
        String city = "";
        // Removes the separators added by the formatter, e.g. "+7 123-456" becomes "+7123456".
        String phone = mPhoneEditText.getText().toString().replaceAll(" ", "").replaceAll("-", "");

        String errorMessage = null;
        // The first name must pass StringValidator; the phone is checked only when non-empty. Only
        // the first failing check's message is shown.
        if (!StringValidator.validateNotEmpty(firstName)) {
            errorMessage = getString(R.string.toast_empty_first_name_error);

            error = true;
        } else if (!TextUtils.isEmpty(phone) && !PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
            errorMessage = getString(R.string.toast_wrong_phone_error);

            error = true;
        }

        if (error) {
            mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);
        } else {

            // Если ошибок не обнаружено, то запускаем процесс редактирования данных
            UserInfo originalUserInfo = mUserInfoManager.getMyUserInfo();
            // Fields that the form does not edit are taken from the current user data.
            UserInfo userInfo = new UserInfo(originalUserInfo);
            userInfo.firstName = firstName;
            userInfo.lastName = lastName;
            userInfo.phone = phone;
            userInfo.city = city;
            // Without a choice in this form, the birth date and gender taken from the current data
            // stay as they are.
            if (mBirthDate != null) {
                userInfo.birthDate = CalendarHelper.convertDateToDateTime(mBirthDate.getTime(), false);
            }
            if (mGender != null) {
                userInfo.gender = mGender;
            }

            // Удаление ранее указанного телефона требует подтверждения
            if (TextUtils.isEmpty(phone) && !TextUtils.isEmpty(originalUserInfo.phone)){
                ClearPhoneConfirmDialogListener listener = new ClearPhoneConfirmDialogListener(userInfo);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.warning)
                        .setMessage(R.string.toast_phone_deleting);
                dialogBuilder.setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, listener);

                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();

            } else {
                mUserInfoManager.editUserInfoAsync(userInfo);
            }
        }
    }

    /**
     * Установить дату рождения на виджете.
     */
    private void bindBirthDateWithView() {
        // Formats as day.month.year with two-digit day and month, e.g. 5 March 1990 becomes
        // "05.03.1990".
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String date = format.format(mBirthDate.getTime());
        mBirthDateButton.setText(date);
    }

    /**
     * Обработчик для диалога, отвечающего за ввод пола.
     */
    private class GenderDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int item) {
            handleGenderDialogClick(item);

            // The dialog closes right after a selection, so one tap both chooses and confirms.
            dialog.dismiss();
        }
    }

    /**
     * Обработчик для диалога подтверждения удаления телефона.
     */
    private class ClearPhoneConfirmDialogListener implements DialogInterface.OnClickListener {
        /**
         * The prepared UserInfo is held here until the user answers the dialog.
         */
        private final UserInfo mUserInfo;

        public ClearPhoneConfirmDialogListener(UserInfo userInfo) {
            mUserInfo = userInfo;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button sends the edit; the negative button just closes the dialog.
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    mUserInfoManager.editUserInfoAsync(mUserInfo);
                    break;
            }
        }
    }

    /**
     * Обработчик изменения данных в датапикере.
     */
    private class DatePickerDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only OK applies the date; cancelling leaves mBirthDate unchanged.
            if (which == AlertDialog.BUTTON_POSITIVE) {
                DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;

                DatePicker datePicker = datePickerDialog.getDatePicker();
                int year = datePicker.getYear();
                int monthOfYear = datePicker.getMonth();
                int dayOfMonth = datePicker.getDayOfMonth();

                // Builds the date at midnight local time from the picker's values.
                Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                // An invalid date keeps the previous choice and its text, and shows a toast.
                if (UserInfo.validateBirthDate(calendar)) {
                    mBirthDate = calendar;
                    bindBirthDateWithView();
                } else {
                    mToastManager.showToast(R.string.birth_date_is_not_valid, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Обработчик выбора пола пользователем. Запоминает выбранный пол
     * и выводит его название на кнопку.
     */
    private void handleGenderDialogClick(int item) {
        // A negative index is ignored; otherwise the index selects both the enum constant and its
        // display name.
        if (item >= 0) {
            mGender = Gender.values()[item];
            mGenderButton.setText(mGenderNames[item]);
        }
    }

    /**
     * Интерфейс для обработки изменений профиля, который должен реализовывать хозяин активити
     */
    public interface OnEventListener {
        /**
         * Начиначется изменение профиля
         */
        void onEditUserInfoStart(EditUserInfoFragment editUserInfoFragment);

        /**
         * Завершилось изменение профиля
         *
         * @param success успешность изменения
         */
        void onEditUserInfoFinish(EditUserInfoFragment editUserInfoFragment, boolean success);
    }
}

/*
 * Collects a start point, destination and departure date and hands them to the hosting activity as
 * a search request. onAttach reads the propose flag from the arguments and casts the activity to
 * OnRequestSearchListener, onCreateView looks up the input views, and onViewCreated routes clicks
 * on the date field and the ready button to onClick. The date field opens a spinner date picker
 * seeded from the field's current text, and the picked date is written back as dd.MM.yyyy text. On
 * ready, that text is parsed into a DateTime and sent with both points and the flag to
 * onRequestSearch.
 */
package ru.ralvodex.myugra.fellow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.utils.CalendarHelper;

public final class TravelFilterFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = TravelFilterFragment.class.getSimpleName();

    private static final String KEY_PROPOSE = "propose";

    private EditText mStartPointEditText;
    private EditText mDestinationPointEditText;
    private TextView mDepartureDateTextView;
    private Button mActionReadyButton;

    private OnRequestSearchListener mOnEventListener;

    /**
     * Mode flag read from the arguments in onAttach and passed unchanged to onRequestSearch.
     */
    private boolean mPropose;

    private IFellowTravelsAnalyticsPlugin mFellowTravelsAnalyticsPlugin;

    /**
     * The flag is stored in the arguments Bundle rather than a field, so the system keeps it when
     * it recreates the fragment; onAttach reads it back.
     */
    public static TravelFilterFragment newInstance(boolean propose) {
        TravelFilterFragment fragment = new TravelFilterFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(KEY_PROPOSE, propose);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application object must implement IManagerFactory, and the activity must implement
        // OnRequestSearchListener; otherwise these casts throw ClassCastException at attach time.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mFellowTravelsAnalyticsPlugin = (IFellowTravelsAnalyticsPlugin) managerFactory
            .getAnalyticsManager()
            .getPluginById(R.id.fellow_travels_analytics_plugin);
        mOnEventListener = (OnRequestSearchListener) activity;
        // getArguments() is only non-null when the fragment was built through newInstance, so
        // creating it any other way fails here.
        mPropose = getArguments().getBoolean(KEY_PROPOSE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fellow_filter_travel_layout, container, false);
        mStartPointEditText = (EditText) fragmentView.findViewById(R.id.start_point_edit_text);
        mDestinationPointEditText = (EditText) fragmentView.findViewById(R.id.destination_edit_text);

        mDepartureDateTextView = (TextView) fragmentView.findViewById(R.id.departure_date_text_view);
        mActionReadyButton = (Button) fragmentView.findViewById(R.id.action_ready_button);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDepartureDateTextView.setOnClickListener(this);
        mActionReadyButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references once the layout is torn down, so a later click or dialog
        // callback that reaches these fields finds null.
        mStartPointEditText = null;
        mDestinationPointEditText = null;
        mDepartureDateTextView = null;
        mActionReadyButton = null;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Matches by view id against the stored views, so both fields must still be set, which
        // holds between onCreateView and onDestroyView.
        if (viewId == mDepartureDateTextView.getId()) {
            onDepartureDateTextViewClick();
        } else if (viewId == mActionReadyButton.getId()) {
            // The analytics event fires on every ready tap, before validation, so rejected submits
            // are reported too.
            mFellowTravelsAnalyticsPlugin.onFilterResume();
            onActionReadyClick();
        }
    }

    /**
     * Обработчик нажатия на текстовое поле Date of departure
     */
    private void onDepartureDateTextViewClick() {
        String strDate = mDepartureDateTextView.getText().toString();
        // Empty or unparsable text yields a calendar set to the current date, so the picker opens
        // on today.
        Calendar calendar = extractCalendarFromStrDate(strDate);
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // No OnDateSetListener is passed; the picked date is read through the positive-button
        // listener installed below instead.
        DatePickerDialog dialog = new DatePickerDialog(
            getActivity(), AlertDialog.THEME_HOLO_LIGHT, null, year, monthOfYear, dayOfMonth
        );

        dialog.getDatePicker().setSpinnersShown(true);
        dialog.getDatePicker().setCalendarViewShown(false);
        // Replaces the dialog's own positive button, so DatePickerDialogClickListener alone
        // decides what happens on confirm.
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE,
            getString(R.string.ok),
            new DatePickerDialogClickListener()
        );
        dialog.show();
    }

    /**
     * Reads year, zero-based month and day from the dialog's picker on the positive button and
     * forwards them to onDepartureDateSet; any other button is ignored.
     */
    private class DatePickerDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DatePickerDialog.BUTTON_POSITIVE) {
                DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
                DatePicker datePicker = datePickerDialog.getDatePicker();
                int year = datePicker.getYear();
                int monthOfYear = datePicker.getMonth();
                int dayOfMonth = datePicker.getDayOfMonth();
                onDepartureDateSet(year, monthOfYear, dayOfMonth);
            }
        }
    }

    /**
     * Обработчик нажатия на кнопку Готово
     */
    private void onActionReadyClick() {
        String startPoint = mStartPointEditText.getText().toString();
        String destinationPoint = mDestinationPointEditText.getText().toString();
        String strDate = mDepartureDateTextView.getText().toString();

        // Zero means no error; any non-zero value is a string resource shown as a toast instead of
        // searching.
        @StringRes int errorMessageId = 0;

        // Rejects only when all three fields are empty; for example, a start point with an empty
        // destination and date passes and searches.
        if (TextUtils.isEmpty(startPoint) && TextUtils.isEmpty(destinationPoint) && TextUtils.isEmpty(strDate)) {
            errorMessageId = R.string.toast_departure_all_fields;
        }

        if (errorMessageId != 0) {
            mToastManager.showToast(errorMessageId, Toast.LENGTH_LONG);
        } else {
            DateTime departureDate = CalendarHelper.getDateTimeFromString(strDate, "dd.MM.yyyy", false);
            mOnEventListener.onRequestSearch(this, mPropose, startPoint, destinationPoint, departureDate);
            mFellowTravelsAnalyticsPlugin.onApplyFilter();
        }
    }

    /**
     * Разбирает строку с датой в формате dd.MM.yyyy. Если строка пуста или возникают проблемы
     * при парсинге, возвращает GregorianCalendar c current date.
     *
     * @return extracted Calendar or a new Calendar if the date could not be parsed
     */
    private static Calendar extractCalendarFromStrDate(String strDate) {
        // A fresh GregorianCalendar holds the current date and time in the default time zone,
        // which is the fallback value.
        Calendar calendar = new GregorianCalendar(); // for current date
        if (!TextUtils.isEmpty(strDate)) {
            try {
                Date date = CalendarHelper.getDateFromString(strDate, "dd.MM.yyyy");
                calendar.setTime(date);
            } catch (ParseException e) {
                // keep current date
            }
        }
        return calendar;
    }

    private void onDepartureDateSet(int year, int monthOfYear, int dayOfMonth) {
        // The month is zero-based as Calendar expects, matching DatePicker.getMonth(); month 0
        // formats as "01".
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        String strDate = CalendarHelper.getStringFromDate(calendar.getTime(), "dd.MM.yyyy");
        mDepartureDateTextView.setText(strDate);
    }

    /**
     * Interface that must be implemented by activities.
     */
    public interface OnRequestSearchListener {

        /**
         * Called once per accepted ready tap with the sender, the mode flag, both raw point
         * strings and the parsed departure date.
         */
        void onRequestSearch(TravelFilterFragment sender, boolean propose, String departure, String destination,
                             DateTime date);
    }
}

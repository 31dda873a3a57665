/*
 * Form for creating or editing one fellow travel, either a proposal or a request, as chosen by the
 * arguments that newInstance stores. onAttach reads those arguments, fixes add or edit mode and
 * subscribes to the manager it gets from the application. onViewCreated adjusts the form for
 * proposal or request and, in edit mode, fills it from the descriptor. Date and time live as text
 * in their views in dd.MM.yyyy and HH:mm form; picker dialogs edit them, and they are parsed back
 * only on submit. The ready button validates the fields, writes them into the descriptor and
 * starts an asynchronous add or edit, whose outcome returns through onOperationStart and
 * onOperationFinish.
 */
package ru.ralvodex.myugra.fellow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.StringValidator;

/**
 * {@link android.app.Fragment} for adding and editing
 *  proposal or request travel.
 */
public final class SingleFellowTravelFragment extends BaseFragment
    implements IFellowTravelsManager.OnOperationListener, View.OnClickListener {

  /**
   * Tag under which the hosting activity adds this fragment and looks it up again, so a recreated
   * activity reuses the existing instance instead of adding a second one.
   */
  public static final String TAG = SingleFellowTravelFragment.class.getSimpleName();

  private static final String KEY_PROPOSE = "propose";
  private static final String KEY_TRAVEL_DESCRIPTOR = "travelDescriptor";

  /**
   * Mode is fixed once in onAttach: MODE_ADD when no descriptor was passed, MODE_EDIT otherwise,
   * and it selects which manager call the ready button makes.
   */
  private static final int MODE_ADD = 1;
  private static final int MODE_EDIT = 2;
  /**
   * Lower bound for the place counter; the minus button never takes the shown value below it.
   */
  private static final int MIN_PLACE_COUNT = 1;

  private ImageView mStartPointIconView;
  private EditText mStartPointEditText;
  private ImageView mDestinationPointIconView;
  private EditText mDestinationPointEditText;
  private TextView mPlaceCountHintTextView;
  private TextView mPlaceCountResultTextView;
  private ImageButton mPlaceCountMinusButton;
  private ImageButton mPlaceCountPlusButton;
  private TextView mDepartureDateTextView;
  private TextView mDepartureTimeTextView;
  private EditText mAddressEditText;
  private ViewGroup mCarInfoLayout;
  private EditText mCarInfoEditText;
  private Button mActionReadyButton;

  private boolean mPropose;
  /**
   * Travel being edited, or null when adding; onActionReadyClick creates it on the first submit
   * and copies the form values into it before sending.
   */
  private FellowTravelDescriptor mFellowTravelDescriptor;
  private int mMode;

  private IFellowTravelsManager mFellowTravelsManager;
  private IFellowTravelsAnalyticsPlugin mFellowTravelsAnalyticsPlugin;

  /**
   * Both values go into the argument bundle so they survive recreation of the fragment by the
   * framework; a null descriptor means add mode.
   */
  public static SingleFellowTravelFragment newInstance(boolean propose, FellowTravelDescriptor travelDescriptor) {
    final SingleFellowTravelFragment result = new SingleFellowTravelFragment();

    final Bundle arguments = new Bundle();
    arguments.putBoolean(KEY_PROPOSE, propose);
    arguments.putParcelable(KEY_TRAVEL_DESCRIPTOR, travelDescriptor);
    result.setArguments(arguments);

    return result;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The application object must implement IManagerFactory, otherwise this cast throws
    // ClassCastException.
    final IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
    mFellowTravelsManager = managerFactory.getFellowTravelsManager();
    // Registered here and unregistered in onDetach, so results are delivered only while the
    // fragment is attached.
    mFellowTravelsManager.registerOnOperationListener(this);

    mFellowTravelsAnalyticsPlugin = (IFellowTravelsAnalyticsPlugin) managerFactory.getAnalyticsManager()
        .getPluginById(R.id.fellow_travels_analytics_plugin);

    mFellowTravelDescriptor = getArguments().getParcelable(KEY_TRAVEL_DESCRIPTOR);
    mPropose = getArguments().getBoolean(KEY_PROPOSE);

    mMode = mFellowTravelDescriptor == null ? MODE_ADD : MODE_EDIT;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    onFragmentReady();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates without attaching to the container; the views are only looked up here and are
    // configured later in onViewCreated.
    final View view = inflater.inflate(R.layout.fellow_single_travel_layout, container, false);

    mStartPointIconView = (ImageView) view.findViewById(R.id.start_point_icon_view);
    mStartPointEditText = (EditText) view.findViewById(R.id.start_point_edit_text);
    mDestinationPointIconView = (ImageView) view.findViewById(R.id.destination_icon_view);
    mDestinationPointEditText = (EditText) view.findViewById(R.id.destination_edit_text);
    mPlaceCountHintTextView = (TextView) view.findViewById(R.id.place_hint_text_view);
    mPlaceCountResultTextView = (TextView) view.findViewById(R.id.place_result_text_view);
    mPlaceCountMinusButton = (ImageButton) view.findViewById(R.id.place_count_minus_button);
    mPlaceCountPlusButton = (ImageButton) view.findViewById(R.id.place_count_plus_button);
    mDepartureDateTextView = (TextView) view.findViewById(R.id.departure_date_text_view);
    mDepartureTimeTextView = (TextView) view.findViewById(R.id.departure_time_text_view);
    mAddressEditText = (EditText) view.findViewById(R.id.address_edit_text);
    mCarInfoLayout = (ViewGroup) view.findViewById(R.id.car_info_layout);
    mCarInfoEditText = (EditText) view.findViewById(R.id.car_info_edit_text);
    mActionReadyButton = (Button) view.findViewById(R.id.action_ready_button);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Proposals and requests share one layout and differ only in icons, hint texts, button colour
    // and car info, which requests hide.
    if (mPropose) {
      mStartPointIconView.setImageResource(R.drawable.companion_offer_icon_point_a);
      mDestinationPointIconView.setImageResource(R.drawable.companion_offer_icon_point_b);
      mPlaceCountHintTextView.setText(R.string.free_place_count);
      mAddressEditText.setHint(R.string.strict_departure_address);
      mActionReadyButton.setBackgroundResource(R.drawable.green_button);
    } else {
      mStartPointIconView.setImageResource(R.drawable.companion_claim_icon_point_a);
      mDestinationPointIconView.setImageResource(R.drawable.companion_claim_icon_point_b);
      mPlaceCountHintTextView.setText(R.string.companions);
      mAddressEditText.setHint(R.string.desired_departure_address);
      mCarInfoLayout.setVisibility(View.GONE);
      mActionReadyButton.setBackgroundResource(R.drawable.light_blue_button);
    }

    // Edit mode pre-fills the form, formatting with the same dd.MM.yyyy and HH:mm patterns that
    // extractDateTimeFromStrings parses on submit.
    if (mFellowTravelDescriptor != null) {
      mStartPointEditText.setText(mFellowTravelDescriptor.startPoint);
      mDestinationPointEditText.setText(mFellowTravelDescriptor.destination);

      final DateTime dateTime = mFellowTravelDescriptor.eventDateTime;
      final String strDate = CalendarHelper.getStringFromDateTime(dateTime, "dd.MM.yyyy", false);
      final String strTime = CalendarHelper.getStringFromDateTime(dateTime, "HH:mm", true);

      mDepartureDateTextView.setText(strDate);
      mDepartureTimeTextView.setText(strTime);
      mPlaceCountResultTextView.setText("" + mFellowTravelDescriptor.freePlaceCount);
      mAddressEditText.setText(mFellowTravelDescriptor.address);
      mCarInfoEditText.setText(mFellowTravelDescriptor.carInfo);
    }

    // This fragment is the listener for every clickable view; onClick tells them apart by view id.
    mPlaceCountMinusButton.setOnClickListener(this);
    mPlaceCountPlusButton.setOnClickListener(this);
    mDepartureDateTextView.setOnClickListener(this);
    mDepartureTimeTextView.setOnClickListener(this);
    mActionReadyButton.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Edit mode is reported first whatever mPropose is; otherwise the add screen reported depends
    // on proposal or request.
    if (mFellowTravelDescriptor != null) {
      mFellowTravelsAnalyticsPlugin.onEditTravelResume();
    } else if (mPropose) {
      mFellowTravelsAnalyticsPlugin.onAddProposalResume();
    } else {
      mFellowTravelsAnalyticsPlugin.onAddRequestResume();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Drops the view references once the view hierarchy is destroyed, since the fragment instance
    // can outlive its views.
    mStartPointIconView = null;
    mStartPointEditText = null;
    mDestinationPointIconView = null;
    mDestinationPointEditText = null;
    mPlaceCountHintTextView = null;
    mPlaceCountResultTextView = null;
    mPlaceCountMinusButton = null;
    mPlaceCountPlusButton = null;
    mDepartureDateTextView = null;
    mDepartureTimeTextView = null;
    mAddressEditText = null;
    mCarInfoLayout = null;
    mCarInfoEditText = null;
    mActionReadyButton = null;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mFellowTravelsManager.unregisterOnOperationListener(this);
  }

  @Override
  public void onOperationStart(IFellowTravelsManager sender, int operation, FellowTravelDescriptor
      travelDescriptor, boolean proposal) {
    // The operation type and descriptor are ignored, so every operation the manager starts
    // triggers this.
    onOperationStart(true);
  }

  @Override
  public void onOperationFinish(IFellowTravelsManager sender, int operation, FellowTravelDescriptor travelDescriptor,
                                boolean proposal, OperationResult<Boolean> result) {
    // Success needs both the server code and the client code to be OK.
    final boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
    final boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
    final boolean success = serverSuccess && clientSuccess;

    if (success) {
      // operation 1 is adding a travel
      if (operation == IFellowTravelsManager.OPERATION_ADD) {
        // для аналитики
        mFellowTravelsAnalyticsPlugin.onAddTravelSuccess(travelDescriptor, mPropose);
      }
    } else {
      // A server failure wins: its generic message is used even if the client code also failed;
      // otherwise the result maps its client code to a message.
      int errorMessageId = 0;
      if (!serverSuccess) {
        errorMessageId = R.string.toast_service_unavailable;
      } else if (!clientSuccess) {
        errorMessageId = result.getStringResourceForClientCode();
      }
      // The toast appears only when checkAuthErrorFree accepts the result.
      if (checkAuthErrorFree(result)) {
        mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
      }
    }
    // Runs for success and failure alike, after the analytics call or the toast.
    onOperationFinish(success, true);
  }

  @Override
  public void onClick(View view) {
    final int viewId = view.getId();
    if (viewId == mPlaceCountMinusButton.getId()) {
      onPlaceCountButtonClick(-1);
    } else if (viewId == mPlaceCountPlusButton.getId()) {
      onPlaceCountButtonClick(1);
    } else if (viewId == mDepartureDateTextView.getId()) {
      onDepartureDateTextViewClick();
    } else if (viewId == mDepartureTimeTextView.getId()) {
      onDepartureTimeTextViewClick();
    } else if (viewId == mActionReadyButton.getId()) {
      onActionReadyClick();
    }
  }

  /**
   * Parses the shown count, adds the increment and clamps at MIN_PLACE_COUNT; with 1 shown, minus
   * gives max(1, 0) = 1 and plus gives 2.
   */
  private void onPlaceCountButtonClick(int increment) {
    final int curPlaceCount = Integer.valueOf(mPlaceCountResultTextView.getText().toString());
    final int newPlaceCount = Math.max(MIN_PLACE_COUNT, curPlaceCount + increment);
    mPlaceCountResultTextView.setText("" + newPlaceCount);
  }

  /**
   * Opens the date picker at the date currently shown, or at today when the field is empty or
   * cannot be parsed.
   */
  private void onDepartureDateTextViewClick() {
    final String strDate = mDepartureDateTextView.getText().toString();
    final Calendar calendar = extractCalendarFromStrDate(strDate);

    final int year = calendar.get(Calendar.YEAR);
    final int month = calendar.get(Calendar.MONTH);
    final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

    // No date-set callback is passed; the OK button reads the picker itself through
    // DatePickerDialogClickListener, so the field changes only when OK is pressed.
    final DatePickerDialog dialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, null, year, month,
        dayOfMonth);
    // Shows only the spinners, without the calendar view.
    dialog.getDatePicker().setSpinnersShown(true);
    dialog.getDatePicker().setCalendarViewShown(false);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DatePickerDialogClickListener());

    dialog.show();
  }

  /**
   * The listener is seeded with the shown time so pressing OK without moving the picker keeps that
   * value; TravelTimePickerDialog updates it while the user scrolls.
   */
  private void onDepartureTimeTextViewClick() {
    final String strTime = mDepartureTimeTextView.getText().toString();
    final Calendar calendar = extractCalendarFromStrTime(strTime);

    final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
    final int minute = calendar.get(Calendar.MINUTE);

    final TimePickerDialogClickListener clickListener = new TimePickerDialogClickListener(hourOfDay, minute);

    final TravelTimePickerDialog dialog = new TravelTimePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT,
        clickListener, hourOfDay, minute, true);
    // The same listener handles the OK button and writes the time it tracked into the field.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), clickListener);

    dialog.show();
  }

  /**
   * Reads every field, validates them and submits asynchronously; the outcome arrives later in
   * onOperationFinish.
   */
  private void onActionReadyClick() {
    final String startPoint = mStartPointEditText.getText().toString();
    final String destinationPoint = mDestinationPointEditText.getText().toString();
    final int placeCount = Integer.valueOf(mPlaceCountResultTextView.getText().toString());
    final String strDate = mDepartureDateTextView.getText().toString();
    final String strTime = mDepartureTimeTextView.getText().toString();
    final String address = mAddressEditText.getText().toString();
    final String carInfo = mCarInfoEditText.getText().toString();

    int errorMessageId = 0;

    // Checks run in form order and only the first empty field is reported; place count and car
    // info are not checked here.
    if (!StringValidator.validateNotEmpty(startPoint)) {
      errorMessageId = R.string.toast_start_point_empty;
    } else if (!StringValidator.validateNotEmpty(destinationPoint)) {
      errorMessageId = R.string.toast_destination_point_empty;
    } else if (!StringValidator.validateNotEmpty(strDate)) {
      errorMessageId = R.string.toast_departure_date_empty;
    } else if (!StringValidator.validateNotEmpty(strTime)) {
      errorMessageId = R.string.toast_departure_time_empty;
    } else if (!StringValidator.validateNotEmpty(address)) {
      errorMessageId = R.string.toast_departure_address_empty;
    }

    if (errorMessageId != 0) {
      mToastManager.showToast(errorMessageId, Toast.LENGTH_LONG);
    } else {
      // On the first submit in add mode the new descriptor is created and kept in the field.
      if (mFellowTravelDescriptor == null) {
        mFellowTravelDescriptor = new FellowTravelDescriptor();
      }

      mFellowTravelDescriptor.startPoint = startPoint;
      mFellowTravelDescriptor.destination = destinationPoint;
      mFellowTravelDescriptor.freePlaceCount = placeCount;
      mFellowTravelDescriptor.eventDateTime = extractDateTimeFromStrings(strDate, strTime);
      mFellowTravelDescriptor.address = address;
      mFellowTravelDescriptor.carInfo = carInfo;

      // The call is chosen by the mode fixed in onAttach, not by whether the descriptor is null at
      // this point.
      if (mMode == MODE_ADD) {
        mFellowTravelsManager.addFellowTravelAsync(mPropose, mFellowTravelDescriptor);
      } else if (mMode == MODE_EDIT) {
        mFellowTravelsManager.editFellowTravelAsync(mPropose, mFellowTravelDescriptor);
      }
    }
  }

  /**
   * Combines year, month and day from the date string with hour and minute from the time string;
   * for a time text of 14:30 the result has hour 14, minute 30 and seconds 0 on the parsed day.
   */
  private DateTime extractDateTimeFromStrings(String strDate, String strTime) {
    final DateTime date = CalendarHelper.getDateTimeFromString(strDate, "dd.MM.yyyy", false);
    final DateTime time = CalendarHelper.getDateTimeFromString(strTime, "HH:mm", true);

    final int year = date.getYear();
    final int month = date.getMonth();
    final int day = date.getDay();
    final int hour = time.getHour();
    final int minute = time.getMinute();

    // Nanoseconds are left null, so the value carries no sub-second part.
    DateTime dateTime = new DateTime(year, month, day, hour, minute, 0, null);

    return dateTime;
  }

  /**
   * A new GregorianCalendar holds the current date and time, and that is what is returned when the
   * text is empty or cannot be parsed.
   */
  private static Calendar extractCalendarFromStrDate(String strDate) {
    final Calendar calendar = new GregorianCalendar();
    if (!TextUtils.isEmpty(strDate)) {
      try {
        final Date date = CalendarHelper.getDateFromString(strDate, "dd.MM.yyyy");
        calendar.setTime(date);
      } catch (ParseException e) {
        // do nothing
      }
    }
    return calendar;
  }

  /**
   * Same fallback as the date version: the current time when the text is empty or unparsable; the
   * caller reads only hour and minute.
   */
  private static Calendar extractCalendarFromStrTime(String strTime) {
    final Calendar calendar = new GregorianCalendar();
    if (!TextUtils.isEmpty(strTime)) {
      try {
        final Date date = CalendarHelper.getDateFromString(strTime, "HH:mm");
        calendar.setTime(date);
      } catch (ParseException e) {
        // do nothing
      }
    }
    return calendar;
  }

  /**
   * monthOfYear is zero-based as DatePicker reports it, which matches GregorianCalendar, so month
   * 0 is formatted as 01.
   */
  private void onDepartureDateSet(int year, int monthOfYear, int dayOfMonth) {
    final Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
    final String strDate = CalendarHelper.getStringFromDate(
        calendar.getTime(), "dd.MM.yyyy");
    mDepartureDateTextView.setText(strDate);
  }

  private void onDepartureTimeSet(int hourOfDay, int minute) {
    // Starts from the current date and sets only hour and minute; the HH:mm pattern ignores
    // everything else.
    final Calendar calendar = new GregorianCalendar();
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minute);
    final String strTime = CalendarHelper.getStringFromDate(
        calendar.getTime(), "HH:mm");
    mDepartureTimeTextView.setText(strTime);
  }

  /**
   * {@link android.app.TimePickerDialog} that calls listener
   * on every time change.
   */
  private class TravelTimePickerDialog extends TimePickerDialog {
    /**
     * The callback is kept here so that onTimeChanged and onClick can reach it; it must also
     * implement DialogInterface.OnClickListener for the cast in onClick.
     */
    private OnTimeSetListener mOnTimeSetListener;

    public TravelTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute,
                                  boolean is24HourView) {
      super(context, theme, callBack, hourOfDay, minute, is24HourView);
      mOnTimeSetListener = callBack;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
      super.onTimeChanged(view, hourOfDay, minute);
      mOnTimeSetListener.onTimeSet(view, hourOfDay, minute);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      super.onClick(dialog, which);
      // Since API 26 the OK button calls this method instead of the listener given to setButton.
      ((DialogInterface.OnClickListener) mOnTimeSetListener).onClick(dialog, which);
    }
  }

  /**
   * Holds the selected time until OK is pressed: onTimeSet only records values, and onClick with
   * the positive button writes them into the time field.
   */
  private class TimePickerDialogClickListener implements TimePickerDialog.OnTimeSetListener, DialogInterface
      .OnClickListener {
    private int mHourOfDay;
    private int mMinute;

    public TimePickerDialogClickListener(int hourOfDay, int minute) {
      mHourOfDay = hourOfDay;
      mMinute = minute;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      mHourOfDay = hourOfDay;
      mMinute = minute;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Any other button, such as cancel, leaves the field unchanged.
      final boolean ok = which == DialogInterface.BUTTON_POSITIVE;
      if (ok) {
        onDepartureTimeSet(mHourOfDay, mMinute);
      }
    }
  }

  /**
   * Reads year, month and day straight from the dialog's picker when OK is pressed; other buttons
   * do nothing.
   */
  private class DatePickerDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        final DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
        final DatePicker datePicker = datePickerDialog.getDatePicker();
        final int year = datePicker.getYear();
        final int monthOfYear = datePicker.getMonth();
        final int dayOfMonth = datePicker.getDayOfMonth();
        onDepartureDateSet(year, monthOfYear, dayOfMonth);
      }
    }
  }

}

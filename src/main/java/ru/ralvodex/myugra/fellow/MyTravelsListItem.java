/*
 * Custom list row for one fellow travel that inflates its layout into itself. It fills the avatar,
 * name, creation date, route, seat or companion count, departure time and address from a
 * descriptor and a user. Taps on the avatar or the edit button become listener callbacks carrying
 * the row's position. The owner must call setListener before any tap and setPosition on each bind,
 * since a recycled row keeps the last position it was given.
 */
package ru.ralvodex.myugra.fellow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Locale;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.UserInfo;

public class MyTravelsListItem extends FrameLayout implements View.OnClickListener {

	public interface IMyTravelsListItemListener {
		void onUserProfileClick(MyTravelsListItem sender, int whichItem);
		void onEditButtonClick(MyTravelsListItem sender, int whichItem);
	}

	private static final String sDateFormat = "DD MMM YYYY";
	private static final String sDestinationFormat = "%s - %s";
	private static final String sFreePlacesFormat = "%s, %s";
	private static final String sTimeFormat = sDateFormat + ", hh:mm";

	/**
	 * Must be set before the first click reaches onClick.
	 */
	private IMyTravelsListItemListener mListener;
	/**
	 * Position reported in callbacks; the adapter refreshes it on every bind.
	 */
	private int mItemPosition;

	private ImageView mUserImageView;
	private TextView mUserNameTextView;
	private TextView mDateCreatedTextView;
	private TextView mCitiesTextView;
	private TextView mPassengersTextView;
	private TextView mDateTimeTextView;
	private TextView mAddressTextView;
	private ImageButton mEditButton;

	public MyTravelsListItem(Context context) {
		this(context, null, 0);
	}

	public MyTravelsListItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyTravelsListItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Inflated with this view as parent, so the views found below are its children.
		LayoutInflater.from(context).inflate(R.layout.fellow_my_travels_item, this);
		mUserImageView =  (ImageView) findViewById(R.id.travel_item_user_avatar_imageview);
		mUserImageView.setOnClickListener(this);
		mUserNameTextView = (TextView) findViewById(R.id.travel_item_user_name_textview);
		mDateCreatedTextView = (TextView) findViewById(R.id.travel_item_date_created_textview);
		mCitiesTextView = (TextView) findViewById(R.id.travel_item_cities_textview);
		mPassengersTextView = (TextView) findViewById(R.id.travel_item_passengers_textview);
		mDateTimeTextView = (TextView) findViewById(R.id.travel_item_datetime_textview);
		mAddressTextView = (TextView) findViewById(R.id.travel_item_address_textview);
		mEditButton = (ImageButton) findViewById(R.id.travel_item_button_edit);
		mEditButton.setOnClickListener(this);
	}

	public void setListener(IMyTravelsListItemListener listner) {
		mListener = listner;
	}

	public void setPosition(int position) {
		mItemPosition = position;
	}

	/**
	 * Medium weight for the name and route, regular for the remaining text.
	 */
	public void setTextViewsFonts(Typeface robotoMedium, Typeface robotoRegular) {
		mUserNameTextView.setTypeface(robotoMedium);
		mCitiesTextView.setTypeface(robotoMedium);
		mDateCreatedTextView.setTypeface(robotoRegular);
		mPassengersTextView.setTypeface(robotoRegular);
		mDateTimeTextView.setTypeface(robotoRegular);
		mAddressTextView.setTypeface(robotoRegular);
	}

	@SuppressLint("DefaultLocale")
	public void bindView(FellowTravelDescriptor descriptor, UserInfo userInfo, String urlImg, boolean isProposal) {
		// Glide shows the placeholder avatar until the image at urlImg is loaded into the view.
		Glide.with(mUserImageView.getContext()).load(urlImg)
				.placeholder(R.drawable.menu_placeholder_avatar)
				.into(mUserImageView);

		mUserNameTextView.setText(userInfo.getFullUserName());

		// Dates use a Russian locale whatever the device locale is.
		String strDate = descriptor.createdAt.format("DD MMM YYYY", new Locale("ru"));
		String dateCreatedText = getResources().getString(R.string.request_created, strDate);
		mDateCreatedTextView.setText(dateCreatedText);

		String destinationText = String.format("%s - %s", descriptor.startPoint, descriptor.destination);
		mCitiesTextView.setText(destinationText);

		// Each plural lookup uses count twice, once to pick the plural form and once as the format
		// argument; count 3 selects the form for 3 and inserts 3.
		int count = descriptor.freePlaceCount;
		String passengersText;
		if (isProposal) {
			String placesText = getResources().getQuantityString(R.plurals.free_place_count,
					count, count);
			// A null carInfo is formatted as an empty string.
			passengersText = String.format("%s, %s", placesText, descriptor.carInfo != null ? descriptor.carInfo : "");
		}
		else {
			// Requests show the companion count instead of free places and car.
			passengersText = getResources().getQuantityString(R.plurals.companion_count,
					count, count);
		}
		mPassengersTextView.setText(passengersText);

		String strTime = descriptor.eventDateTime.format("DD MMM YYYY, hh:mm", new Locale("ru"));
		mDateTimeTextView.setText(strTime);

		mAddressTextView.setText(descriptor.address);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Views are matched by id, and clicks from any other view are ignored.
		if (id == mUserImageView.getId()) {
			mListener.onUserProfileClick(MyTravelsListItem.this, mItemPosition);
		} else if (id == mEditButton.getId()) {
			mListener.onEditButtonClick(MyTravelsListItem.this, mItemPosition);
		}
	}

}

/*
 * A list row view that inflates its own layout and shows one travel: the author's avatar and name,
 * creation date, route, seats or companions, event time and address. The adapter sets a listener
 * and the row's position. A tap on the avatar or the call button is reported back with that stored
 * position, so the position must be set again whenever the row is rebound.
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

public class TravelsListItem extends FrameLayout implements View.OnClickListener {
    private ImageView mUserImageView;
    private TextView mUserNameTextView;
    private TextView mDateCreatedTextView;
    private TextView mCitiesTextView;
    private TextView mPassengersTextView;
    private TextView mDateTimeTextView;
    private TextView mAddressTextView;
    private ImageButton mCallButton;

    /**
     * Patterns passed with a Russian locale to the format method of the descriptor's date fields.
     */
    private static final String sDateFormat = "DD MMM YYYY";
    private static final String sTimeFormat = "DD MMM YYYY, hh:mm";
    /**
     * Route text, start point then destination, such as "A - B".
     */
    private static final String sDestinationFormat = "%s - %s";
    /**
     * Proposal seats text followed by car info, joined by a comma.
     */
    private static final String sFreePlacesFormat = "%s, %s";

    private ITravelsListItemListener mListener;
    /**
     * Position last given by setPosition; click callbacks report this value.
     */
    private int mItemPosition;


    public TravelsListItem(Context context) {
        this(context, null, 0);
    }
    public TravelsListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public TravelsListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as root attaches the layout as a child, so the findViewById calls
        // below search it.
        LayoutInflater.from(context).inflate(R.layout.fellow_travels_item, this);
        mUserImageView = (ImageView) findViewById(R.id.travel_item_user_avatar_imageview);
        // Only the avatar and the call button get click handling.
        mUserImageView.setOnClickListener(this);
        mUserNameTextView = (TextView) findViewById(R.id.travel_item_user_name_textview);
        mDateCreatedTextView = (TextView) findViewById(R.id.travel_item_date_created_textview);
        mCitiesTextView = (TextView) findViewById(R.id.travel_item_cities_textview);
        mPassengersTextView = (TextView) findViewById(R.id.travel_item_passengers_textview);
        mDateTimeTextView = (TextView) findViewById(R.id.travel_item_datetime_textview);
        mAddressTextView = (TextView) findViewById(R.id.travel_item_address_textview);
        mCallButton = (ImageButton) findViewById(R.id.travel_item_button_call);
        mCallButton.setOnClickListener(this);
    }

    public void setListener(ITravelsListItemListener listner) {
        mListener = listner;
    }

    public void setPosition(int position) {
        mItemPosition = position;
    }
    /**
     * Name and route get the medium face; dates, passenger count and address get the regular one.
     */
    public void setTextViewsFonts(Typeface mediumFont, Typeface regularFont) {
        mUserNameTextView.setTypeface(mediumFont);
        mCitiesTextView.setTypeface(mediumFont);

        mDateCreatedTextView.setTypeface(regularFont);
        mPassengersTextView.setTypeface(regularFont);
        mDateTimeTextView.setTypeface(regularFont);
        mAddressTextView.setTypeface(regularFont);
    }
    @SuppressLint("DefaultLocale")
    public void bindView(FellowTravelDescriptor descriptor, UserInfo userInfo, String imageUrl, boolean isProposal) {
        // Glide shows the placeholder avatar until the image at imageUrl arrives.
        Glide.with(mUserImageView.getContext())
                .load(imageUrl)
                .placeholder(R.drawable.menu_placeholder_avatar)
                .into(mUserImageView);
        mUserNameTextView.setText(userInfo.getFullUserName());
        String strDate = descriptor.createdAt.format(sDateFormat, new Locale("ru"));
        String dateCreatedText = getResources().getString(R.string.request_created, strDate);
        mDateCreatedTextView.setText(dateCreatedText);
        String destinationText = String.format(sDestinationFormat, descriptor.startPoint, descriptor.destination);
        mCitiesTextView.setText(destinationText);

        int count = descriptor.freePlaceCount;
        String passengersText;
        if (isProposal) {
            // count picks the plural form and is also its format argument. A null carInfo becomes
            // an empty string, so the text then ends with ", ".
            String placesText = getResources().getQuantityString(R.plurals.free_place_count, count, count);
            passengersText = String.format(sFreePlacesFormat, placesText, descriptor.carInfo != null ? descriptor.carInfo: "");
        } else {
            // Requests show a companion count with no car info.
            passengersText = getResources().getQuantityString(R.plurals.companion_count, count, count);
        }
        mPassengersTextView.setText(passengersText);
        
        String strTime = descriptor.eventDateTime.format(sTimeFormat, new Locale("ru"));
        mDateTimeTextView.setText(strTime);
        mAddressTextView.setText(descriptor.address);
    }

    @Override
    public void onClick(View view) {
        // Dispatch by view ID. mListener must be set before any tap, since it is called without a
        // check.
        int viewId = view.getId();
        if (viewId == R.id.travel_item_button_call) {
            mListener.onCallButtonClick(this, mItemPosition);
        } else if (viewId == R.id.travel_item_user_avatar_imageview) {
            mListener.onUserProfileClick(this, mItemPosition);
        }
    }

    public interface ITravelsListItemListener {
        void onCallButtonClick(TravelsListItem item, int position);
        void onUserProfileClick(TravelsListItem item, int position);
    }
}

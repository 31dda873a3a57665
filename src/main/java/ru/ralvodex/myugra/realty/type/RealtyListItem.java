/*
 * A list row for one realty entry. It inflates its layout into itself, keeps the image and three
 * text views, and sets the Roboto font on the title and price. The adapter calls the setters on
 * each bind to fill in the title, price, creation date and image URL. Subclasses may override
 * getLayoutResource, but the layout must contain the four view ids looked up in the constructor.
 */
package ru.ralvodex.myugra.realty.type;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.ralvodex.myugra.R;

public class RealtyListItem extends FrameLayout {
    private final ImageView mImage;
    private final TextView mTitleText;
    private final TextView mPriceText;
    private final TextView mTimeText;
    private final Typeface mRobotoTypeface;

    public RealtyListItem(Context context) {
        this(context, null);
    }

    public RealtyListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RealtyListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is inflated with this view as parent, so its children are added directly
        // under this FrameLayout.
        LayoutInflater.from(context).inflate(getLayoutResource(), this);
        mImage = (ImageView) findViewById(R.id.estate_type_item_image);
        mTitleText = (TextView) findViewById(R.id.estate_type_item_title);
        mPriceText = (TextView) findViewById(R.id.estate_type_item_price);
        mTimeText = (TextView) findViewById(R.id.estate_type_item_time_text);
        // Each new row loads the font from assets again; reused rows keep theirs.
        mRobotoTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        mTitleText.setTypeface(mRobotoTypeface);
        // The price gets the same typeface in bold.
        mPriceText.setTypeface(mRobotoTypeface, Typeface.BOLD);
    }

    protected int getLayoutResource() {
        return R.layout.estate_type_list_item;
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    public void setPriceText(Integer price) {
        // A null price clears the text, so a reused row never shows an old price; otherwise the
        // number is formatted with the price_rouble_format string.
        String priceText = price == null ? null : getResources().getString(R.string.price_rouble_format, price);
        mPriceText.setText(priceText);
    }

    public void setImage(String url) {
        // Glide loads the image asynchronously into this view and shows all_bg_small if the load
        // fails. A new request for the same view replaces the previous one, so reused rows do not
        // show a stale image.
        Glide.with(getContext())
                .load(url)
                .error(R.drawable.all_bg_small)
                .into(mImage);
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        mImage.setImageBitmap(imageBitmap);
    }

    public void setDateCreatedAt(Date createdAt) {
        // The month is abbreviated in the device's default locale; a new formatter is built on
        // each call.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        // A null date yields empty text instead of leaving the previous row's date in place.
        String timeText = createdAt != null ? formatter.format(createdAt) : "";
        mTimeText.setText(timeText);
    }
}

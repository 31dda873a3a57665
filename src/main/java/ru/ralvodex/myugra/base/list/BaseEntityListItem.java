/*
 * A list row view that inflates its layout into itself and exposes setters for its title, detail
 * text and image. The layout comes from getLayoutResource, which subclasses can override; it is
 * called from the constructor, so an override runs before subclass fields are initialized, and its
 * layout must contain the three view ids looked up here.
 */
package ru.ralvodex.myugra.base.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.ralvodex.myugra.R;

public class BaseEntityListItem extends FrameLayout {
    protected final ImageView mImage;
    protected final TextView mTitleText;
    protected final TextView mDetailedText;
    protected final Typeface mRobotoTypeface;

    public BaseEntityListItem(Context context) {
        this(context, null);
    }

    public BaseEntityListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseEntityListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(getLayoutResource(), this); // inflates the layout into this view
        mImage = (ImageView) findViewById(R.id.base_entity_item_image);
        mTitleText = (TextView) findViewById(R.id.base_entity_item_title);
        mDetailedText = (TextView) findViewById(R.id.base_entity_item_detailed_text);

        // The font file is read from assets anew for every row created, and a missing file makes
        // createFromAsset throw.
        mRobotoTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        mTitleText.setTypeface(mRobotoTypeface);
        mDetailedText.setTypeface(mRobotoTypeface);
    }

    protected int getLayoutResource()
    {
        return R.layout.base_entity_list_item;
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    public void setDetailedText(String info) {
        mDetailedText.setText(info);
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        mImage.setImageBitmap(imageBitmap);
    }

    public void setImageURI(Uri imageUri) {
        mImage.setImageURI(imageUri);
    }

    public void setImage(String url) {
        // Falls back to the small background drawable on error, whereas the adapter's bindView
        // uses the big one.
        Glide.with(getContext()).load(url).error(R.drawable.all_bg_small).into(mImage);
    }
}

/*
 * Row view for one publication with large text. The base class supplies the layout through
 * getLayoutResource and the mRobotoTypeface field. The constructor finds the type icon, content
 * text and firm-name text, and the three setters let the adapter fill them.
 */
package ru.ralvodex.myugra.picture.publications;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.list.BaseEntityListItem;

/**
 * Element of Publications list with large text
 */
public class PublicationListLargeItem extends BaseEntityListItem {

    protected final ImageView mTypeImage;
    protected final TextView mContentText;
    protected final TextView mCardFirmName;

    public PublicationListLargeItem(Context context) {
        this(context, null);
    }

    public PublicationListLargeItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PublicationListLargeItem(Context context, AttributeSet attrs, int defStyle) {
        // The lookups right after super only work if the base constructor has already inflated the
        // layout from getLayoutResource.
        super(context, attrs, defStyle);
        mTypeImage = (ImageView) findViewById(R.id.large_publication_type_image);
        mContentText = (TextView) findViewById(R.id.large_publication_content);
        mCardFirmName = (TextView) findViewById(R.id.large_publication_card_name);

        // The inherited typeface goes on both text views but not on the icon.
        mContentText.setTypeface(mRobotoTypeface);
        mCardFirmName.setTypeface(mRobotoTypeface);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.picture_day_publication_item;
    }

    public void setPublicationTypeImage(int imageRes) {
        mTypeImage.setImageResource(imageRes);
    }

    public void setRelatedCardName(String cardName) {
        mCardFirmName.setText(cardName);
    }

    public void setContentText(String text) {
        mContentText.setText(text);
    }
}

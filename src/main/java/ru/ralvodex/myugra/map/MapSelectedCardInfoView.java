/*
 * Panel that shows a card's title, address text and small image; setViewInfo stores the card so
 * getCard can return it when MapCityView handles a click on the panel.
 */
package ru.ralvodex.myugra.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.image.DefaultImageNetworkClient;

public class MapSelectedCardInfoView extends FrameLayout {

    private TextView mTitleView;
    private TextView mAddressView;
    private ImageView mImageView;

    public MapSelectedCardInfoView(Context context) {
        this(context, null);
    }

    public MapSelectedCardInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapSelectedCardInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.map_city_selected_card_view, this);
        mTitleView = (TextView) findViewById(R.id.map_selected_card_title);
        mAddressView = (TextView) findViewById(R.id.map_selected_card_address);
        mImageView = (ImageView) findViewById(R.id.map_selected_card_image);
    }

    private Card mCard;

    public void setViewInfo(Card card) {
        mCard = card;
        mTitleView.setText(mCard.title);
        // card.address is read without a check; cards reach here through overlay items, which are
        // only created for cards with an address. A null fias shows as an empty line.
        final String s = mCard.address.fias == null ? "" : mCard.address.fias;
        mAddressView.setText(s);
        final String url = DefaultImageNetworkClient.getImgUrl(card.smallImage, false);
        // Glide loads the image asynchronously and shows all_bg_big if the load fails.
        Glide.with(mImageView.getContext()).load(url).error(R.drawable.all_bg_big).into(mImageView);
    }

    public Card getCard() {
        return mCard;
    }
}

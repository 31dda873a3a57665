/*
 * Shows a review summary: a row of five rating images with the numeric rating, and a line with
 * either the review count or a prompt to write a review. The constructor inflates the layout and
 * collects the five images in the order of sRatingImageIds. setViewInfo then fills the images, the
 * rating text and the reviews line from a rating and a count.
 */
package ru.ralvodex.myugra.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.Debug;

public class ReviewsInfoView extends FrameLayout {


    /**
     * Ids in display order; an image's place in this array plus one is the position given to
     * getRatingImageSourceForIndex.
     */
    private static int[] sRatingImageIds = {
            R.id.reviews_info_rating_1,
            R.id.reviews_info_rating_2,
            R.id.reviews_info_rating_3,
            R.id.reviews_info_rating_4,
            R.id.reviews_info_rating_5
    };

    private final ArrayList<ImageView> mRatingImages;

    private final TextView mRatingText;
    private final TextView mReviewsCountText;
    private final LinearLayout mRatingInfoView;

    public ReviewsInfoView(Context context) {
        this(context, null);
    }

    public ReviewsInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewsInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(getContext()).inflate(R.layout.reviews_info_view, this);

        mRatingImages = new ArrayList<ImageView>();
        for(int i = 0; i < sRatingImageIds.length; i++) {
            ImageView ratingImage = (ImageView) findViewById(sRatingImageIds[i]);
            mRatingImages.add(ratingImage);
        }

        mRatingInfoView = (LinearLayout) findViewById(R.id.reviews_info_rating_view);

        mRatingText = (TextView) findViewById(R.id.reviews_info_rating_text);
        mReviewsCountText = (TextView) findViewById(R.id.reviews_info_count_text);
    }

    public void setViewInfo(float rating, int reviewsCount) {
        Debug.logMessage(this, "setViewInfo : rating = " + rating + "; reviewsCount = " + reviewsCount);
        mReviewsCountText.setText(getReviewsInfoText(reviewsCount));
        // A rating of zero or below hides the whole rating row, leaving only the reviews line.
        if(rating > 0) {
            mRatingInfoView.setVisibility(VISIBLE);
            int count = mRatingImages.size();
            for(int i = 0; i < count; i++) {
                ImageView ratingImage = mRatingImages.get(i);
                int imageRes = getRatingImageSourceForIndex(rating, i + 1);
                ratingImage.setImageResource(imageRes);
            }
            // Locale.US keeps a dot as the decimal separator whatever the device locale; a rating
            // of 4 is shown as "4.0".
            mRatingText.setText(String.format(Locale.US, "%.1f", rating));
        } else {
            mRatingInfoView.setVisibility(GONE);
        }
    }

    private int getRatingImageSourceForIndex(float rating, int imageIdx) {
        // Fills images up to the whole part of the rating, since the cast drops the fraction: 3.7
        // fills images 1 to 3 and leaves 4 and 5 empty.
        return (imageIdx > (int) rating) ? R.drawable.rating_empty : R.drawable.rating_filled;
    }

    private String getReviewsInfoText(int reviewsCount) {
        String writeReview = getResources().getString(R.string.write_review);
        String allReviewsCountFormat = getResources().getString(R.string.all_reviews_format);
        // A count above zero goes through the all_reviews_format string; zero or less shows the
        // write_review text instead.
        return (reviewsCount > 0) ? String.format(allReviewsCountFormat, reviewsCount) : writeReview;
    }

}

/*
 * Renders a ReviewUserList as rows with the author's avatar and name, the date, the text, an
 * optional photo and a star rating. The fragment hands each merged list to setReviewUserList,
 * which refreshes the ListView. Row views are recycled, and a ViewHolder stored in each view's tag
 * gives access to the child views. Taps on an avatar or photo reach the listener only when the row
 * has a user or an image.
 */
package ru.ralvodex.myugra.review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.Review;
import ru.ralvodex.myugra.entities.ReviewUserList;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.DefaultImageNetworkClient;

/**
 * A basic {@link android.widget.BaseAdapter} implementation for the Review screen.
 */
public final class ReviewUserListAdapter extends BaseAdapter {

    /**
     * Implemented by the fragment, which relays both callbacks to its activity.
     */
    public interface IReviewUserListAdapterListener {
        void onUserProfileClick(ReviewUserListAdapter sender, UserInfo userInfo);
        void onImageClickListener(ReviewUserListAdapter sender, ImageDescriptor imageDescriptor);
    }

    /**
     * Day, full month name in the Russian locale, and four-digit year; one static instance serves
     * every row.
     */
    private static final DateFormat sDateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru"));

    private final IReviewUserListAdapterListener mListener;

    private ReviewUserList mReviewUserList;

    public ReviewUserListAdapter(Context context, IReviewUserListAdapterListener listener) {
        // Starts with an empty list, so getCount and getItem have something to query before the
        // first load finishes.
        this(context, listener, new ReviewUserList());
    }

    public ReviewUserListAdapter(Context context,
                                 IReviewUserListAdapterListener listener,
                                 ReviewUserList reviewUserList) {
        mListener = listener;
        mReviewUserList = reviewUserList;
    }

    public void setReviewUserList(ReviewUserList reviewUserList) {
        mReviewUserList = reviewUserList;
        // Notifying makes the ListView call getCount and getView again, so the rows match the new
        // list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mReviewUserList.getReviewCount();
    }

    @Override
    public Review getItem(int position) {
        return mReviewUserList.getReviewAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        // Inflates only when the ListView has no recycled row to offer; a recycled row already
        // carries its ViewHolder tag.
        if (itemView == null) {
            itemView = newView(position, parent);
        }

        bindView(position, itemView);

        return itemView;
    }

    private View newView(int position, ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_list_item, parent, false);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.userImageView = (ImageView) itemView.findViewById(R.id.user_image_view);
        viewHolder.userNameTextView = (TextView) itemView.findViewById(R.id.user_name_text_view);
        viewHolder.dateTextView = (TextView) itemView.findViewById(R.id.date_text_view);
        viewHolder.contentTextView = (TextView) itemView.findViewById(R.id.review_content_text_view);
        viewHolder.reviewImageView = (ImageView) itemView.findViewById(R.id.review_image_view);
        viewHolder.reviewRatingBar = (RatingBar) itemView.findViewById(R.id.review_rating_bar);

        // bindView reads this tag back, so every row bound here must come from newView.
        itemView.setTag(viewHolder);

        return itemView;
    }

    private void bindView(int position, View itemView) {
        final Review review = getItem(position);
        // UserInfo may be null; bindUserImageView then shows the anonymous name and the
        // placeholder avatar.
        final UserInfo userInfo = mReviewUserList.getUserInfo(review.createdBy);
        final ViewHolder viewHolder = (ViewHolder) itemView.getTag();

        bindUserImageView(itemView, viewHolder, userInfo);

        String strDate = sDateFormat.format(review.createdAt);
        viewHolder.dateTextView.setText(strDate);
        viewHolder.contentTextView.setText(review.content);

        bindReviewImageView(itemView, viewHolder, review.imageDescriptor);

        viewHolder.reviewRatingBar.setRating(review.rating);
    }

    private void bindUserImageView(View itemView, final ViewHolder viewHolder, final UserInfo userInfo) {
        String userName;
        // Without UserInfo the name falls back to the anonymous string and the URL stays null;
        // Glide then shows the avatar placeholder, which is also the error drawable.
        if (userInfo != null) {
            userName = userInfo.getFullUserName();
        } else {
            userName = itemView.getContext().getString(R.string.anonymous);
        }
        final String imageUrl = userInfo != null
                ? DefaultImageNetworkClient.getImgUrl(userInfo.image, false)
                : null;

        // Loading into a recycled ImageView replaces whatever request that view had from its
        // previous row.
        Glide.with(viewHolder.userImageView.getContext())
                .load(imageUrl)
                .placeholder(R.drawable.menu_placeholder_avatar)
                .error(R.drawable.menu_placeholder_avatar)
                .centerCrop()
                .into(viewHolder.userImageView);

        viewHolder.userNameTextView.setText(userName);
        // The listener is replaced on every bind, so a recycled row never reports the user of its
        // previous position.
        viewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserProfileClick(userInfo);
            }
        });
    }

    private void bindReviewImageView(View itemView, ViewHolder viewHolder, final ImageDescriptor imageDescriptor) {
        // Rows without an image hide the photo view; with one, the view is shown and loaded,
        // falling back to all_bg_small on error.
        if (imageDescriptor != null) {
            String url = DefaultImageNetworkClient.getImgUrl(imageDescriptor, false);
            Glide.with(viewHolder.reviewImageView.getContext())
                .load(url)
                .error(R.drawable.all_bg_small)
                .into(viewHolder.reviewImageView);
            viewHolder.reviewImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reviewImageView.setVisibility(View.GONE);
        }

        // Set even when the view is hidden; onImageClick drops null descriptors.
        viewHolder.reviewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClick(imageDescriptor);
            }
        });
    }

    private void onUserProfileClick(UserInfo userInfo) {
        // Taps on rows without a user are ignored.
        if (userInfo != null) {
            mListener.onUserProfileClick(this, userInfo);
        }
    }

    private void onImageClick(ImageDescriptor imageDescriptor) {
        if (imageDescriptor != null) {
            mListener.onImageClickListener(this, imageDescriptor);
        }
    }

    /**
     * Holds one row's child views so binding avoids findViewById on every getView call.
     */
    private static class ViewHolder {
        public ImageView userImageView;
        public TextView userNameTextView;
        public TextView dateTextView;
        public TextView contentTextView;
        public RatingBar reviewRatingBar;
        public ImageView reviewImageView;
    }
}

/*
 * Feeds a grid of form photos: server images described by ImageDescriptor come first, then locally
 * added image Uris, then, when editing is allowed, one cell for adding a photo, with the total
 * capped at mMaxSize cells. Position alone decides the cell type, so getItem, getItemViewType and
 * getView share the same boundaries. Remove buttons carry their item as a tag, and onClick only
 * reports it to the ImageSource; the lists change when removeImageDescriptor or removeImageUri is
 * called. makePhotoUri builds a time-stamped file Uri in the public pictures directory and keeps
 * it for getUriForSaving.
 */
package ru.ralvodex.myugra.base.form;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class PhotoGridAdapter extends BaseAdapter implements View.OnClickListener {


    public static final int ITEM_TYPE_ADD = 2;
    private static final int ITEM_TYPE_PHOTO_IMAGE_DESCRIPTOR = 0;
    private static final int ITEM_TYPE_PHOTO_IMAGE_URI = 1;
    private static final String PHOTO_FILE_NAME_FORMAT = "JugraFormImage-%s.jpeg";

    /**
     * Largest type value plus one: with types 0, 1 and 2 this gives 3, and every value
     * getItemViewType returns must be below it.
     */
    private static final int ITEM_TYPE_COUNT =
            Math.max(ITEM_TYPE_PHOTO_IMAGE_DESCRIPTOR,
                    Math.max(ITEM_TYPE_PHOTO_IMAGE_URI, ITEM_TYPE_ADD)) + 1;

    private final ImageSource mImageSource;
    private final List<ImageDescriptor> mImageDescriptors;
    private final List<Uri> mImageUris;
    /**
     * Cap on the number of cells, counting the add cell.
     */
    private final int mMaxSize;

    private boolean mAllowsEdit;
    /**
     * Uri from the latest makePhotoUri call; null until one is made.
     */
    private Uri mUriForSaving;


    public PhotoGridAdapter(ImageSource imageSource, int maxSize) {
        mImageSource = imageSource;
        mMaxSize = maxSize;

        mImageDescriptors = new ArrayList<>();
        mImageUris = new ArrayList<>();
        mAllowsEdit = true;
    }

    /**
     * Возможность добавлять и удалять фотографии
     */
    public void setAllowsEdit(boolean allowsEdit) {
        this.mAllowsEdit = allowsEdit;
        notifyDataSetChanged();
    }

    public void setImageDescriptors(List<ImageDescriptor> imageDescriptors) {
        // Copies into the adapter's own list; a null argument just clears it.
        mImageDescriptors.clear();
        if (imageDescriptors != null)
            mImageDescriptors.addAll(imageDescriptors);
        notifyDataSetChanged();
    }

    public void removeImageDescriptor(ImageDescriptor imageDescriptor) {
        // Removal uses equals and drops only the first matching entry.
        mImageDescriptors.remove(imageDescriptor);
        notifyDataSetChanged();
    }

    public void addImageUri(Uri uri) {
        mImageUris.add(uri);
        notifyDataSetChanged();
    }

    public void removeImageUri(Uri uri) {
        mImageUris.remove(uri);
        notifyDataSetChanged();
    }

    /**
     * Есть ли добавленные фотографии
     */
    public boolean hasImages() {
        return !mImageDescriptors.isEmpty() || !mImageUris.isEmpty();
    }


    public Uri getUriForSaving() {
        // Returns the Uri kept by the latest makePhotoUri call, or null if none was made.
        return mUriForSaving;
    }

    /**
     * Генерация уникального пути для изображения
     */
    public Uri makePhotoUri() {
        File pictureDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // The millisecond clock makes each name distinct unless two calls land in the same
        // millisecond; a value of 12345 gives JugraFormImage-12345.jpeg.
        String postfix = "" + System.currentTimeMillis();
        // Locale.US keeps the formatted digits in plain ASCII whatever the device locale.
        String photoFileName = String.format(Locale.US, PHOTO_FILE_NAME_FORMAT, postfix);
        File photoFilePath = new File(pictureDir, photoFileName);
        mUriForSaving = Uri.fromFile(photoFilePath);
        return mUriForSaving;
    }


    public List<Uri> getImageUris() {
        // Returns a copy, so callers cannot change the adapter's list.
        return new ArrayList<>(mImageUris);
    }

    @Override
    public int getCount() {
        // количество добавленых фоток + ячейка добавления новой фотки

        int count = mImageDescriptors.size() + mImageUris.size();
        if (mAllowsEdit) count += 1;
        // Example: 2 descriptors, 3 Uris and the add cell make 6; with mMaxSize 5 only positions 0
        // to 4 show, all photos, so the add cell disappears once the grid is full.
        return Math.min(count, mMaxSize);
    }

    @Override
    public Object getItem(int position) {

        Object item = null;
        // Positions past both lists, i.e. the add cell, yield null.
        if (position < mImageDescriptors.size()) {
            item = mImageDescriptors.get(position);
        } else if (position < mImageDescriptors.size() + mImageUris.size()) {
            item = mImageUris.get(position - mImageDescriptors.size());
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items are removed.
        return position;
    }


    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {

        int type;
        if (position < mImageDescriptors.size()) {
            type = ITEM_TYPE_PHOTO_IMAGE_DESCRIPTOR;
        } else if (position < mImageDescriptors.size() + mImageUris.size()) {
            type = ITEM_TYPE_PHOTO_IMAGE_URI;
        } else {
            type = ITEM_TYPE_ADD;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        View view = null;
        // Both photo types share one layout and differ only in what Glide loads.
        switch (type) {
            case ITEM_TYPE_PHOTO_IMAGE_DESCRIPTOR:
            case ITEM_TYPE_PHOTO_IMAGE_URI:
                view = getPhotoView(position, type, convertView, parent);
                break;
            case ITEM_TYPE_ADD:
                view = getAddPhotoView(convertView, parent);
                break;
        }

        return view;
    }

    private View getPhotoView(int position, int type, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = newPhotoView(parent);
        }

        bindPhotoView(position, type, view);

        return view;
    }

    private View newPhotoView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_item_view, parent, false);

        PhotoViewHolder holder = new PhotoViewHolder();
        holder.photoImageView = (ImageView) view.findViewById(R.id.photo_image_view);
        holder.removeImageButton = (ImageButton) view.findViewById(R.id.remove_image_button);
        // The adapter is the single listener for every remove button; the item to remove travels
        // in the button's tag.
        holder.removeImageButton.setOnClickListener(this);

        view.setTag(holder);

        return view;
    }

    private void bindPhotoView(int position, int type, View view) {
        PhotoViewHolder holder = (PhotoViewHolder) view.getTag();

        Object tag = getItem(position);

        if (type == ITEM_TYPE_PHOTO_IMAGE_DESCRIPTOR) {
            ImageDescriptor imageDescriptor = (ImageDescriptor) tag;
            // The thumbnail path is appended to a fixed base and passed through
            // URLBuilder.withServer before Glide loads it.
            String url = URLBuilder.withServer("http://203.0.113.1/" + imageDescriptor.thumbnailUrl);
            Glide.with(view.getContext())
                    .load(url)
                    .crossFade()
                    .into(holder.photoImageView);
        } else if (type == ITEM_TYPE_PHOTO_IMAGE_URI) {
            Glide.with(view.getContext())
                    .load((Uri) tag)
                    .crossFade()
                    .into(holder.photoImageView);
        }

        // Set on every bind because a recycled view's button still holds the tag of the item it
        // showed before.
        holder.removeImageButton.setTag(tag);
        // Remove buttons are hidden while editing is disabled.
        holder.removeImageButton.setVisibility(mAllowsEdit ? View.VISIBLE : View.GONE);
    }

    private View getAddPhotoView(View convertView, ViewGroup parent) {

        View view = convertView;
        // The add cell binds no data, so a recycled view is returned unchanged.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_photo_item_view, parent, false);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.remove_image_button:
                Object tag = view.getTag();
                // The tag's runtime type picks which onRemoveImage overload is called.
                if (tag instanceof ImageDescriptor) {
                    ImageDescriptor imageDescriptor = (ImageDescriptor) tag;
                    mImageSource.onRemoveImage(this, imageDescriptor);
                } else if (tag instanceof Uri) {
                    Uri uri = (Uri) tag;
                    mImageSource.onRemoveImage(this, uri);
                }
                break;
        }
    }


    /**
     * Callback through which the grid reports removal requests and asks for bitmaps.
     */
    public interface ImageSource {

        void onRemoveImage(PhotoGridAdapter sender, ImageDescriptor imageDescriptor);

        void onRemoveImage(PhotoGridAdapter sender, Uri photoUri);

        Bitmap getBitmapForImageDescriptor(PhotoGridAdapter sender,
                                                  ImageDescriptor imageDescriptor);
    }

    /**
     * Stored as the view's tag so binding reuses the looked-up children instead of searching
     * again.
     */
    private static class PhotoViewHolder {
        public ImageView photoImageView;
        public ImageButton removeImageButton;
    }

}

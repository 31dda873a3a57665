/*
 * Hosts a single gallery fragment built from intent extras: image descriptors, a title and two
 * info texts. The fragment is created and added only when none with the gallery tag already
 * exists. After a configuration change, the instance restored by the fragment manager is reused
 * instead of a second one being stacked on top.
 */
package ru.ralvodex.myugra.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.ImageDescriptor;

public class GalleryActivity extends SingleFragmentActivity {

    /**
     * Keys that callers put into the launching intent. The descriptors extra must be a parcelable
     * ArrayList.
     */
    public static final String EXTRA_IMAGE_DESCRIPTORS = "ru.ralvodex.myugra.intent.extra.IMAGE_DESCRIPTORS";
    public static final String EXTRA_TITLE = "ru.ralvodex.myugra.intent.extra.TITLE";
    public static final String EXTRA_LEFT_INFO_TEXT = "ru.ralvodex.myugra.intent.extra.LEFT_INFO_TEXT";
    public static final String EXTRA_RIGHT_INFO_TEXT = "ru.ralvodex.myugra.intent.extra.RIGHT_INFO_TEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GalleryFragment fragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(GalleryFragment.TAG);

        if (fragment == null) {
            ArrayList<ImageDescriptor> imageDescriptors = getIntent().getParcelableArrayListExtra(EXTRA_IMAGE_DESCRIPTORS);
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            String leftInfoText = getIntent().getStringExtra(EXTRA_LEFT_INFO_TEXT);
            String rightInfoText = getIntent().getStringExtra(EXTRA_RIGHT_INFO_TEXT);

            // The title is not passed to the fragment; it is applied to the activity below.
            fragment = GalleryFragment.newInstance(imageDescriptors, leftInfoText, rightInfoText);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(mFragmentContainer.getId(), fragment, GalleryFragment.TAG);

            transaction.commit();
            // The title is set only on this first-creation path, not when an existing fragment is
            // found.
            setTitle(title);
        }
    }
}

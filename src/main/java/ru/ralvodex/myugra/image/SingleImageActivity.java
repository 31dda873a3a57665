/*
 * Hosts a single image fragment built from the image descriptor passed in the launching intent
 * under EXTRA_IMAGE.
 */
package ru.ralvodex.myugra.image;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.ImageDescriptor;

public final class SingleImageActivity extends SingleFragmentActivity {

    public static final String EXTRA_IMAGE = "ru.ralvodex.myugra.intent.extra.IMAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SingleImageFragment fragment = (SingleImageFragment) getSupportFragmentManager().findFragmentByTag(SingleImageFragment.TAG);
        // A fragment found by tag was restored after recreation, such as a rotation, so a new one
        // is added only when none exists, which keeps a second copy out of the container.
        if (fragment == null) {
            ImageDescriptor imageDescriptor = getIntent().getParcelableExtra(EXTRA_IMAGE);
            fragment = SingleImageFragment.newInstance(imageDescriptor);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(mFragmentContainer.getId(), fragment, SingleImageFragment.TAG);
            fragmentTransaction.commit();
        }
    }
}

/*
 * Adds one screen fragment to the container set up by SingleFragmentActivity, creating it only
 * when the fragment manager holds no fragment under the subclass's tag. After an activity is
 * recreated, the fragment manager restores the earlier fragment, so the lookup finds it and no
 * second copy is added.
 */
package ru.ralvodex.myugra.base.cardscreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.BaseEntity;

/**
 * Template for simple info activity.
 * Subclasses provide the screen fragment and its tag; the fragment is added
 * to the container unless it already exists.
 */
public abstract class BaseInfoActivity<T extends BaseEntity> extends SingleFragmentActivity {

    /**
     * Intent extra keys for the card id, parent id and card type; this class itself never reads
     * them.
     */
    public static final String EXTRA_BASE_CARD_ID = "ru.ralvodex.myugra.intent.extra.BASE_CARD_ID";

    public static final String EXTRA_BASE_PARENT_ID = "ru.ralvodex.myugra.intent.extra.BASE_PARENT_ID";

    public static final String EXTRA_BASE_CARD_TYPE = "ru.ralvodex.myugra.intent.extra.CARD_TYPE";

    protected Fragment mScreenFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        String fragmentTag = getFragmentScreenTag();
        // May return a fragment restored from saved state, and the field then refers to that
        // instance.
        mScreenFragment = fragmentManager.findFragmentByTag(fragmentTag);

        if (mScreenFragment == null) {
            mScreenFragment = createFragmentScreenInstance();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Relies on the container found in super.onCreate. The tag set here is what the lookup
            // above matches on the next creation.
            ft.add(mFragmentContainer.getId(), mScreenFragment, fragmentTag);
            ft.commit();
        }
    }

    protected abstract BaseInfoFragment<T> createFragmentScreenInstance();

    /**
     * Must return the same tag each time the activity is created, or the lookup misses and a
     * duplicate fragment is added.
     */
    protected abstract String getFragmentScreenTag();
}

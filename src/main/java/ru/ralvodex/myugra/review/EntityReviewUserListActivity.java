/*
 * Hosts the review list fragment for one entity and answers its events by opening other screens.
 * The entity arrives in the launching intent under EXTRA_BASE_ENTITY and is handed both to the
 * fragment and, unchanged, to the add-review screen. When that screen finishes with RESULT_OK the
 * fragment is told to refresh.
 */
package ru.ralvodex.myugra.review;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.ReviewUserList;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.SingleImageActivity;
import ru.ralvodex.myugra.profile.ProfileActivity;

public final class EntityReviewUserListActivity extends SingleFragmentActivity implements
        EntityReviewUserListFragment.OnReviewEventListener {

    public static final String EXTRA_BASE_ENTITY = "ru.ralvodex.myugra.intent.extra.BASE_ENTITY";

    /**
     * Links the add-review launch to its result in onActivityResult.
     */
    private static final int ADD_REVIEW_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EntityReviewUserListFragment fragment = (EntityReviewUserListFragment) getSupportFragmentManager()
                .findFragmentByTag(EntityReviewUserListFragment.TAG);

        // Only on first creation: after recreation the FragmentManager restores the tagged
        // fragment, and adding another would put two lists in the container.
        if (fragment == null) {
            BaseEntity entity = getIntent().getParcelableExtra(EXTRA_BASE_ENTITY);
            fragment = EntityReviewUserListFragment.newInstance(entity);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(mFragmentContainer.getId(), fragment, EntityReviewUserListFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and a cancelled add-review screen leave the list as it is; the
        // lookup relies on the fragment added in onCreate under TAG.
        if (requestCode == ADD_REVIEW_REQUEST_CODE && resultCode == RESULT_OK) {
            EntityReviewUserListFragment fragment = (EntityReviewUserListFragment) getSupportFragmentManager()
                    .findFragmentByTag(EntityReviewUserListFragment.TAG);
            fragment.forceRefresh();
        }
    }

    @Override
    public void onWriteReviewButtonClick(EntityReviewUserListFragment sender,
                                         ReviewUserList reviewUserList) {
        boolean isReviewAlreadySent = false;
        // A list not yet loaded (null) counts as no review sent, so the add screen opens.
        if (reviewUserList != null) {
            isReviewAlreadySent = reviewUserList.reviewAlreadySent;
        }
        if (isReviewAlreadySent) {
            // When the loaded list marks a review as already sent, a toast is shown instead of
            // opening a second editor.
            mToastManager.showToast(R.string.toast_review_already_sent, Toast.LENGTH_LONG);
        } else {
            Intent intent = new Intent(this, AddReviewActivity.class);
            BaseEntity entity = getIntent().getParcelableExtra(EXTRA_BASE_ENTITY);
            // Forwarded under the same key this activity reads it from.
            intent.putExtra(EXTRA_BASE_ENTITY, entity);
            startActivityForResult(intent, ADD_REVIEW_REQUEST_CODE);
        }
    }

    @Override
    public void onUserProfileClick(EntityReviewUserListFragment sender, UserInfo userInfo) {
        Intent intent = new Intent(this, ProfileActivity.class);
        // The extra key is given here as a literal string rather than a shared constant.
        intent.putExtra("ru.ralvodex.myugra.intent.extra.USER_INFO", userInfo);
        startActivity(intent);
    }

    @Override
    public void onImageClickListener(EntityReviewUserListFragment sender, ImageDescriptor
            imageDescriptor) {
        Intent intent = new Intent(this, SingleImageActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.IMAGE", imageDescriptor);
        startActivity(intent);
    }
}

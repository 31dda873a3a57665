/*
 * Hosts one fragment in a content container and switches between it and a progress bar in response
 * to fragment events. onCreate inflates the layout from getLayoutResource, finds both views and
 * starts in the loading state. onFragmentReady then shows the content, onOperationStart shows
 * progress, and onOperationFinish either closes the activity or shows the content again.
 */
package ru.ralvodex.myugra.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ru.ralvodex.myugra.R;

public class SingleFragmentActivity extends BaseActivity {

    protected ViewGroup mFragmentContainer;

    protected ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A layout returned by an override must contain views with the ids content_container and
        // progress_bar, or the lookups below give null and later visibility calls fail.
        setContentView(getLayoutResource());

        mFragmentContainer = (ViewGroup) findViewById(R.id.content_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Content stays hidden until the hosted fragment reports onFragmentReady.
        showProgressOnViews();
    }

    protected int getLayoutResource() {
        return R.layout.simple_fragment_layout;
    }

    @Override
    public void onFragmentReady(BaseFragment sender) {
        hideProgressOnViews();
    }

    @Override
    public void onUnrecoverableError(BaseFragment sender) {
        finish(); // just close the activity
    }

    @Override
    public void onOperationStart(BaseFragment sender, boolean disableContent) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Without disableContent the progress bar is shown above content that stays visible.
        if (disableContent) {
            mFragmentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOperationFinish(BaseFragment sender, boolean success, boolean finish) {
        // Closes only when the operation succeeded and was marked final; for example (true, false)
        // or (false, true) just brings the content back.
        if (success && finish) {
            finish();
        } else {
            hideProgressOnViews();
        }
    }

    protected void showProgressOnViews() {
        mFragmentContainer.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgressOnViews() {
        mFragmentContainer.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }
}

/*
 * Hosts a ViewPager of child pages from FellowTabsPagerAdapter under a row of TabWidget
 * indicators, and keeps the two in step: a tab click moves the pager, and a swipe moves the tab
 * highlight. The adapter is built in onAttach, so it exists before onCreateView binds it. Whenever
 * a page becomes current, after resume or on selection, the matching child fragment is found in
 * the child fragment manager and told through IFellowsTabsPageChild. The filter action item opens
 * TravelFilterActivity and is hidden on the my-travels page. Because the menu and the views can be
 * created in either order, both paths update the filter item's visibility.
 */
package ru.ralvodex.myugra.fellow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;

public final class FellowsTabsPageFragment extends BaseFragment implements BaseFragment.BaseEventListener, ViewPager.OnPageChangeListener{

    public static final String TAG = FellowsTabsPageFragment.class.getSimpleName();
    /**
     * Only this page opens the filter in proposal mode; every other page sends false.
     */
    private static final int sProposalsIndex = 0;
    /**
     * The filter action item is hidden while this page is current.
     */
    private static final int sMyTravelsIndex = 2;

    private TabWidget mTabWidget;
    private ViewPager mViewPager;
    private FragmentPagerAdapter mFragmentPagerAdapter;
    private MenuItem mFilterMenuItem;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Built here rather than in onCreateView so the same adapter survives view recreation; it
        // uses the child fragment manager, where onCurrentChildFragmentVisible later looks its
        // pages up.
        mFragmentPagerAdapter = new FellowTabsPagerAdapter(getActivity(), getChildFragmentManager());

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fellow_travels_fragment_layout, container, false);

        mTabWidget = (TabWidget) view.findViewById(R.id.tab_widget);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);

        mViewPager.setAdapter(mFragmentPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        final int count = mFragmentPagerAdapter.getCount();
        // One indicator per adapter page, added in order, so indicator i always stands for page i;
        // each listener captures its own index.
        for (int i = 0; i < count; i++) {
            ViewGroup indicatorView = (ViewGroup) inflater.inflate(R.layout.tab_indicator_holo, mTabWidget, false);
            TextView indicatorTextView = (TextView) indicatorView.findViewById(android.R.id.title);
            indicatorTextView.setText(mFragmentPagerAdapter.getPageTitle(i));
            mTabWidget.addView(indicatorView);
            indicatorView.setOnClickListener(new TabClickListener(i));
        }

        // Only on first creation is the first page forced; after recreation the pager keeps the
        // position restored from its saved state.
        if (savedInstanceState == null) {
            mViewPager.setCurrentItem(0);
            mTabWidget.focusCurrentTab(0);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted to the pager's queue instead of called directly, so it runs after pending work,
        // once the adapter has had a chance to add the current page; a direct call could find no
        // fragment under the tag.
        class DelayRunnable implements Runnable {
            @Override
            public void run() {
                onCurrentChildFragmentVisible(mViewPager.getCurrentItem());
            }
        }
        mViewPager.post(new DelayRunnable());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Views are cleared with the view, while the adapter and menu item stay;
        // onCreateOptionsMenu checks mViewPager for this reason.
        mTabWidget = null;
        mViewPager = null;
    }

    private void onCurrentChildFragmentVisible(int position) {
        // Rebuilds the tag that FragmentPagerAdapter gives its pages by default, for example
        // "android:switcher:5:1" for view id 5 and page 1. Every page must implement
        // IFellowsTabsPageChild and already be added, or the cast or call throws.
        final String tag = "android:switcher:" + mViewPager.getId() + ":" + position;
        final Fragment currentFragment = getChildFragmentManager().findFragmentByTag(tag);
        IFellowsTabsPageChild castedFragment = (IFellowsTabsPageChild) currentFragment;
        castedFragment.onFragmentVisible();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fellow_travels_menu, menu);

        mFilterMenuItem = menu.findItem(R.id.actionbar_item_filter_id);
        // The menu can be inflated while no view exists; the visibility is then applied later,
        // when pages change.
        if (mViewPager != null) {
            updateFilterItemVisibility();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Only the filter item is handled; any other item returns false so other handlers can take
        // it.
        if (item.getItemId() == R.id.actionbar_item_filter_id) {
            startFilterActivity();
            result = true;
        }

        return result;
    }

    private void startFilterActivity() {
        int position = mViewPager.getCurrentItem();
        // True only on page 0; on page 1 the filter opens in request mode.
        boolean propose = position == sProposalsIndex;

        Intent intent = new Intent(getActivity(), TravelFilterActivity.class);
        // This extra key must match the one TravelFilterActivity reads.
        intent.putExtra("ru.ralvodex.myugra.intent.extra.PROPOSE", propose);
        startActivity(intent);
    }

    private void onTabChanged(int position) {
        // The position is set only when it differs; a change also fires onPageSelected, which
        // syncs the tab and notifies the child.
        if (mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position);
        }

        // the filter item is hidden on the my travels tab
        updateFilterItemVisibility();
    }

    /**
     * Only page selection matters here; scroll state and progress are ignored.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Moves the tab highlight when the user swipes instead of tapping a tab.
        mTabWidget.setCurrentTab(position);

        updateFilterItemVisibility();
        onCurrentChildFragmentVisible(position);
    }

    /**
     * The BaseEventListener callbacks are accepted and ignored.
     */
    @Override
    public void onFragmentReady(BaseFragment sender) {
        // do nothing
    }

    @Override
    public void onOperationStart(BaseFragment sender, boolean hideContent) {
        // do nothing
    }

    @Override
    public void onOperationFinish(BaseFragment sender, boolean success, boolean canFinish) {
        // do nothing
    }

    @Override
    public void onUnrecoverableError(BaseFragment sender) {
        // do nothing
    }

    private void updateFilterItemVisibility() {
        // The menu may not exist yet. In that case visibility is applied when the menu is created.
        if (mFilterMenuItem != null) {
            int position = mViewPager.getCurrentItem();
            // Pages 0 and 1 show the filter, and page 2 hides it.
            mFilterMenuItem.setVisible(position != sMyTravelsIndex);
        }
    }

    /**
     * Bound to one fixed tab index at creation and forwards each click to onTabChanged.
     */
    private class TabClickListener implements View.OnClickListener {
        private final int mIndex;

        public TabClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View view) {
            onTabChanged(mIndex);
        }
    }
}

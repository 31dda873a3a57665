package ru.ralvodex.myugra.events.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;

/**
 * The month pages of the calendar: {@link CalendarFragment#NUMBER_OF_PAGES} date grids, reused
 * in turn by the infinite pager (it asks for position modulo the page count). The fragment gives
 * each grid its adapter.
 */
public class CalendarMonthPagerAdapter extends PagerAdapter {

    private List<GridView> mDateGridViews;

    /**
     * Creates the date grids on first call, in the pager's context; later calls return the same
     * grids. Each grid has the id calendar_gridview.
     */
    public List<GridView> getDateGridViews(ViewPager pager) {
        if (mDateGridViews == null) {
            mDateGridViews = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                mDateGridViews.add(createDateGridView(pager.getContext()));
            }
        }
        return mDateGridViews;
    }

    private GridView createDateGridView(Context context) {
        GridView gridView = new GridView(context);
        gridView.setId(R.id.calendar_gridview);
        gridView.setNumColumns(7);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return gridView;
    }

    @Override
    public int getCount() {
        return CalendarFragment.NUMBER_OF_PAGES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView gridView = getDateGridViews((ViewPager) container).get(position);
        // A grid may still hang in the pager if it was not yet taken out for its old position.
        if (gridView.getParent() != null) {
            ((ViewGroup) gridView.getParent()).removeView(gridView);
        }
        container.addView(gridView);
        return gridView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

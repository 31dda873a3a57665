/*
 * Supplies a ViewPager with three fixed tabs. Proposals and requests both use TravelsListFragment
 * in different list modes, and the user's own travels use MyTravelsListFragment. Each page's
 * fragment is created from its stored class and arguments.
 */
package ru.ralvodex.myugra.fellow;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.menu.FragmentConstructorArgs;

public class FellowTabsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by page position, so its order and length must match mFragmentConstructorArgs.
     */
    private static final int[] sTitles = new int[] {
            R.string.proposal_title,
            R.string.request_title,
            R.string.my_travels
    };

    private final Context mContext;
    private final List<FragmentConstructorArgs> mFragmentConstructorArgs;

    public FellowTabsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mFragmentConstructorArgs = new ArrayList<FragmentConstructorArgs>();
        mFragmentConstructorArgs.add(new FragmentConstructorArgs(
                TravelsListFragment.TAG_PROPOSALS,
                TravelsListFragment.class,
                TravelsListFragment.newArgs(TravelsListAdapter.TravelsListMode.PROPOSAL)));
        mFragmentConstructorArgs.add(new FragmentConstructorArgs(
                TravelsListFragment.TAG_REQUESTS,
                TravelsListFragment.class,
                TravelsListFragment.newArgs(TravelsListAdapter.TravelsListMode.REQUEST)));
        // This page gets null arguments, which Fragment.instantiate accepts.
        mFragmentConstructorArgs.add(new FragmentConstructorArgs(
                MyTravelsListFragment.TAG,
                MyTravelsListFragment.class,
                null));
    }

    @Override
    public int getCount() {
        return mFragmentConstructorArgs.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position. Each
        // call builds a new instance from the class name and a copy-free reference to the stored
        // Bundle.
        FragmentConstructorArgs args = mFragmentConstructorArgs.get(position);
        return Fragment.instantiate(mContext, args.className, args.args);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position above 2 throws ArrayIndexOutOfBoundsException.
        return mContext.getString(sTitles[position]);
    }

}

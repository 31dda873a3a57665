/*
 * Flattens a MyFellowTravelsList into one ListView sequence: a title header, the proposals, a
 * second header, then the requests, with each position's row type kept in a SparseIntArray.
 * getView picks a header TextView or a MyTravelsListItem by type and reuses recycled views of the
 * same type. Each travel row is bound to the signed-in user's info and avatar. Taps on a row come
 * back through this adapter to the IMyTravelsListAdapterListener: edits carry the position, and
 * profile taps carry the signed-in user's info.
 */
package ru.ralvodex.myugra.fellow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.MyFellowTravelsList;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.DefaultImageNetworkClient;

public class MyTravelsListAdapter extends BaseAdapter implements MyTravelsListItem.IMyTravelsListItemListener {

	/**
	 * Callbacks to the owner; positions passed to onEditButtonClick index this adapter's flattened
	 * list, which includes the headers.
	 */
	public interface IMyTravelsListAdapterListener {
		void onUserProfileClick(MyTravelsListAdapter sender, UserInfo userInfo);
		void onEditButtonClick(MyTravelsListAdapter sender, int position);
	}

	/**
	 * Row types returned by getItemViewType; ListView requires each to lie in
	 * 0..getViewTypeCount()-1, so ITEM_TYPE_COUNT must grow with any new type.
	 */
	public static final int ITEM_TYPE_HEADER = 0;
	public static final int ITEM_TYPE_PROPOSAL = 1;
	public static final int ITEM_TYPE_REQUEST = 2;

	private static final int ITEM_TYPE_COUNT = 3;

	private static Typeface sRobotoMediumFont;
	private static Typeface sRobotoRegularFont;

	private final Context mContext;
	private final IMyTravelsListAdapterListener mListener;
	/**
	 * Flattened rows in display order: String header titles and FellowTravelDescriptor entries.
	 */
	private final List<Object> mItems;
	/**
	 * Maps each index of mItems to its row type; filled in step with mItems so both share the same
	 * positions.
	 */
	private final SparseIntArray mItemTypes;
	private final UserInfo mMyUserInfo;

	public MyTravelsListAdapter(Context context, final IMyTravelsListAdapterListener listener,
								final UserInfo myUserInfo) {
		this(context, listener, myUserInfo, new MyFellowTravelsList());
	}

	public MyTravelsListAdapter(Context context, final IMyTravelsListAdapterListener listener,
								final UserInfo myUserInfo, final MyFellowTravelsList travelsList) {
		super();
		mContext = context;
		mListener = listener;
		mMyUserInfo = myUserInfo;

		// Both fonts are loaded from assets on every construction and stored in the shared static
		// fields that newTravelView hands to each row.
		sRobotoRegularFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Regular.ttf");
		sRobotoMediumFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Medium.ttf");

		mItems = new ArrayList<Object>();
		mItemTypes = new SparseIntArray();
		setTravelsList(travelsList);
	}

	/**
	 * Rebuilds both collections from scratch, and a null list leaves the adapter empty. Example: 2
	 * proposals and 1 request give 0 header, 1–2 proposals, 3 header, 4 request, so getCount
	 * returns 5. A section with no entries gets no header.
	 */
	public void setTravelsList(final MyFellowTravelsList travelsList) {
		mItems.clear();
		mItemTypes.clear();
		if (travelsList != null) {
			final int proposalsSize = travelsList.getTravelProposalCount();
			if (proposalsSize > 0) {
				// The key is read before add, so it equals the index the new item is about to get.
				mItemTypes.put(mItems.size(), ITEM_TYPE_HEADER);
				mItems.add(mContext.getString(R.string.proposal_title));

				for (int i = 0; i < proposalsSize; i++) {
					FellowTravelDescriptor proposalDescriptor = travelsList.getTravelProposalAt(i);
					mItemTypes.put(mItems.size(), ITEM_TYPE_PROPOSAL);
					mItems.add(proposalDescriptor);
				}
			}

			final int requestsCount = travelsList.getTravelRequestCount();
			if (requestsCount > 0) {
				mItemTypes.put(mItems.size(), ITEM_TYPE_HEADER);
				mItems.add(mContext.getString(R.string.request_title));

				for (int i = 0; i < requestsCount; i++) {
					FellowTravelDescriptor requestDescriptor = travelsList.getTravelRequestAt(i);
					mItemTypes.put(mItems.size(), ITEM_TYPE_REQUEST);
					mItems.add(requestDescriptor);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever setTravelsList reorders the rows.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// SparseIntArray returns 0 for a key it does not hold, which reads as ITEM_TYPE_HEADER.
		return mItemTypes.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected in the ListView.
		return getItemViewType(position) != ITEM_TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// ListView only hands back a convertView built for the same view type, which is what keeps
		// the casts in getHeaderView and getTravelView valid.
		final int itemType = getItemViewType(position);
		if (itemType == ITEM_TYPE_HEADER) {
			view = getHeaderView(position, convertView, parent);
		} else if (itemType == ITEM_TYPE_PROPOSAL) {
			view = getTravelView(position, convertView, parent, true);
		} else if (itemType == ITEM_TYPE_REQUEST) {
			view = getTravelView(position, convertView, parent, false);
		}
		return view;
	}

	private View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView)convertView;
		if (view == null) {
			view = newHeaderView(parent);
		}
		bindHeaderView(position, view);
		return view;
	}

	private TextView newHeaderView(ViewGroup parent) {
		return (TextView)LayoutInflater.from(parent.getContext()).inflate(
				R.layout.simple_list_header, parent, false);
	}

	private void bindHeaderView(int position, TextView view) {
		String text = (String)getItem(position);
		view.setText(text);
	}

	private View getTravelView(int position, View convertView, ViewGroup parent, boolean isProposal) {
		MyTravelsListItem view = (MyTravelsListItem)convertView;
		if (view == null) {
			view = newTravelView(position, parent, isProposal);
		}
		bindTravelView(position, view, isProposal);
		return view;
	}

	/**
	 * New rows get this adapter as listener and the shared fonts; the position set here is
	 * replaced on every bind.
	 */
	private MyTravelsListItem newTravelView(int position, ViewGroup parent, boolean isProposal) {
		MyTravelsListItem view = new MyTravelsListItem(parent.getContext());
		view.setListener(this);
		view.setPosition(position);
		view.setTextViewsFonts(sRobotoMediumFont, sRobotoRegularFont);
		return view;
	}

	@SuppressLint("DefaultLocale") private void bindTravelView(int position, MyTravelsListItem view,
															   boolean isProposal) {
		final FellowTravelDescriptor descriptor = (FellowTravelDescriptor)getItem(position);
		// recycled views must report the position they are currently bound to
		view.setPosition(position);
		// Every row shows the signed-in user's avatar and name, not data taken from the
		// descriptor.
		String urlImg = DefaultImageNetworkClient.getImgUrl(mMyUserInfo.image, false);
		view.bindView(descriptor, mMyUserInfo, urlImg, isProposal);
	}

	@Override
	public void onUserProfileClick(MyTravelsListItem sender, int position) {
		// The row position is not used; the profile passed on is always the signed-in user's.
		mListener.onUserProfileClick(this, mMyUserInfo);
	}

	@Override
	public void onEditButtonClick(MyTravelsListItem sender, int position) {
		// Forwards the row position, which the listener resolves through getItem and
		// getItemViewType.
		mListener.onEditButtonClick(this, position);
	}
}

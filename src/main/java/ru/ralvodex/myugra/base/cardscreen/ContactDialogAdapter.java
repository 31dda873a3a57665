/*
 * Backs the contact dialog's list with one optional email row followed by zero or more phone rows,
 * each shown as a single TextView. setItems rebuilds the rows and records each row's kind by
 * position in a parallel map, which getItemViewType reads so the list recycles the two kinds
 * separately and the dialog can tell a tapped email from a phone.
 */
package ru.ralvodex.myugra.base.cardscreen;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;

public class ContactDialogAdapter
    extends BaseAdapter {

	/**
	 * Row values in display order, so an index here equals the list position.
	 */
	private final List<Object> mItems = new ArrayList<Object>();
	/**
	 * Maps each position to ITEM_TYPE_EMAIL or ITEM_TYPE_PHONE and is filled in step with mItems.
	 */
	private final SparseIntArray mItemTypes = new SparseIntArray();

	public static final int ITEM_TYPE_EMAIL = 0;
	public static final int ITEM_TYPE_PHONE = 1;
	/**
	 * View type ids must lie in 0..count-1; with ids 0 and 1 this gives a count of 2.
	 */
	private static final int ITEM_TYPE_COUNT = Math.max(ITEM_TYPE_EMAIL, ITEM_TYPE_PHONE) + 1;


	public void setItems(String email, List<String> phones) {
		this.mItems.clear();
		this.mItemTypes.clear();

		if (email != null) {
			// The type is keyed by the index the value is about to take, so an email plus two
			// phones gives 0→EMAIL, 1→PHONE, 2→PHONE.
			mItemTypes.put(mItems.size(), ITEM_TYPE_EMAIL);
			mItems.add(email);
		}

		if (phones != null) {
			for (String phone : phones) {
				mItemTypes.put(mItems.size(), ITEM_TYPE_PHONE);
				mItems.add(phone);
			}

		}

		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return mItems.size();
	}


	@Override
	public Object getItem(final int position) {
		return mItems.get(position);
	}


	@Override
	public long getItemId(final int position) {
		return position;
	}


	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}


	@Override
	public int getItemViewType(final int position) {
		// A position missing from the map reads as 0, the email type, since that is
		// SparseIntArray's default.
		return mItemTypes.get(position);
	}


	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Both kinds use the same TextView layout, so any recycled view can simply be rebound.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = newView(parent);
		}
		bindView(position, view);

		return view;
	}


	private TextView newView(final ViewGroup parent) {
		return (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_contact_dialog_item, parent, false);
	}


	private void bindView(final int position, final TextView view) {
		String textInfo = (String) getItem(position);
		view.setText(textInfo);
	}
}

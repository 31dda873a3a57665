/*
 * Feeds a list of audio descriptors to a list view, one AudioDescriptorListItem row each. Every
 * new row gets the listener passed to the constructor, and each bind stores the row's current
 * position and descriptor on it, so that listener's callbacks can tell which entry the tapped row
 * stands for.
 */
package ru.ralvodex.myugra.base.cardscreen.audio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.entities.AudioDescriptor;

public class AudioDescriptorListAdapter
    extends BaseAdapter {

	private AudioDescriptorListItem.IAudioListItemListener mItemsListener;

	private final List<AudioDescriptor> mElementsList;

	public AudioDescriptorListAdapter(AudioDescriptorListItem.IAudioListItemListener itemsListener) {
		mItemsListener = itemsListener;

		mElementsList = new ArrayList<AudioDescriptor>();
	}

	/**
	 * Copies the entries into its own list, so later changes to the caller's list do not show
	 * until setElements is called again; null just empties the list.
	 */
	public void setElements(List<AudioDescriptor> elements) {
		mElementsList.clear();
		if (elements != null) {
			mElementsList.addAll(elements);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mElementsList.size();
	}


	@Override
	public AudioDescriptor getItem(final int position) {
		return mElementsList.get(position);
	}


	@Override
	public long getItemId(final int position) {
		return position;
	}


	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		AudioDescriptorListItem view = (AudioDescriptorListItem) convertView;
		// A recycled row already carries the listener from newView and only needs rebinding.
		if (view == null) {
			view = newView(position, parent);
		}
		bindView(position, view);

		return view;
	}


	protected AudioDescriptorListItem newView(final int position,
	                                          final ViewGroup parent) {
		final AudioDescriptorListItem view = new AudioDescriptorListItem(parent.getContext());
		view.setListener(mItemsListener);
		return view;
	}


	protected void bindView(final int position,
	                        final AudioDescriptorListItem view) {
		final AudioDescriptor audio = getItem(position);
		// The position is refreshed on every bind because a recycled row may have shown a
		// different entry before.
		view.setPosition(position);
		view.bindView(audio);
	}

}

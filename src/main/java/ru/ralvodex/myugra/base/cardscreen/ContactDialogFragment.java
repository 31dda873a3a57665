/*
 * Dialog listing a contact's email and phone numbers; tapping a row opens an app chooser to mail
 * or call that value and then notifies the host. newInstance stores the values in the arguments
 * bundle, onAttach reads them back and resolves the host listener, and onCreateView feeds them
 * into a ContactDialogAdapter. onItemClick uses that adapter's row type to pick the action. The
 * host, the parent fragment if there is one and otherwise the activity, must implement
 * OnEventListener.
 */
package ru.ralvodex.myugra.base.cardscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.AppUtils;

public class ContactDialogFragment
    extends DialogFragment
    implements AdapterView.OnItemClickListener {

	public static final String TAG = ContactDialogFragment.class.getSimpleName();

	/**
	 * An absent key reads back as null, which the adapter treats as no email or no phones.
	 */
	private static final String KEY_ARG_EMAIL = "KEY_ARG_EMAIL";
	private static final String KEY_ARG_PHONES = "KEY_ARG_PHONES";

	private ContactDialogAdapter mContactDialogAdapter;

	private String mEmail;
	private List<String> mPhones;

	private OnEventListener mOnEventListener;


	public ContactDialogFragment() {

	}


	/**
	 * An empty email is not stored, so it reads back as null in onAttach and no email row is
	 * shown; a null phone list is likewise left out.
	 */
	public static ContactDialogFragment newInstance(String email, ArrayList<String> phones) {
		ContactDialogFragment dialog = new ContactDialogFragment();
		Bundle arguments = new Bundle();
		if (!AppUtils.isStringEmpty(email)) {
			arguments.putString(KEY_ARG_EMAIL, email);
		}
		if (phones != null) {
			arguments.putStringArrayList(KEY_ARG_PHONES, phones);
		}

		dialog.setArguments(arguments);


		return dialog;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A nested dialog reports to its parent fragment and otherwise to the activity; the cast
		// throws ClassCastException if that host does not implement OnEventListener.
		if (getParentFragment() != null) {
			mOnEventListener = (OnEventListener) getParentFragment();
		} else {
			mOnEventListener = (OnEventListener) activity;
		}
		// Arguments are read here, before onCreateView runs, so the adapter can be filled as soon
		// as the list is built.
		mEmail = getArguments().getString(KEY_ARG_EMAIL);
		mPhones = getArguments().getStringArrayList(KEY_ARG_PHONES);
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The layout's root must be a ListView, since the inflated view is cast to one directly
		// below.
		final View view = inflater.inflate(R.layout.card_contact_dialog_layout, container);

		ListView contactsList = (ListView) view;

		mContactDialogAdapter = new ContactDialogAdapter();
		mContactDialogAdapter.setItems(mEmail, mPhones);

		contactsList.setAdapter(mContactDialogAdapter);

		contactsList.setOnItemClickListener(this);

		return view;
	}


	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Set title
		dialog.setTitle(R.string.contact_dialog_title);
		dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.color06_drawable));

		return dialog;
	}

	/**
	 * The value is inserted unchanged, so a phone of 123 gives the URI tel:123.
	 */
	private static final String sPhoneCallFormat = "tel:%s";
	private static final String sEmailFormat = "mailto:%s";


	private void startCallIntent(final String phoneNumber) {
		final String phoneUrl = String.format(sPhoneCallFormat, phoneNumber);
		final String title = getString(R.string.contact_phone);
		// ACTION_CALL places the call directly instead of opening the dialer; the chooser lets the
		// user pick which app handles it under the given title.
		final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUrl));
		startActivity(Intent.createChooser(intent, title));
	}


	private void startMailIntent(final String email) {
		final String emailUrl = String.format(sEmailFormat, email);
		final String title = getString(R.string.contact_send_email);
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(emailUrl));
		startActivity(Intent.createChooser(intent, title));
	}


	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The row type stored by the adapter, not the text itself, decides between mailing and
		// calling.
		final int itemType = mContactDialogAdapter.getItemViewType(position);

		final String contactInfo = (String) mContactDialogAdapter.getItem(position);
		if (itemType == ContactDialogAdapter.ITEM_TYPE_EMAIL) {
			startMailIntent(contactInfo);
			// The listener is told only after the chooser has been started.
			mOnEventListener.onEmailClick(this);
		} else if (itemType == ContactDialogAdapter.ITEM_TYPE_PHONE) {
			startCallIntent(contactInfo);
			mOnEventListener.onPhoneClick(this);
		}
	}

	/**
	 * Callbacks each receive the dialog itself and run after the matching chooser has been
	 * launched.
	 */
	public interface OnEventListener {
		public void onEmailClick(ContactDialogFragment dialog);

		public void onPhoneClick(ContactDialogFragment dialog);
	}
}

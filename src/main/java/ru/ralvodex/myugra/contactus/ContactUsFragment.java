/*
 * Builds the feedback screen: a contact button, a map preview of a fixed point, a rate button,
 * author and logo links, and a share item in the options menu. onClick routes clicks by view id.
 * The contact button opens a contact dialog with a fixed email and phone, the rate button opens
 * the store page, and the map preview opens ContactUsMapActivity. The current city's name is read
 * on attach for the share text, and screen views and contact taps go to an analytics plugin
 * obtained from the application.
 */
package ru.ralvodex.myugra.contactus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.cardscreen.CardMapPreView;
import ru.ralvodex.myugra.base.cardscreen.ContactDialogFragment;
import ru.ralvodex.myugra.entities.GeoPoint;

/**
 * Блок "Обратная связь"
 */
@SuppressLint("UseSparseArrays")
public final class ContactUsFragment extends BaseFragment
        implements View.OnClickListener,
        CardMapPreView.ICardMapPreViewListener,
        ContactDialogFragment.OnEventListener{

    public final static String TAG = ContactUsFragment.class.getSimpleName();
    public final static String EMAIL = "support@contact.example";
    /**
     * Formatted once, when the class is initialised, not on each use.
     */
    public static final String PHONE = PhoneNumberUtils.formatNumber("+70000000000");

    /**
     * Latitude and longitude are passed as strings. The same point drives both the preview and the
     * full map screen.
     */
    private static final GeoPoint GEO_POINT = new GeoPoint("61.003206", "68.99789");


    private CardMapPreView mMapPreview;
    private ViewGroup mContactUsLayout;
    private Button mRateButton;
    private TextView authorTextView;
    private ImageView logoView;


    private IContactUsAnalyticsPlugin mContactUsAnalyticsPlugin;

    private String cityName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        // Read once per attach, so the share text keeps this name even if the current city changes
        // while the fragment is attached.
        cityName = managerFactory.getCatalogManager().getCurrentCity().name;

        // The plugin registered under contact_us_analytics_plugin must implement
        // IContactUsAnalyticsPlugin, or this cast throws.
        mContactUsAnalyticsPlugin = (IContactUsAnalyticsPlugin) managerFactory
                .getAnalyticsManager().getPluginById(R.id.contact_us_analytics_plugin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.contact_us_layout, container, false);

        // The contact button is a layout group rather than a Button, so it is looked up as a
        // ViewGroup.
        mContactUsLayout = (ViewGroup) fragmentView.findViewById(R.id.contact_us_contact_button);
        mContactUsLayout.setOnClickListener(this);

        mMapPreview = (CardMapPreView) fragmentView.findViewById(R.id.contact_us_map_preview);
        mMapPreview.setListener(this);
        // Gives the preview the fixed point to show; taps on the preview come back through
        // onMapPreViewClick.
        mMapPreview.setCurrentEntityPoint(getActivity(), GEO_POINT);

        mRateButton = (Button)fragmentView.findViewById(R.id.rate_button);
        mRateButton.setOnClickListener(this);

        // Fonts are loaded from assets each time the view is created, and createFromAsset fails if
        // the files are missing.
        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");
        Typeface tfRobotoMedium = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Medium.ttf");

        TextView contentTextView = (TextView) fragmentView.findViewById(R.id.contact_us_content);
        contentTextView.setTypeface(tfRobotoMedium);

        TextView addressTextView = (TextView) fragmentView.findViewById(R.id.contact_us_address);
        addressTextView.setTypeface(tfRoboto);

        TextView contactTextView = (TextView) fragmentView.findViewById(R.id.contact_us_contact_title);
        contactTextView.setTypeface(tfRoboto);

        authorTextView = (TextView)fragmentView.findViewById(R.id.contact_us_author);
        authorTextView.setTypeface(tfRobotoMedium);
        // The author text and the logo share one action in onClick.
        authorTextView.setOnClickListener(this);

        logoView = (ImageView) fragmentView.findViewById(R.id.contact_us_logo);
        logoView.setOnClickListener(this);

        createShareIntent();



        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_us_menu, menu);
    }

    /**
     * Fills share_text with three values in this order: city name, store web address, portal
     * address. The string resource must have placeholders that match this order.
     */
    private Intent createShareIntent() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text),
                cityName, getUrlApp(), getUrlUgra()));

        return shareIntent;
    }

    private String getUrlApp() {
        // Also serves as the fallback in startMarket when no app handles market links.
        return "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
    }

    private String getUrlUgra() {
        return "http://portal.example";
    }

    private void startMarket() {

        String appPackageName = getActivity().getPackageName();
        try {
            // The market scheme is tried first. If no activity can handle it,
            // ActivityNotFoundException sends the user to the same page on the web.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUrlApp())));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.menu_share:
                // A fresh intent is built on each tap, so it uses the current cityName.
                startActivity(createShareIntent());
                break;
        }

        // The result from super is returned even when the share item was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mContactUsAnalyticsPlugin.onContactUsScreenResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContactUsLayout = null;
        mRateButton = null;
        mMapPreview = null;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Dispatches by view id; the author text and the logo both open the developer site.
        if (viewId == mContactUsLayout.getId()) {
            onContactButtonClick();
        } else if (viewId == mRateButton.getId()){
            startMarket();
        } else if (viewId == authorTextView.getId() || viewId == logoView.getId()){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example"));
            startActivity(browserIntent);
        }
    }

    private void onContactButtonClick() {
        FragmentManager fm = getChildFragmentManager();
        // Reuses a dialog already registered under this tag in the child fragment manager instead
        // of creating a second one.
        ContactDialogFragment contactDialog = (ContactDialogFragment) fm.findFragmentByTag(ContactDialogFragment.TAG);
        if (contactDialog == null) {
            // A mutable list holding the single phone number, since newInstance takes an
            // ArrayList.
            ArrayList<String> items = new ArrayList<>(Arrays.asList(PHONE));
            contactDialog = ContactDialogFragment.newInstance(EMAIL, items);
        }
        contactDialog.show(fm, ContactDialogFragment.TAG);
        // Logged when the dialog is opened, not when a number is chosen.
        mContactUsAnalyticsPlugin.onContactUsPhoneClick();
    }


    @Override
    public void onEmailClick(ContactDialogFragment sender) {

    }

    @Override
    public void onPhoneClick(ContactDialogFragment sender) {

    }

    @Override
    public void onMapPreViewClick(CardMapPreView sender) {

        // GEO_POINT travels as a parcelable extra, which ContactUsMapActivity reads back with
        // getParcelableExtra.
        Intent intent = new Intent(getActivity(), ContactUsMapActivity.class);
        intent.putExtra(ContactUsMapActivity.EXTRA_GEO_POINT, GEO_POINT);
        startActivity(intent);
    }
}

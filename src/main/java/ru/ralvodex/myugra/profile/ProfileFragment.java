/*
 * Shows a user's profile card with name, city, gender with computed age, phone and avatar, for the
 * UserInfo passed in the arguments or, when none was passed, the manager's own user. onAttach
 * resolves the user and whether it is the current user; onViewCreated fills the widgets and
 * registers for image-load callbacks. The avatar is requested only after the first global layout.
 * It is set from the bitmap that request returns, or later from onFinishLoad when the loaded
 * descriptor matches the user's image. The image listener is unregistered in onDestroyView.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.utils.CalendarHelper;

public final class ProfileFragment extends BaseFragment implements IImageManager.OnLoadListener {

    // ==================================================
    // CLASSES, INTERFACES, ENUMS
    // ==================================================

    private class OnGlobalLayoutListenerImpl implements ViewTreeObserver.OnGlobalLayoutListener {

        private final View mView;

        public OnGlobalLayoutListenerImpl(View view) {
            mView = view;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {
            /*
                Removing listener
             */
            mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            // If the returned bitmap is null, handleSetAvatarBitmap shows the placeholder until
            // onFinishLoad delivers the matching image.
            Bitmap initialBitmap = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(mUserInfo.image);
            handleSetAvatarBitmap(initialBitmap);
        }
    }

    // ==================================================
    // CONSTANTS
    // ==================================================

    public static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Bundle key for the parcelable UserInfo; a missing value means the current user's own profile
     * is shown.
     */
    private static final String KEY_USER_INFO = "userInfo";

    // ==================================================
    // FIELDS
    // ==================================================

    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;

    private IImageManager mImageManager;

    private UserInfo mUserInfo;

    /**
     * True when the shown user equals the manager's own user; passed to the analytics
     * screen-resume hook.
     */
    private boolean mIsMyUserInfo;

    // UI widgets
    private ImageView mAvatarView;
    private TextView mUserNameTextView;
    private TextView mCityTextView;
    private TextView mGenderTextView;
    private TextView mPhoneTextView;

    // ==================================================
    // STATIC METHODS
    // ==================================================

    public static ProfileFragment newInstance(UserInfo userInfo) {
        // userInfo may be null, which onAttach treats as a request for the own profile.
        ProfileFragment profileFragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_USER_INFO, userInfo);
        profileFragment.setArguments(args);
        return profileFragment;
    }

    // ==================================================
    // OVERRIDDEN METHODS (Lifecycle)
    // ==================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin) managerFactory
                .getAnalyticsManager()
                .getPluginById(R.id.profile_analytics_plugin);

        mUserInfo = getArguments().getParcelable(KEY_USER_INFO);
        IUserInfoManager userInfoManager = managerFactory.getUserInfoManager();
        if (mUserInfo == null) {
            mUserInfo = userInfoManager.getMyUserInfo();
        }
        // Uses equals, so a passed copy of the own user also counts as the own profile.
        mIsMyUserInfo = mUserInfo.equals(userInfoManager.getMyUserInfo());

        mImageManager = managerFactory.getImageManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.profile_layout, container, false);

        mAvatarView = (ImageView) fragmentView.findViewById(R.id.avatar_view);
        mUserNameTextView = (TextView) fragmentView.findViewById(R.id.user_name_text_view);
        mCityTextView = (TextView) fragmentView.findViewById(R.id.city_text_view);
        mGenderTextView = (TextView) fragmentView.findViewById(R.id.gender_text_view);
        mPhoneTextView = (TextView) fragmentView.findViewById(R.id.phone_text_view);

        return fragmentView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so onFinishLoad only reaches
        // handleSetAvatarBitmap while mAvatarView is set.
        mImageManager.registerOnLoadListener(this);

        // The last name goes on a second line only when present; first name Ann with last name Lee
        // displays as Ann, a line break, then Lee.
        String userName = mUserInfo.firstName;
        if (!TextUtils.isEmpty(mUserInfo.lastName)) {
            userName += '\n' + mUserInfo.lastName;
        }
        mUserNameTextView.setText(userName);

        if (!TextUtils.isEmpty(mUserInfo.city)) {
            mCityTextView.setText(mUserInfo.city);
        } else {
            mCityTextView.setVisibility(View.GONE);
        }

        // The gender row is filled only when gender is set, and any value other than MALE gets the
        // female text and icon; without a gender the row keeps its layout defaults.
        if (mUserInfo.gender != null) {

            int genderTextId = mUserInfo.gender == UserInfo.Gender.MALE ?
                    R.string.male_gender : R.string.female_gender;
            int genderIconId = mUserInfo.gender == UserInfo.Gender.MALE ?
                    R.drawable.account_icon_male : R.drawable.account_icon_female;

            String text = getString(genderTextId);

            if (mUserInfo.birthDate != null) {
                Date javaDateOfBirth = CalendarHelper.convertDateTimeToDate(
                        mUserInfo.birthDate, false
                );

                Calendar today = new GregorianCalendar();
                Calendar birtday = new GregorianCalendar();

                birtday.setTime(javaDateOfBirth);

                // Age is the year difference, minus one when this year's birthday has not come
                // yet: someone born on day 20 of month 5 and viewed on day 10 of month 5 thirty
                // years later gets 30, then 29.
                int age = today.get(Calendar.YEAR) - birtday.get(Calendar.YEAR);

                if (today.get(Calendar.MONTH) < birtday.get(Calendar.MONTH)) {
                    age--;
                } else if (today.get(Calendar.MONTH) == birtday.get(Calendar.MONTH)
                        && today.get(Calendar.DATE) < birtday.get(Calendar.DATE)) {
                    age--;
                }

                // The age both selects the plural form and fills in the number; the result is then
                // combined with the gender text through gender_with_age.
                String ageText = getResources().getQuantityString(R.plurals.age, age, age);
                text = getString(R.string.gender_with_age, ageText, text);
            }

            mGenderTextView.setText(text);
            mGenderTextView.setCompoundDrawablesWithIntrinsicBounds(genderIconId, 0, 0, 0);
        }

        // The watcher is attached before setText so the stored phone is shown formatted.
        mPhoneTextView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        if (!TextUtils.isEmpty(mUserInfo.phone)) {
            mPhoneTextView.setText(mUserInfo.phone);
        } else {
            mPhoneTextView.setVisibility(View.GONE);
        }

        // Without an image descriptor no avatar request is made and the view keeps its layout
        // image.
        if (mUserInfo.image != null) {
            /*
                Postponing bitmap loading until layout becomes ready
             */
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new OnGlobalLayoutListenerImpl(view));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mProfileAnalyticsPlugin.onProfileScreenResume(mIsMyUserInfo);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageManager.unregisterOnLoadListener(this);
        mAvatarView = null;
        mUserNameTextView = null;
        mCityTextView = null;
        mGenderTextView = null;
        mPhoneTextView= null;
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        // Loads for other descriptors are ignored; only the shown user's image updates the avatar.
        if (descriptor.equals(mUserInfo.image)) {
            handleSetAvatarBitmap(bitmap);
        }
    }

    // ==================================================
    // METHODS
    // ==================================================

    private void handleSetAvatarBitmap(Bitmap bitmap) {
        Bitmap resultBitmap = bitmap;

        // A null bitmap falls back to the menu_bg drawable, so the avatar is never left empty
        // after a load attempt.
        if (resultBitmap == null) {
            resultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bg);
        }

        mAvatarView.setImageBitmap(resultBitmap);
    }

}

/*
 * Declares the analytics hooks for the profile screens: screen resumes, social login button
 * clicks, completed authentication and user input errors. Implementations are found by ID through
 * the analytics manager and cast, as EditUserInfoFragment does in onAttach.
 */
package ru.ralvodex.myugra.profile;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;

public interface IProfileAnalyticsPlugin extends IAnalyticsPlugin {

    /**
     * Resource id used as the lookup key passed to getPluginById.
     */
    int ID = R.id.profile_analytics_plugin;

    // Main screen
    void onMainScreenResume();

    void onMainScreenFacebookButtonClick();

    void onMainScreenVkButtonClick();


    // Login screen
    void onLoginScreenResume();


    // Registration screens
    void onRegisterScreenResume();

    void onRegisterConfirmScreenResume();

    void onRestorePasswordScreenResume();

    void onRestorePasswordConfirmScreenResume();


    // Profile screens
    void onProfileScreenResume(boolean myUserInfo);

    /**
     * Called from EditUserInfoFragment.onResume, so it fires on every resume of that screen, not
     * only the first.
     */
    void onEditUserInfoScreenResume();

    void onEditPasswordScreenResume();

    void onEditEmailScreenResume();

    void onEditEmailConfirmScreenResume();

    void onLoadAvatarScreenResume();


    // Special event
    void onAppAuthenticationComplete(IUserInfoManager.AuthType authType, String city);


    // User errors
    void onRegisterWrongEmailError();

    /**
     * Matches the empty-first-name check that the edit form also performs, but this one is for the
     * registration flow.
     */
    void onRegisterEmptyFirstNameError();

    void onRegisterNothingPasswordError();

    void onRegisterShortPasswordError();

    void onRegisterPasswordsDoNotMatchError();

    void onRegisterConfirmCodeError();

    void onLoginWrongEmailPasswordPairError();

    void onLoginEmailNotConfirmedError();
}

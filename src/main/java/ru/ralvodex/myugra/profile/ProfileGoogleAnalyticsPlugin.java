/*
 * Translates profile and authorization UI events into Google Analytics hits. Screen resumes become
 * screen views through the inherited trackScreen. Button clicks and validation errors become
 * category, action and label events through trackEvent. Finishing app authentication sends a
 * screen view carrying two custom dimensions directly through the shared tracker wrapper. The
 * class holds no mutable state: the static auth-type name map is filled once in the static
 * initializer and only read after that.
 */
package ru.ralvodex.myugra.profile;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;

public final class ProfileGoogleAnalyticsPlugin extends GoogleAnalyticsPlugin
        implements IProfileAnalyticsPlugin {

    private static final String CATEGORY_AUTHORIZATION = "Авторизация";
    private static final String CATEGORY_REGISTRATION = "Регистрация";

    private static final String ACTION_SOCIAL_MEDIA_LOGIN = "Вход через social media";

    /**
     * Display names reported as the auth-type custom dimension. A type missing from this map makes
     * get return null, so the dimension is set with a null value.
     */
    private static final Map<IUserInfoManager.AuthType, String> sAuthTypeNames = new HashMap<IUserInfoManager.AuthType, String>();
    static {
        sAuthTypeNames.put(IUserInfoManager.AuthType.GUEST, "Гость");
        sAuthTypeNames.put(IUserInfoManager.AuthType.EMAIL, "Email");
        sAuthTypeNames.put(IUserInfoManager.AuthType.FACEBOOK, "Facebook");
        sAuthTypeNames.put(IUserInfoManager.AuthType.VK, "VKontakte");
    }

    /**
     * Event labels for the two social login buttons. They hold the same text as the matching map
     * entries but serve only as event labels, never as dimensions.
     */
    private static final String LABEL_FACEBOOK = "Facebook";
    private static final String LABEL_VKONTAKTE = "VKontakte";

    public ProfileGoogleAnalyticsPlugin(GoogleTrackerWrapper trackerWrapper) {
        super(trackerWrapper);
    }

    @Override
    public void onMainScreenResume() {
        trackScreen("Авторизация - Главная");
    }

    @Override
    public void onLoginScreenResume() {
        trackScreen("Авторизация - Вход");
    }

    @Override
    public void onRegisterScreenResume() {
        trackScreen("Авторизация - Регистрация");
    }

    @Override
    public void onRegisterConfirmScreenResume() {
        trackScreen("Авторизация - Подтверждение");
    }

    @Override
    public void onRestorePasswordScreenResume() {
        trackScreen("Авторизация - Восстановление");
    }

    @Override
    public void onRestorePasswordConfirmScreenResume() {
        // Reports the same screen name as the registration confirm screen, so both confirmation
        // steps appear as one screen in the reports.
        trackScreen("Авторизация - Подтверждение");
    }

    @Override
    public void onEditUserInfoScreenResume() {
        trackScreen("Профиль - Изменение");
    }

    @Override
    public void onEditEmailScreenResume() {
        trackScreen("Профиль - Изменение email");
    }

    @Override
    public void onEditEmailConfirmScreenResume() {
        trackScreen("Профиль - Подтверждение редактирования email");
    }

    @Override
    public void onEditPasswordScreenResume() {
        trackScreen("Профиль - Изменение пароля");
    }

    @Override
    public void onLoadAvatarScreenResume() {
        trackScreen("Профиль - Загрузка аватара");
    }

    @Override
    public void onProfileScreenResume(boolean myUserInfo) {
        // Only the user's own profile is tracked; viewing another user's profile sends nothing.
        if (myUserInfo) {
            trackScreen("Профиль - Просмотр");
        }
    }

    @Override
    public void onAppAuthenticationComplete(IUserInfoManager.AuthType authType, String city) {
        // Unlike the other methods, this one builds the hit itself. That lets it attach the auth
        // type and the city as custom dimensions at the indexes inherited from the base class,
        // before sending under a fixed screen name through the tracker wrapper.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(INDEX_AUTH_TYPE, sAuthTypeNames.get(authType));
        builder.setCustomDimension(INDEX_CITY, city);
        mTrackerWrapper.send("Загрузка приложения", builder.build());
    }

    @Override
    public void onMainScreenFacebookButtonClick() {
        trackEvent(CATEGORY_AUTHORIZATION, ACTION_SOCIAL_MEDIA_LOGIN, LABEL_FACEBOOK);
    }

    @Override
    public void onMainScreenVkButtonClick() {
        trackEvent(CATEGORY_AUTHORIZATION, ACTION_SOCIAL_MEDIA_LOGIN, LABEL_VKONTAKTE);
    }

    @Override
    public void onLoginWrongEmailPasswordPairError() {
        // All login and registration error events share one action string and differ only by
        // category and label, so in the reports errors group per flow with each cause as its own
        // label.
        trackEvent(CATEGORY_AUTHORIZATION, "Сообщение", "Неверные учетные данные");
    }

    @Override
    public void onLoginEmailNotConfirmedError() {
        trackEvent(CATEGORY_AUTHORIZATION, "Сообщение", "Неподтвержденный email");
    }

    @Override
    public void onRegisterWrongEmailError() {
        trackEvent(CATEGORY_REGISTRATION, "Сообщение", "Введите корректно Email");
    }

    @Override
    public void onRegisterShortPasswordError() {
        trackEvent(CATEGORY_REGISTRATION, "Сообщение", "Короткий пароль");
    }

    @Override
    public void onRegisterNothingPasswordError() {
        trackEvent(CATEGORY_REGISTRATION, "Сообщение", "Не указан пароль");
    }

    @Override
    public void onRegisterPasswordsDoNotMatchError() {
        trackEvent(CATEGORY_REGISTRATION, "Сообщение", "Пароли не совпадают");
    }

    @Override
    public void onRegisterEmptyFirstNameError() {
        trackEvent(CATEGORY_REGISTRATION, "Сообщение", "Не указано имя");
    }

    @Override
    public void onRegisterConfirmCodeError() {
        trackEvent(CATEGORY_REGISTRATION, "Сообщение", "Неверный код подтверждения");
    }
}

/*
 * Keeps the app's signed-in user session: it sends account requests through the user network
 * client and turns the replies into codes, tokens and user records with the catalog parser. It
 * mirrors the access token, auth type, profile fields and pending-confirmation flags into
 * SharedPreferences, so the constructor can rebuild them after a restart. Each blocking operation
 * returns an OperationResult that holds either the server's code or a client code for a parser,
 * no-network or weak-connection failure. Each Async twin runs its blocking call on a cached thread
 * pool and posts start and finish callbacks to operation listeners through a main-looper Handler.
 * Login status listeners are called directly on whichever thread runs the login, refresh or
 * logout. Register, email-change and password-restore flows keep a persisted flag and a shared
 * pending email until their confirm call returns CODE_OK.
 */
package ru.ralvodex.myugra.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.PreferenceKeys;

/**
 * Holds session state in volatile fields because async operations write them on pool threads while
 * getters may be read on the UI thread. Every write that should survive a restart is also
 * committed to mSharedPreferences at once.
 */
public class DefaultUserInfoManager implements IUserInfoManager {

    /**
     * Key for storing register confirm status
     */
    private static final String PREFERENCE_EXPECTING_CONFIRM_REGISTER = "ru.ralvodex.myugra.preference.EXPECTING_CONFIRM_REGISTER";

    /**
     * Key for storing email if an operation is awaiting confirmation
     */
    private static final String PREFERENCE_CONFIRM_OPERATION_EMAIL = "ru.ralvodex.myugra.preference.CONFIRM_OPERATION_EMAIL";

    /**
     * Key for storing edit email confirm status
     */
    private static final String PREFERENCE_EXPECTING_CONFIRM_EDIT_EMAIL = "ru.ralvodex.myugra.preference.EXPECTING_EDIT_EMAIL";

    /**
     * Holds the token written by the login paths and guestLogin. The constructor reads it back,
     * and logoutInternal removes it.
     */
    private static final String PREFERENCE_ACCESS_TOKEN = "ru.ralvodex.myugra.preference.ACCESS_TOKEN";

    /**
     * Holds the persisted form of mExpectingConfirmRestorePassword, rewritten on every call to
     * setExpectingConfirmRestorePassword.
     */
    private static final String PREFERENCE_EXPECTING_CONFIRM_RESTORE_PASSWORD = "ru.ralvodex.myugra.preference.EXPECTING_CONFIRM_RESTORE_PASSWORD";

    /**
     * Holds the AuthType ordinal written by writeAuthType. The constructor reads it only when the
     * key exists, so a fresh install leaves mAuthType null.
     */
    private static final String PREFERENCE_AUTH_TYPE = "ru.ralvodex.myugra.preference.AUTH_TYPE";

    /**
     * Network client for handling user-related requests
     */
    private final IUserInfoNetworkClient mNetworkClient;

    /**
     * Catalog parser for retrieving entities from network response
     */
    private final ICatalogParser mCatalogParser;

    /**
     * Shared preferences for storing user information
     */
    private final SharedPreferences mSharedPreferences;

    /**
     * Image manager for loading profile image
     */
    private final IImageManager mImageManager;

    /**
     * List of registered {@link ru.ralvodex.myugra.profile.IUserInfoManager.OnUserInfoStatusChangeListener}
     */
    private final List<OnUserInfoStatusChangeListener> mOnLoginStatusChangeListeners;

    /**
     * List of registered {@link ru.ralvodex.myugra.profile.IUserInfoManager.OnOperationListener}
     */
    private final List<OnOperationListener> mOnOperationListeners;

    /**
     * Runs every Async operation on a cached pool, so two Async calls started close together can
     * run at the same time in any order; nothing here queues them one after another.
     */
    private final Executor mExecutor;

    /**
     * Is bound to the main looper, so notifyOperationStart and notifyOperationFinish deliver
     * operation listener callbacks on the UI thread whatever thread the work ran on.
     */
    private final Handler mUiHandler;

    /**
     * Is client expecting confirmation of user register operation
     */
    private volatile boolean mExpectingConfirmRegister;

    /**
     * Is client expecting confirmation of user edit email operation
     */
    private volatile boolean mExpectingConfirmEditEmail;

    /**
     * Is client expecting confirmation of user restore password email operation
     */
    private volatile boolean mExpectingConfirmRestorePassword;

    /**
     * Constructor initializing default user info manager
     *
     * @param catalogParser     catalog parser for reading entities from network response
     * @param networkClient     network client for performing network requests
     * @param sharedPreferences shared preferences for storing user info
     * @param imageManager      image manager for storing profile image
     */
    public DefaultUserInfoManager(ICatalogParser catalogParser, IUserInfoNetworkClient networkClient, SharedPreferences sharedPreferences, IImageManager imageManager) {
        mCatalogParser = catalogParser;
        mNetworkClient = networkClient;
        mSharedPreferences = sharedPreferences;
        mImageManager = imageManager;
        mOnOperationListeners = new ArrayList<OnOperationListener>();
        mOnLoginStatusChangeListeners = new ArrayList<OnUserInfoStatusChangeListener>();
        // Uses a cached pool, which creates threads on demand and reuses idle ones, so a burst of
        // Async calls never waits for a free worker.
        mExecutor = Executors.newCachedThreadPool();
        mUiHandler = new Handler(Looper.getMainLooper());

        // Read user register confirm and login status
        mExpectingConfirmRegister = sharedPreferences.getBoolean(PREFERENCE_EXPECTING_CONFIRM_REGISTER, false);
        mExpectingConfirmEditEmail = sharedPreferences.getBoolean(PREFERENCE_EXPECTING_CONFIRM_EDIT_EMAIL, false);
        mExpectingConfirmRestorePassword = sharedPreferences.getBoolean(PREFERENCE_EXPECTING_CONFIRM_RESTORE_PASSWORD, false);
        // Reads null when no token was ever stored or after logout, which is the signed-out state
        // that getAccessToken reports.
        mAccessToken = sharedPreferences.getString(PREFERENCE_ACCESS_TOKEN, null);
        // Checks for the key first, because there is no stored value that means "no auth type",
        // and a missing key must leave mAuthType null rather than map the default 0 to a constant.
        if (mSharedPreferences.contains(PREFERENCE_AUTH_TYPE)) {
            // Read auth type
            final int index = mSharedPreferences.getInt(PREFERENCE_AUTH_TYPE, 0);
            // Maps the ordinal written by writeAuthType back to a constant, so changing the order
            // of the AuthType constants would change what stored sessions resolve to.
            mAuthType = IUserInfoManager.AuthType.getByIndex(index);
        }
        // Uses the presence of the user id key as the sign that a profile was saved.
        // SharedPreferences.Editor.putString with a null value removes the key, so a profile
        // written with a null id is not restored here.
        if (sharedPreferences.contains("ru.ralvodex.myugra.preference.USER_ID")) {
            // Read user information from preferences
            mMyUserInfo = new UserInfo();
            mMyUserInfo.id = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_ID", null);
            mMyUserInfo.firstName = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_FIRST_NAME", null);
            mMyUserInfo.lastName = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_LAST_NAME", null);
            mMyUserInfo.email = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_EMAIL", null);
            mMyUserInfo.phone = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_PHONE", null);
            mMyUserInfo.city = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_CITY", null);
            // Restores gender only when the key exists, because writeUserInfo removes it for a
            // null gender. valueOf needs the exact text that writeUserInfo stored with toString.
            if (sharedPreferences.contains("ru.ralvodex.myugra.preference.USER_GENDER")) {
                final String strGender = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_GENDER", null);
                mMyUserInfo.gender = UserInfo.Gender.valueOf(strGender);
            }
            if (sharedPreferences.contains("ru.ralvodex.myugra.preference.USER_BIRTHDATE")) {
                final String strBirthDate = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_BIRTHDATE", null);
                // Parses the same "dd.MM.yyyy" pattern that writeUserInfo writes, so a birth date
                // of 5 March 1990 is stored as "05.03.1990" and read back to that date.
                mMyUserInfo.birthDate = CalendarHelper.getDateTimeFromString(strBirthDate, "dd.MM.yyyy", false);
            }
            // Rebuilds the image descriptor only when the file name key exists. writeUserInfo
            // writes all four image keys together or removes them all, so this single key stands
            // for the whole group.
            if (sharedPreferences.contains("ru.ralvodex.myugra.preference.USER_IMAGE_FILE_NAME")) {
                mMyUserInfo.image = new ImageDescriptor();
                mMyUserInfo.image.id = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_IMAGE_ID", null);
                mMyUserInfo.image.host = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_IMAGE_HOST", null);
                mMyUserInfo.image.path = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_IMAGE_PATH", null);
                mMyUserInfo.image.fileName = sharedPreferences.getString("ru.ralvodex.myugra.preference.USER_IMAGE_FILE_NAME", null);
            }
        }

    }

    /**
     * Current session access token
     */
    private volatile String mAccessToken;

    @Override
    public String getAccessToken() {
        // Returns null while signed out, which is the value the logged-in requests then pass to
        // the network client.
        return mAccessToken;
    }

    /**
     * Changes only the in-memory token; unlike the login paths, it does not write
     * PREFERENCE_ACCESS_TOKEN, so the old stored value comes back on the next construction.
     */
    protected void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Stays null until writeAuthType runs after a successful login or guest login, and goes back
     * to null in logoutInternal.
     */
    private volatile AuthType mAuthType;

    @Override
    public AuthType getAuthType() {
        return mAuthType;
    }

    /**
     * Is replaced as a whole object by login, refresh, edit and image upload, never changed field
     * by field. Readers on other threads therefore see either the old or the new record.
     */
    private volatile UserInfo mMyUserInfo;

    @Override
    public UserInfo getMyUserInfo() {
        return mMyUserInfo;
    }

    /**
     * Sets only the in-memory record; nothing is written to preferences, so a restart restores
     * whatever writeUserInfo last stored.
     */
    protected void setMyUserInfo(UserInfo myUserInfo) {
        mMyUserInfo = myUserInfo;
    }

    /**
     * Sends the registration, then reads only a server code from the reply. A reply that needs
     * email confirmation starts the pending register flow, while other codes are just passed back
     * in serverCode.
     */
    @Override
    public OperationResult<Boolean> registerUserInfo(UserInfo userInfo, String password, String confirmPassword) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.registerUserInfo(userInfo, password, confirmPassword);
            int serverCode = mCatalogParser.parseServerCode(responseString);
            // Treats both confirmation-required and email-not-confirmed as pending, so registering
            // an address that is already registered but unconfirmed also waits for
            // confirmRegisterUserInfo.
            if (serverCode == ServerCodes.CODE_CONFIRMATION_REQUIRED || serverCode == ServerCodes.CODE_EMAIL_NOT_CONFIRMED) {
                // Mark this to receive notification when user will confirm its email
                setExpectingConfirmRegister(true);
                // Saves the address under the key shared by all three confirm flows, where
                // getConfirmOperationEmail reads it until a confirm or reset removes it.
                mSharedPreferences.edit().putString(PREFERENCE_CONFIRM_OPERATION_EMAIL, userInfo.email).commit();
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    /**
     * Returns at once. The worker posts OPERATION_REGISTER start, runs the blocking call and posts
     * finish with its result, and both posts go through the same Handler so listeners get start
     * before finish.
     */
    @Override
    public void registerUserInfoAsync(final UserInfo userInfo, final String password, final String confirmPassword) {
        class RegisterUserInfo implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_REGISTER);
                OperationResult<Boolean> result = registerUserInfo(userInfo, password, confirmPassword);
                notifyOperationFinish(IUserInfoManager.OPERATION_REGISTER, result);
            }
        }
        mExecutor.execute(new RegisterUserInfo());
    }

    /**
     * Clears the pending register flag only on CODE_OK, so a wrong token or a network failure
     * leaves the flag and the saved email in place for another try.
     */
    @Override
    public OperationResult<Boolean> confirmRegisterUserInfo(String email, String confirmToken) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.confirmRegisterUserInfo(email, confirmToken);
            int serverCode = mCatalogParser.parseServerCode(responseString);
            if (serverCode == ServerCodes.CODE_OK) {
                setExpectingConfirmRegister(false);
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void confirmRegisterUserInfoAsync(final String email, final String confirmToken) {
        class ConfirmRegisterInfo implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_CONFIRM_REGISTER);
                OperationResult<Boolean> result = confirmRegisterUserInfo(email, confirmToken);
                notifyOperationFinish(IUserInfoManager.OPERATION_CONFIRM_REGISTER, result);
            }
        }
        mExecutor.execute(new ConfirmRegisterInfo());
    }

    /**
     * Reads the flag restored by the constructor, so a pending registration survives an app
     * restart.
     */
    @Override
    public boolean isExpectingConfirmRegister() {
        return mExpectingConfirmRegister;
    }

    /**
     * Clears the flag without a server call, which also removes the shared pending email as
     * setExpectingConfirmRegister does for false.
     */
    @Override
    public void resetExpectingConfirmRegister() {
        setExpectingConfirmRegister(false);
    }

    /**
     * Update and store is expecting status for register operation confirmation
     *
     * @param expectingConfirmRegister whether register confirmation is expected
     */
    private void setExpectingConfirmRegister(boolean expectingConfirmRegister) {
        mExpectingConfirmRegister = expectingConfirmRegister;
        mSharedPreferences.edit().putBoolean(PREFERENCE_EXPECTING_CONFIRM_REGISTER, mExpectingConfirmRegister).commit();
        // Removes the email shared by all three flows whenever this flag turns false, whether or
        // not an edit-email or restore-password confirmation is still pending.
        if (!mExpectingConfirmRegister) {
            // Remove confirm e-mail if there is no more awaiting confirm operations
            mSharedPreferences.edit().remove(PREFERENCE_CONFIRM_OPERATION_EMAIL).commit();
        }
    }

    /**
     * Sends the email credentials, then lets loginWithAccessTokenIfPossible store the token and
     * profile. It records AuthType.EMAIL only when the returned code is CODE_OK.
     */
    @Override
    public OperationResult<Boolean> login(String email, String password, String deviceId) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();

        try {
            String responseString = mNetworkClient.login(email, password, deviceId);
            // Passes ParserException, NetworkUnavailableException and LowConnectionException from
            // the follow-up profile request up to the catch blocks below, so a failure there
            // becomes a client code.
            int serverCode = loginWithAccessTokenIfPossible(responseString);
            if (serverCode == ServerCodes.CODE_OK) {
                writeAuthType(AuthType.EMAIL);
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    /**
     * Common private method that makes simple login, fb login or vk login with given accessTokenResponseString.
     *
     * @param accessTokenResponseString accessTokenResponseString
     */
    private int loginWithAccessTokenIfPossible(String accessTokenResponseString) throws ParserException, NetworkUnavailableException, LowConnectionException {
        // Starts from CODE_OK, which is returned unchanged when parseAccessToken succeeds. Only a
        // reply the token parser rejects is read again for its server code.
        String accessToken = null;
        int serverCode = ServerCodes.CODE_OK;
        try {
            // Get access token
            accessToken = mCatalogParser.parseAccessToken(accessTokenResponseString);
        } catch (ParserException e) {
            // Reads the code from the same reply. If this parse also fails, its ParserException
            // leaves the method and the caller reports CODE_PARSER_EXCEPTION.
            serverCode = mCatalogParser.parseServerCode(accessTokenResponseString);
        }

        if (accessToken != null) {
            // We've got it, now make another request to get user information
            String responseString = mNetworkClient.retrieveUserInfo(null, accessToken);
            UserInfo userInfo = mCatalogParser.parseUserInfo(responseString);

            // Store access token in shared preferences
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // Commits the token before writeUserInfo, in its own editor, so both are on disk
            // before the in-memory fields change and listeners are told.
            editor.putString(PREFERENCE_ACCESS_TOKEN, accessToken);
            editor.commit();

            writeUserInfo(userInfo);
            // Publishes the token and profile to the volatile fields only after both are
            // persisted, so getters never report a session that a restart would lose.
            mAccessToken = accessToken;
            mMyUserInfo = userInfo;

            // Notify listeners that we've got user access token
            for (OnUserInfoStatusChangeListener listener : mOnLoginStatusChangeListeners) {
                listener.onLogin(this, userInfo);
            }

            // Clear cached favorite entries
            userInfo.clearFavoritesList();
        }

        return serverCode;
    }

    /**
     * Runs login on the pool and reports it to operation listeners as OPERATION_LOGIN through the
     * main-thread Handler.
     */
    @Override
    public void loginAsync(final String email, final String password, final String deviceId) {

        class Login implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_LOGIN);
                OperationResult<Boolean> result = login(email, password, deviceId);
                notifyOperationFinish(IUserInfoManager.OPERATION_LOGIN, result);
            }
        }
        mExecutor.execute(new Login());
    }

    /**
     * Sends the Facebook session instead of credentials, then follows the same token and profile
     * path as email login. It records AuthType.FACEBOOK only on CODE_OK.
     */
    @Override
    public OperationResult<Boolean> loginByFacebook(Session session, String deviceId) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.loginByFacebook(session, deviceId);
            int serverCode = loginWithAccessTokenIfPossible(responseString);
            if(serverCode == ServerCodes.CODE_OK) {
                writeAuthType(AuthType.FACEBOOK);
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    /**
     * Reports as OPERATION_SOCIAL_SERVICE_LOGIN, the same operation id that the VK login uses, so
     * listeners cannot tell the two apart by id.
     */
    @Override
    public void loginByFacebookAsync(final Session session, final String deviceId) {
        class FacebookLogin implements Runnable {
            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_SOCIAL_SERVICE_LOGIN);
                OperationResult<Boolean> result = loginByFacebook(session, deviceId);
                notifyOperationFinish(IUserInfoManager.OPERATION_SOCIAL_SERVICE_LOGIN, result);
            }
        }
        mExecutor.execute(new FacebookLogin());
    }

    /**
     * Sends only the device id for VK login, then follows the same token and profile path. It
     * records AuthType.VK only on CODE_OK.
     */
    @Override
    public OperationResult<Boolean> loginByVk(String deviceId) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.loginByVk(deviceId);
            int serverCode = loginWithAccessTokenIfPossible(responseString);
            if(serverCode == ServerCodes.CODE_OK) {
                writeAuthType(AuthType.VK);
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void loginByVkAsync(final String deviceId) {
        class VkLogin implements Runnable {
            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_SOCIAL_SERVICE_LOGIN);
                OperationResult<Boolean> result = loginByVk(deviceId);
                notifyOperationFinish(IUserInfoManager.OPERATION_SOCIAL_SERVICE_LOGIN, result);
            }
        }
        mExecutor.execute(new VkLogin());
    }

    /**
     * Reloads the profile with the current token and replaces the stored and in-memory record.
     * Unlike most operations, it reads a server code only when parsing fails.
     */
    @Override
    public OperationResult<Boolean> refreshUserInfo() {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        // Declares the reply outside the try so that the parser-exception handler can still read
        // the raw response.
        String responseString = null;
        try {
            responseString = mNetworkClient.retrieveUserInfo(null, mAccessToken);
            UserInfo userInfo = mCatalogParser.parseUserInfo(responseString);

            // Notify listeners that user information was refreshed
            for (OnUserInfoStatusChangeListener listener : mOnLoginStatusChangeListeners) {
                listener.onRefreshUserInfo(this, userInfo);
            }

            userInfo.clearFavoritesList();
            // Write user info on disk
            writeUserInfo(userInfo);
            mMyUserInfo = userInfo;
        } catch (ParserException e) {
            // Hands the raw reply to AppUtils.handleParserException, which fills the result from
            // the catalog parser instead of the fixed CODE_PARSER_EXCEPTION used elsewhere.
            AppUtils.handleParserException(result, mCatalogParser, responseString);
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    /**
     * Sends the edited profile with the current token. On CODE_OK it persists and keeps the
     * caller's own object, not a record re-read from the server.
     */
    @Override
    public OperationResult<Boolean> editUserInfo(UserInfo userInfo) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.editUserInfo(userInfo, mAccessToken);
            int serverCode = mCatalogParser.parseServerCode(responseString);
            if (serverCode == ServerCodes.CODE_OK) {
                // Stores the caller's object only after the server accepts it, so a rejected edit
                // leaves both disk and memory on the previous profile.
                writeUserInfo(userInfo);
                mMyUserInfo = userInfo;
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void editUserInfoAsync(final UserInfo userInfo) {
        class EditUserInfo implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_EDIT_USER_INFO);
                OperationResult<Boolean> result = editUserInfo(userInfo);
                notifyOperationFinish(IUserInfoManager.OPERATION_EDIT_USER_INFO, result);
            }
        }
        mExecutor.execute(new EditUserInfo());
    }

    /**
     * Asks the server to move the account to a new address. Only a confirmation-required reply
     * starts the pending edit-email flow and saves the new address as the pending email.
     */
    @Override
    public OperationResult<Boolean> editEmail(String newEmail, String password) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.editEmail(newEmail, password, mAccessToken);
            int serverCode = mCatalogParser.parseServerCode(responseString);
            if (serverCode == ServerCodes.CODE_CONFIRMATION_REQUIRED) {
                // Wait for client to confirm user edit e-mail operation
                setExpectingConfirmEditEmail(true);
                mSharedPreferences.edit().putString(PREFERENCE_CONFIRM_OPERATION_EMAIL, newEmail).commit();
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void editEmailAsync(final String newEmail, final String password) {
        class EditEmail implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_EDIT_EMAIL);
                OperationResult<Boolean> result = editEmail(newEmail, password);
                notifyOperationFinish(IUserInfoManager.OPERATION_EDIT_EMAIL, result);
            }
        }
        mExecutor.execute(new EditEmail());
    }

    /**
     * Confirms the email change with the token from the confirmation message. On CODE_OK it clears
     * the pending flag and then signs the user out locally.
     */
    @Override
    public OperationResult<Boolean> confirmEditEmail(String confirmToken) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.confirmEditEmail(confirmToken, mAccessToken);
            int serverCode = mCatalogParser.parseServerCode(responseString);
            if (serverCode == ServerCodes.CODE_OK) {
                // Clears the flag before logoutInternal, so listeners called from logout already
                // see isExpectingConfirmEditEmail as false.
                setExpectingConfirmEditEmail(false);
                // E-mail changed, log the user out
                logoutInternal();
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void confirmEditEmailAsync(final String confirmToken) {
        class ConfirmEditEmail implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL);
                OperationResult<Boolean> result = confirmEditEmail(confirmToken);
                notifyOperationFinish(IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL, result);
            }
        }
        mExecutor.execute(new ConfirmEditEmail());
    }

    @Override
    public boolean isExpectingConfirmEditEmail() {
        // Reads the flag restored by the constructor, so a pending email change survives an app
        // restart.
        return mExpectingConfirmEditEmail;
    }

    @Override
    public void resetExpectingConfirmEditEmail() {
        setExpectingConfirmEditEmail(false);
    }

    /**
     * Update and store is expecting status for edit email operation confirmation
     *
     * @param expectingConfirmEditEmail whether edit email confirmation is expected
     */
    private void setExpectingConfirmEditEmail(boolean expectingConfirmEditEmail) {
        mExpectingConfirmEditEmail = expectingConfirmEditEmail;
        mSharedPreferences.edit().putBoolean(PREFERENCE_EXPECTING_CONFIRM_EDIT_EMAIL, mExpectingConfirmEditEmail).commit();
        // Removes the email shared by all three flows whenever this flag turns false, independent
        // of the register and restore-password flags.
        if (!mExpectingConfirmEditEmail) {
            // Remove confirm e-mail if there is no more awaiting confirm operations
            mSharedPreferences.edit().remove(PREFERENCE_CONFIRM_OPERATION_EMAIL).commit();
        }
    }

    /**
     * Changes the password with the current token and only reports the server code. No local state
     * or preference is touched, whatever the result.
     */
    @Override
    public OperationResult<Boolean> editPassword(String newPassword, String password) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.editPassword(newPassword, password, mAccessToken);
            result.serverCode = mCatalogParser.parseServerCode(responseString);
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void editPasswordAsync(final String newPassword, final String password) {
        class EditPassword implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_EDIT_PASSWORD);
                OperationResult<Boolean> result = editPassword(newPassword, password);
                notifyOperationFinish(IUserInfoManager.OPERATION_EDIT_PASSWORD, result);
            }
        }
        mExecutor.execute(new EditPassword());
    }

    /**
     * Uploads the image from the given Uri. On CODE_OK it re-reads the profile so the new image
     * descriptor comes from the server, then copies the picked bitmap into the image manager under
     * that descriptor.
     */
    @Override
    public OperationResult<Boolean> loadImage(Context context, Uri imageUri) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.loadImage(imageUri, mAccessToken);
            // Logs the raw upload reply through Debug before parsing it.
            Debug.logMessage(this, "load image respons = " + responseString);

            int serverCode = mCatalogParser.parseServerCode(responseString);
            if (serverCode == ServerCodes.CODE_OK) {
                // Retrieve updated user information
                responseString = mNetworkClient.retrieveUserInfo(null, mAccessToken);
                UserInfo userInfo = mCatalogParser.parseUserInfo(responseString);

                // Write user info on disk
                writeUserInfo(userInfo);
                mMyUserInfo = userInfo;

                // Copies the picked image from the content resolver, so the profile image can be
                // shown locally for the descriptor the server just returned. This runs after
                // mMyUserInfo is replaced.
                mImageManager.copyImageBitmapFromUri(context.getContentResolver(), mMyUserInfo.image, imageUri);
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void loadImageAsync(final Context context, final Uri imageUri) {
        class LoadImage implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_LOAD_IMAGE);
                OperationResult<Boolean> result = loadImage(context, imageUri);
                notifyOperationFinish(IUserInfoManager.OPERATION_LOAD_IMAGE, result);
            }
        }
        mExecutor.execute(new LoadImage());
    }

    /**
     * Starts password recovery for an address without an access token. A confirmation-required
     * reply sets the pending restore flag and saves that address as the pending email.
     */
    @Override
    public OperationResult<Boolean> restorePassword(String email, String deviceId) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.restorePassword(email, deviceId);
            int serverCode = mCatalogParser.parseServerCode(responseString);
            if (serverCode == ServerCodes.CODE_CONFIRMATION_REQUIRED) {
                // Wait for client to confirm restore password operation
                setExpectingConfirmRestorePassword(true);
                mSharedPreferences.edit().putString(PREFERENCE_CONFIRM_OPERATION_EMAIL, email).commit();
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void restorePasswordAsync(final String email, final String deviceId) {
        class RestorePassword implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_RESTORE_PASSWORD);
                OperationResult<Boolean> result = restorePassword(email, deviceId);
                notifyOperationFinish(IUserInfoManager.OPERATION_RESTORE_PASSWORD, result);
            }
        }
        mExecutor.execute(new RestorePassword());
    }

    /**
     * Confirms recovery with the email and token. It clears the pending restore flag, and so the
     * shared email, only on CODE_OK.
     */
    @Override
    public OperationResult<Boolean> confirmRestorePassword(String email, String confirmToken) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String responseString = mNetworkClient.confirmRestorePassword(email, confirmToken);
            int serverCode = mCatalogParser.parseServerCode(responseString);
            if (serverCode == ServerCodes.CODE_OK) {
                setExpectingConfirmRestorePassword(false);
            }
            result.serverCode = serverCode;
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    /**
     * Fetches the agreement text into resultObject. On success no serverCode is set, so callers
     * check clientCode and resultObject.
     */
    @Override
    public OperationResult<String> agreement() {
        OperationResult<String> result = new OperationResult<String>();
        try {
            String responseString = mNetworkClient.agreement();
            result.resultObject = mCatalogParser.parseAggrement(responseString);
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    /**
     * Runs confirmRestorePassword on the pool and reports it as
     * OPERATION_CONFIRM_RESTORE_PASSWORD.
     */
    @Override
    public void confirmRestorePasswordAsync(final String email, final String confirmToken) {
        class ConfirmRestorePassword implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_CONFIRM_RESTORE_PASSWORD);
                OperationResult<Boolean> result = confirmRestorePassword(email, confirmToken);
                notifyOperationFinish(IUserInfoManager.OPERATION_CONFIRM_RESTORE_PASSWORD, result);
            }
        }
        mExecutor.execute(new ConfirmRestorePassword());
    }

    @Override
    public boolean isExpectingConfirmRestorePassword() {
        // Reads the flag restored by the constructor, so a pending password restore survives an
        // app restart.
        return mExpectingConfirmRestorePassword;
    }

    @Override
    public void resetExpectingConfirmRestorePassword() {
        setExpectingConfirmRestorePassword(false);
    }

    /**
     * Update and store is expecting status for restore password operation confirmation
     *
     * @param expectingConfirmRestorePassword whether restore password confirmation is expected
     */
    private void setExpectingConfirmRestorePassword(boolean expectingConfirmRestorePassword) {
        mExpectingConfirmRestorePassword = expectingConfirmRestorePassword;
        mSharedPreferences.edit().putBoolean(PREFERENCE_EXPECTING_CONFIRM_RESTORE_PASSWORD, mExpectingConfirmRestorePassword).commit();
        if (!mExpectingConfirmRestorePassword) {
            // Removes the email shared by all three flows whenever this flag turns false,
            // independent of the other two flags.
            mSharedPreferences.edit().remove(PREFERENCE_CONFIRM_OPERATION_EMAIL).commit();
        }
    }

    /**
     * Signs out only on this device and always returns CODE_OK, since nothing can fail without a
     * network request.
     */
    @Override
    public OperationResult<Boolean> logout() {
        OperationResult<Boolean> result = new OperationResult<Boolean>();

        // Logout locally, without any server request
        result.serverCode = ServerCodes.CODE_OK;

        // Logout
        logoutInternal();
        return result;
    }

    /**
     * Notifies listeners and removes all locally stored user data
     */
    private void logoutInternal() {
        // Calls onLogout on the current thread before anything is cleared, so listeners can still
        // read the token and profile during the callback.
        for (OnUserInfoStatusChangeListener listener : mOnLoginStatusChangeListeners) {
            listener.onLogout(this);
        }

        // Remove all local user storage
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Removes the profile and image keys listed in PreferenceKeys, then the session keys, all
        // in one editor committed once. The three pending-confirmation flags are not removed here.
        for (String preferenceKey : PreferenceKeys.USER_PREFERENCE_KEYS) {
            editor.remove(preferenceKey);
        }
        for (String preferenceKey : PreferenceKeys.USER_IMAGE_PREFERENCE_KEYS) {
            editor.remove(preferenceKey);
        }
        editor.remove(PREFERENCE_ACCESS_TOKEN);
        editor.remove(PREFERENCE_CONFIRM_OPERATION_EMAIL);
        editor.remove(PREFERENCE_AUTH_TYPE);
        editor.commit();

        // Clears memory only after the commit, so a restart after this point finds no stored
        // session either.
        mAccessToken = null;
        mMyUserInfo = null;
        mAuthType = null;
    }

    /**
     * Runs logout on the pool and reports it as OPERATION_LOGOUT through the main-thread Handler.
     */
    @Override
    public void logoutAsync() {
        class Logout implements Runnable {

            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_LOGOUT);
                OperationResult<Boolean> result = logout();
                notifyOperationFinish(IUserInfoManager.OPERATION_LOGOUT, result);
            }
        }
        mExecutor.execute(new Logout());
    }

    /**
     * Signs in through the ordinary login request with fixed guest credentials. On a token it
     * stores only the token and AuthType.GUEST; no profile is fetched and no onLogin listener is
     * called.
     */
    @Override
    public OperationResult<Boolean> guestLogin(String deviceId) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        String responseString = null;
        try {
            responseString = mNetworkClient.login("guest@guest", "guest", deviceId);
            String  accessToken = mCatalogParser.parseAccessToken(responseString);
            // Leaves every field and preference unchanged when the parser returns a null token
            // without throwing.
            if (accessToken != null) {
                // Store access token in shared preferences
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(PREFERENCE_ACCESS_TOKEN, accessToken);
                editor.commit();
                mAccessToken = accessToken;
                writeAuthType(AuthType.GUEST);
            }
        } catch (ParserException e) {
            // Lets the parser-exception handler read the raw reply. The reply stays null if the
            // request itself threw before returning.
            AppUtils.handleParserException(result, mCatalogParser, responseString);
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    /**
     * Reports as OPERATION_GUEST, and the result delivered to listeners is whatever guestLogin
     * filled in.
     */
    @Override
    public void guestLoginAsync(final String deviceId) {
        class GuestLogin implements Runnable {
            @Override
            public void run() {
                notifyOperationStart(IUserInfoManager.OPERATION_GUEST);
                OperationResult<Boolean> result = guestLogin(deviceId);
                notifyOperationFinish(IUserInfoManager.OPERATION_GUEST, result);
            }
        }
        mExecutor.execute(new GuestLogin());
    }

    /**
     * Reads the pending email straight from preferences, so it is null when no confirm flow saved
     * one or after a confirm, reset or logout removed it.
     */
    @Override
    public String getConfirmOperationEmail() {
        return mSharedPreferences.getString(PREFERENCE_CONFIRM_OPERATION_EMAIL, null);
    }

    @Override
    public void registerOnOperationListener(OnOperationListener listener) {
        // Adds to a plain list, so a listener registered twice is called twice.
        // unregisterOnOperationListener removes one occurrence per call.
        mOnOperationListeners.add(listener);
    }

    @Override
    public void unregisterOnOperationListener(OnOperationListener listener) {
        mOnOperationListeners.remove(listener);
    }

    @Override
    public void registerOnLoginStatusChangeListener(OnUserInfoStatusChangeListener listener) {
        // Adds to a plain list that login, refresh and logout iterate on their own thread, so a
        // listener registered twice is called twice.
        mOnLoginStatusChangeListeners.add(listener);
    }

    @Override
    public void unregisterOnLoginStatusChangeListener(OnUserInfoStatusChangeListener listener) {
        mOnLoginStatusChangeListeners.remove(listener);
    }

    /**
     * Writes every profile field in one editor and commits once. putString with null removes a
     * key, so fields the new record lacks do not keep stale values.
     */
    private void writeUserInfo(UserInfo userInfo) {
        // Store user information in shared preferences
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("ru.ralvodex.myugra.preference.USER_ID", userInfo.id);
        editor.putString("ru.ralvodex.myugra.preference.USER_FIRST_NAME", userInfo.firstName);
        editor.putString("ru.ralvodex.myugra.preference.USER_LAST_NAME", userInfo.lastName);
        editor.putString("ru.ralvodex.myugra.preference.USER_EMAIL", userInfo.email);
        editor.putString("ru.ralvodex.myugra.preference.USER_PHONE", userInfo.phone);
        editor.putString("ru.ralvodex.myugra.preference.USER_CITY", userInfo.city);
        // Removes gender and birth date explicitly when they are missing, so the constructor's
        // contains checks see them as absent and leave those fields null.
        if (userInfo.gender != null) {
            editor.putString("ru.ralvodex.myugra.preference.USER_GENDER", userInfo.gender.toString());
        } else {
            editor.remove("ru.ralvodex.myugra.preference.USER_GENDER");
        }
        if (userInfo.birthDate != null) {
            String strBirthDate = CalendarHelper.getStringFromDateTime(userInfo.birthDate, "dd.MM.yyyy", false);
            editor.putString("ru.ralvodex.myugra.preference.USER_BIRTHDATE", strBirthDate);
        } else {
            editor.remove("ru.ralvodex.myugra.preference.USER_BIRTHDATE");
        }
        // Writes or removes all four image keys together, which keeps the constructor's file-name
        // check in step with the rest of the image fields.
        if (userInfo.image != null) {
            editor.putString("ru.ralvodex.myugra.preference.USER_IMAGE_ID", userInfo.image.id);
            editor.putString("ru.ralvodex.myugra.preference.USER_IMAGE_HOST", userInfo.image.host);
            editor.putString("ru.ralvodex.myugra.preference.USER_IMAGE_PATH", userInfo.image.path);
            editor.putString("ru.ralvodex.myugra.preference.USER_IMAGE_FILE_NAME", userInfo.image.fileName);
        } else {
            for (String preferenceKey : PreferenceKeys.USER_IMAGE_PREFERENCE_KEYS) {
                editor.remove(preferenceKey);
            }
        }
        editor.commit();
    }

    /**
     * Updates memory and preferences together. Every caller passes a constant, which the ordinal
     * call needs to be non-null.
     */
    private void writeAuthType(AuthType authType) {
        mAuthType = authType;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Stores the enum position, for example 0 for the first constant, which the constructor
        // turns back into a constant with getByIndex.
        editor.putInt(PREFERENCE_AUTH_TYPE, mAuthType.ordinal());
        editor.commit();
    }

    /**
     * Posts the start callback to the main looper instead of calling it here, so listeners run on
     * the UI thread. The operation may already be running when they are called.
     */
    private void notifyOperationStart(int operation) {
        class NotifyOperationStart implements Runnable {

            @Override
            public void run() {
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationStart(DefaultUserInfoManager.this, operation);
                }
            }
        }
        // Queues this post before the matching finish post on the same Handler, so each listener
        // sees start before finish for one Async call.
        mUiHandler.post(new NotifyOperationStart());
    }

    /**
     * Passes the same result object that the blocking call returned, unchanged, to every operation
     * listener on the UI thread.
     */
    private void notifyOperationFinish(final int operation, final OperationResult<Boolean> result) {
        class NotifyOperationFinish implements Runnable {

            @Override
            public void run() {
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationFinish(DefaultUserInfoManager.this, operation, result);
                }
            }
        }
        // Runs after any earlier start post, and listener list changes made before the post runs
        // affect who is notified.
        mUiHandler.post(new NotifyOperationFinish());
    }
}

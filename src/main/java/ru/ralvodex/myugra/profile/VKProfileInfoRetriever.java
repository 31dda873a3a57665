/*
 * Requests a VK user profile through users.get with a fixed field list and maps the first returned
 * user into a UserInfo. The comma-joined field string is built once in the static block.
 * retrieveVkUserInfo starts the request operation, reads its parsed model, and turns a null or
 * empty result into NetworkUnavailableException. Optional fields are copied only when present. The
 * avatar URL goes into a SocialUserInfo, which is registered on the UserInfo under the key
 * "vkontakte".
 */
package ru.ralvodex.myugra.profile;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.httpClient.VKModelOperation;
import com.vk.sdk.api.methods.VKApiUsers;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.ralvodex.myugra.entities.SocialUserInfo;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.CalendarHelper;

public final class VKProfileInfoRetriever {
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String PHOTO = "photo_max_orig";
    private static final String CITY = "city";
    private static final String GENDER = "sex";
    private static final String BIRTH_DATE = "bdate";
    /**
     * The order here sets the order of names in FIELDS_AS_STRING, which is sent as the request's
     * fields parameter.
     */
    private static final String[] FIELDS = {FIRST_NAME, LAST_NAME, PHOTO, CITY, GENDER, BIRTH_DATE};
    private static final String FIELDS_AS_STRING;

    static {
        // Joins FIELDS with commas and no trailing comma, giving
        // "first_name,last_name,photo_max_orig,city,sex,bdate".
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : FIELDS) {
            if (!first) {
                sb.append(",");
            }
            first = false;
            sb.append(s);
        }
        FIELDS_AS_STRING = sb.toString();
    }

    public static UserInfo retrieveVkUserInfo() throws NetworkUnavailableException{
        //request to vk
        VKApiUsers vkApiUsers = new VKApiUsers();
        VKParameters vkParams = VKParameters.from("fields", FIELDS_AS_STRING);
        VKRequest vkRequest = vkApiUsers.get(vkParams);
        vkRequest.setModelClass(VKUsersArray.class);
        // The cast relies on getOperation() returning a VKModelOperation, whose parsedModel is
        // read right after start().
        VKModelOperation vkOperation = (VKModelOperation) vkRequest.getOperation();

        vkOperation.start();
        VKUsersArray vkUsers = (VKUsersArray) vkOperation.parsedModel;
        if (vkUsers == null || vkUsers.isEmpty()) {
            throw new NetworkUnavailableException();
        }

        // Only the first user is read; any further entries are ignored.
        VKApiUserFull vkUser = vkUsers.get(0);

        // parse response
        UserInfo userInfo = new UserInfo();

        userInfo.id = String.valueOf(vkUser.id);
        userInfo.firstName = vkUser.first_name;
        userInfo.lastName = vkUser.last_name;
        // A birth date that does not match dd.MM.yyyy throws ParseException and leaves birthDate
        // unset. For example, "1.2.1993" parses, while "1.2" with no year fails. Locale.US keeps
        // parsing independent of the device locale.
        if (vkUser.bdate != null) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                userInfo.birthDate = CalendarHelper.convertDateToDateTime(formatter.parse(vkUser.bdate),
                        false); //vkUser.bdate = "1.2.1993"
            } catch (ParseException e) {
                // do nothing
            }
        }
        if (vkUser.city != null) {
            userInfo.city = vkUser.city.title;
        }
        // A sex value of 2 maps to MALE and 1 maps to FEMALE; any other value, such as 0, leaves
        // gender unset.
        if (vkUser.sex == 2) {
            userInfo.gender = UserInfo.Gender.MALE;
        } else if (vkUser.sex == 1) {
            userInfo.gender = UserInfo.Gender.FEMALE;
        }

        SocialUserInfo socialInfo = new SocialUserInfo();
        socialInfo.avatarImageUrl = vkUser.photo_max_orig;
        userInfo.addSocialInfo("Vkontakte".toLowerCase(Locale.US),
                socialInfo);

        return userInfo;
    }
}

/*
 * Turns JSON text into the app's entity objects by two routes. The city pack and card feeds are
 * streamed with android.util.JsonReader. Each private read method consumes exactly one value,
 * recursing from pack to cities, categories, subcategories and cards, and skips any value it does
 * not recognise so the cursor stays aligned. Other responses are loaded into org.json trees and
 * passed to static helpers that use get calls for required keys and opt calls for optional ones.
 * Static maps built at class load translate wire strings into enums, calendar days and service
 * names, and the class holds no other fields.
 */
package ru.ralvodex.myugra.entities.parser;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import hirondelle.date4j.DateTime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralvodex.myugra.entities.Address;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.Banner;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.CityPackVersionResponse;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.GlobalSetting;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.MyFellowTravelsList;
import ru.ralvodex.myugra.entities.NotificationDescriptor;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.PictureOfTheDay;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.PublicationList;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyHistory;
import ru.ralvodex.myugra.entities.Review;
import ru.ralvodex.myugra.entities.ReviewUserList;
import ru.ralvodex.myugra.entities.SearchNetworkResult;
import ru.ralvodex.myugra.entities.SocialServices;
import ru.ralvodex.myugra.entities.SocialUserInfo;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.entities.WeatherDayInfo;
import ru.ralvodex.myugra.entities.WorkTimeInterval;
import ru.ralvodex.myugra.entities.WorkTimeWeek;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.Debug;

/**
 * Class for parsing JSON objects to entities
 */
public final class JsonCatalogParser implements ICatalogParser {

    /**
     * Reads a flat object with a required boolean under "update" and a required string under
     * "version". A missing or mistyped key raises JSONException, which leaves as a ParserException
     * with the cause attached.
     */
    @Override
    public CityPackVersionResponse parseCityPackVersionResponse(String source) throws ParserException {
        try {
            final JSONObject jsonCityPackVersion = new JSONObject(source);

            final CityPackVersionResponse cityPackVersionResponse = new CityPackVersionResponse();

            cityPackVersionResponse.needUpdate = jsonCityPackVersion.getBoolean(KEY_UPDATE);
            cityPackVersionResponse.version = jsonCityPackVersion.getString(KEY_VERSION);

            return cityPackVersionResponse;
        } catch (JSONException e) {
            throw new ParserException(e);
        }
        finally {
            // The collection request runs on both the success and the failure path. It is only a
            // hint to the runtime and has no effect on the returned value.
            System.gc();
        }
    }
    /**
     * Consumes one JSON array of city objects into a brand-new CityPack. readCityPack assigns this
     * pack over its own, so common categories are attached to the kept pack only when their keys
     * come after "cities" in the source object.
     */
    @NonNull
    private CityPack readCities(JsonReader reader) throws IOException {
        CityPack cityPack = new CityPack();

        reader.beginArray();
        // Cities are added in source order. hasNext turns false at the closing bracket, so an
        // empty array yields an empty pack.
        while (reader.hasNext()) {
            City city = readCity(reader);
            cityPack.addCity(city);
        }
        reader.endArray();

        return cityPack;
    }

    /**
     * Reads one city object field by field. Keys may arrive in any order. Each branch consumes
     * exactly one value, and the final else skips anything unrecognised, including whole nested
     * objects, so the reader sits at the next name after every pass.
     */
    private City readCity(JsonReader reader) throws IOException {
        City city = new City();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_ID)) {
                city.id = reader.nextString();
            } else if (name.equals(KEY_NAME)) {
                city.name = reader.nextString();
            } else if (name.equals(KEY_INFO)) {
                city.info = reader.nextString();
            } else if (name.equals(KEY_GEO)) {
                // The geo object is stored as read, without the validity check that readAddress
                // applies.
                city.geoPoint = readGeo(reader);
            } else if (name.equals(KEY_CATEGORIES) && reader.peek() != JsonToken.NULL) {
                readCategories(city, reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return city;
    }

    /**
     * Appends each category of the array to the city in source order. The caller has already ruled
     * out a null value.
     */
    private void readCategories(City city, JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            Category category = readCategory(reader);
            city.addCategory(category);
        }
        reader.endArray();
    }

    /**
     * Reads one category. Its parentId comes from the "city" key, so it holds the owning city's
     * id. sortOrder is read with nextInt, so it must be an integer, or a numeric string that fits
     * an int.
     */
    private Category readCategory(JsonReader reader) throws IOException {
        Category category = new Category();

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (name.equals(KEY_ID)) {
                category.id = reader.nextString();
            } else if (name.equals(KEY_CATEGORY_PARENT_ID)) {
                category.parentId = reader.nextString();
            } else if (name.equals(KEY_NAME)) {
                category.name = reader.nextString();
            } else if (name.equals(KEY_INFO)) {
                category.info = reader.nextString();
            } else if (name.equals(KEY_KEY)) {
                category.key = reader.nextString();
            } else if (name.equals(KEY_SORT_ORDER)) {
                category.sortOrder = reader.nextInt();
            } else if (name.equals(KEY_SUBCATEGORIES) && reader.peek() != JsonToken.NULL) {
                readSubCategories(category, reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return category;
    }

    private SubCategory readSubCategory(JsonReader reader) throws IOException {
        SubCategory subCategory = new SubCategory();

        // Three keys feed the parent links. "category" and "subcategory" both write parentId, and
        // "city" writes cityId. Values are stored as they arrive, so the later of category and
        // subcategory in the object wins: {"category":"c1","subcategory":"s1"} gives "s1", and the
        // reverse order gives "c1". A null category value falls to the else branch and is skipped.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_ID)) {
                subCategory.id = reader.nextString();
            } else if (name.equals(KEY_SUBCATEGORY_PARENT_ID)
                    && reader.peek() != JsonToken.NULL) {
                subCategory.parentId = reader.nextString();
            } else if (name.equals(KEY_CARD_PARENT_ID)) {
                String parentId = reader.nextString();
                if (parentId == null) {
                    parentId = subCategory.parentId;
                }
                subCategory.parentId = parentId;
            } else if (name.equals(KEY_CATEGORY_PARENT_ID)) {
                subCategory.cityId = reader.nextString();
            } else if (name.equals(KEY_NAME)) {
                subCategory.setName(reader.nextString());
            } else if (name.equals(KEY_KEY)) {
                subCategory.key = reader.nextString();
            } else if (name.equals(KEY_INFO)) {
                subCategory.info = reader.nextString();
            } else if (name.equals(KEY_SORT_ORDER)) {
                subCategory.sortOrder = reader.nextInt();
            } else if (name.equals(KEY_CARD_TYPE_NAME)) {
                subCategory.setCardTypeName(reader.nextString());
            } else if (name.equals(KEY_CARDS) && reader.peek() != JsonToken.NULL) {
                // Each card is tagged with subCategory.key as it stands at this moment. The tag is
                // therefore filled only when "key" precedes "cards" in the object.
                readeCards(subCategory, reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return subCategory;
    }

    private void readSubCategories(Category category, JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            SubCategory subCategory = readSubCategory(reader);
            category.addSubCategory(subCategory);
        }
        reader.endArray();
    }

    /**
     * Reads the cards array of a subcategory, tagging each card with the subcategory key and
     * appending it in order. Compare readCards, which builds an untagged list for feeds that have
     * no owning subcategory.
     */
    private void readeCards(SubCategory subCategory, JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            Card card = readeCard(reader);
            card.cardTag = subCategory.key;
            subCategory.addCard(card);
        }
        reader.endArray();
    }

    /**
     * Collects one array of card objects into a new list without tagging them. parseCards uses it
     * for the top-level "cards" feed.
     */
    private List<Card> readCards(JsonReader reader) throws IOException {
        List<Card> result = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Card card = readeCard(reader);
            result.add(card);
        }
        reader.endArray();

        return result;
    }

    /**
     * Reads one card object. Every name is first offered to readBaseEntity for the fields shared
     * with other entities. Only names it declines reach the card-specific branches below, so a key
     * must not be handled in both places.
     */
    private Card readeCard(JsonReader reader) throws IOException {
        Card card = new Card();

        reader.beginObject();
        while (reader.hasNext() && reader.peek() != JsonToken.NULL) {
            final String name = reader.nextName();
            // readBaseEntity returns true only after consuming the value. Continuing here stops
            // the chain below from reading or skipping a second value for the same name, which
            // would shift the cursor.
            if (readBaseEntity(card, reader, name)) {
                continue;
            }

            if (name.equals(KEY_CARD_PARENT_ID)) {
                card.parentId = reader.nextString();
            } else if (name.equals(KEY_DESCRIPTION)) {
                card.description = reader.nextString();
            } else if (name.equals(KEY_WORK_TIME) && reader.peek() != JsonToken.NULL) {
                card.workTime = readWorkTimes(reader);
            } else if (name.equals(KEY_LUNCH) && reader.peek() != JsonToken.NULL) {
                card.lunch = readWorkTimeInterval(reader);
            } else if (name.equals(KEY_PUBLICS) && reader.peek() != JsonToken.NULL) {
                // Publications arrive under "publics" as an object of named arrays, not as a flat
                // array. readPublicList merges them, and the merged list reaches the card in one
                // call.
                card.addPublicationList(readPublicList(reader));
            } else if (name.equals(KEY_AUDIO) && reader.peek() != JsonToken.NULL) {
                card.addAudioList(readAudioDescriptorList(reader));
            } else if (name.equals(KEY_ADDRESS) && reader.peek() != JsonToken.NULL) {
                card.address = readAddress(reader);
            } else if (name.equals(KEY_PHONES)) {
                card.phones = reader.nextString();
            } else if (name.equals(KEY_TICKET_PRICE)) {
                card.ticketPrice = reader.nextString();
            } else if (name.equals(KEY_PARKING)) {
                // Flags use nextBoolean, so the value must be a JSON boolean. Unlike the tree
                // parser, an absent flag leaves the field at whatever the new Card holds instead
                // of setting it to null.
                card.parking = reader.nextBoolean();
            } else if (name.equals(KEY_DISABLED_FACILITIES)) {
                card.disabledFacilities = reader.nextBoolean();
            } else if (name.equals(KEY_ACCEPTS_CREDIT_CARDS)) {
                card.acceptsCreditCards = reader.nextBoolean();
            } else if (name.equals(KEY_AVERAGE_ROOM_PRICE)) {
                card.averageRoomPrice = reader.nextString();
            } else if (name.equals(KEY_HAS_WIFI)) {
                card.hasWifi = reader.nextBoolean();
            } else if (name.equals(KEY_RESERVATION_RECOMMENDED)) {
                card.reservationRecommended = reader.nextBoolean();
            } else if (name.equals(KEY_RESERVATION_PHONE)) {
                card.reservationPhone = reader.nextString();
            } else if (name.equals(KEY_AVERAGE_BILL)) {
                card.averageBill = reader.nextString();
            } else if (name.equals(KEY_HAS_SMOKING_AREA)) {
                card.hasSmokingArea = reader.nextBoolean();
            } else if (name.equals(KEY_TAGS)) {
                card.tags = reader.nextString();
            } else if (name.equals(KEY_SORT_ORDER)) {
                card.sortOrder = reader.nextInt();
            } else if (name.equals(KEY_SPECIAL_FIELD)) {
                card.specialField = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return card;
    }

    /**
     * Reads an address object. The address text comes from the "text" key into the fias field.
     * email and firmName are copied as given, and unknown keys are skipped.
     */
    private Address readAddress(JsonReader reader) throws IOException {
        Address address = new Address();

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case KEY_ADDRESS_FIAS:
                    address.fias = reader.nextString();
                    break;
                case KEY_ADDRESS_EMAIL:
                    address.email = reader.nextString();
                    break;
                case KEY_ADDRESS_FIRMNAME:
                    address.firmName = reader.nextString();
                    break;
                case KEY_GEO:
                    // A geo point that GeoPoint.isValid rejects is dropped and address.geoPoint
                    // keeps its default, so callers see either a valid point or none.
                    GeoPoint geoPoint = readGeo(reader);
                    if (geoPoint != null && geoPoint.isValid()) {
                        address.geoPoint = geoPoint;
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return address;
    }

    private List<AudioDescriptor> readAudioDescriptorList(JsonReader reader) throws IOException {
        List<AudioDescriptor> audioList = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            AudioDescriptor audioDescriptor = readAudioDescriptor(reader);
            audioList.add(audioDescriptor);
        }
        reader.endArray();

        return audioList;
    }

    /**
     * Collects the four fields into locals and builds the descriptor only after the closing brace,
     * so key order does not matter. Absent keys leave id, path and fileName null and size 0. size
     * goes through nextLong, which accepts integers across the long range.
     */
    private AudioDescriptor readAudioDescriptor(JsonReader reader) throws IOException {
        String id = null;
        String path = null;
        String fileName = null;
        long size = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case KEY_ID:
                    id = reader.nextString();
                    break;
                case KEY_PATH:
                    path = reader.nextString();
                    break;
                case KEY_FILENAME:
                    fileName = reader.nextString();
                    break;
                case KEY_SIZE:
                    size = reader.nextLong();
                    break;
                default:
                    reader.skipValue();
                    break;
            }

        }
        reader.endObject();

        return new AudioDescriptor(id, path, fileName, size);
    }

    /**
     * Reads a plain array of publication objects into a list, keeping source order.
     */
    private List<Publication> readPublicationList(JsonReader reader) throws IOException {
        List<Publication> publications = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            Publication publication = readPublication(reader);
            publications.add(publication);
        }
        reader.endArray();

        return publications;
    }

    /**
     * Reads an object whose every value is an array of publications and flattens them into one
     * list, dropping the property names. For {"news":[a,b],"event":[c]} the result is [a, b, c],
     * in the order the arrays and elements appear. The group a publication came from is not kept.
     */
    private List<Publication> readPublicList(JsonReader reader) throws IOException {
        List<Publication> publications = new ArrayList<>();

        reader.beginObject();
        while (reader.hasNext() && reader.peek() != JsonToken.NULL) {
            // The name is consumed only to move the cursor to the array. A publication's own type
            // comes from its publicationType field.
            reader.nextName();
            reader.beginArray();
            while (reader.hasNext()) {
                publications.add(readPublication(reader));
            }
            reader.endArray();
        }
        reader.endObject();

        // The logged count is the flattened total, for example 3 for the two groups above.
        Debug.logMessage(this, "Got publications: " + publications.size());

        return publications;
    }

    /**
     * Reads one publication, offering each name to readBaseEntity first, as readeCard does.
     */
    private Publication readPublication(JsonReader reader) throws IOException {
        Publication publication = new Publication();

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (readBaseEntity(publication, reader, name)) {
                continue;
            }

            if (name.equals(KEY_PUBLICATION_TYPE)) {
                String type = reader.nextString();
                // The type name is matched by upper-casing it in Locale.US. An unknown
                // name throws IllegalArgumentException from valueOf. That exception is neither
                // IOException nor JSONException, so it passes straight to the caller.
                publication.type = Publication.Type.valueOf(type.toUpperCase(Locale.US));
            } else if (name.equals(KEY_CARD)) {
                publication.cardId = reader.nextString();
            } else if (name.equals(KEY_START_DATE)) {
                String date = reader.nextString();
                // readDate returns null when the text does not match its pattern. A malformed
                // start or end date therefore leaves the field null instead of failing the whole
                // parse.
                publication.startDate = readDate(date);
            } else if (name.equals(KEY_PHONES)) {
                publication.phones = reader.nextString();
            } else if (name.equals(KEY_END_DATE)) {
                String date = reader.nextString();
                publication.endDate = readDate(date);
            } else if (name.equals(KEY_ADDRESS)) {
                publication.address = readAddress(reader);
            } else if (name.equals(KEY_AUDIO)) {
                publication.addAudioList(readAudioDescriptorList(reader));
            } else if (name.equals(KEY_SPECIAL_FIELD)) {
                publication.specialField = reader.nextString();
            } else {
                reader.skipValue();
            }

        }
        reader.endObject();

        return publication;
    }

    /**
     * Parses the pattern yyyy-MM-dd'T'HH:mm:ss in the device's default time zone. parse(String)
     * stops once the pattern is satisfied, so trailing text is ignored: a value with milliseconds
     * and a zone suffix after the seconds gives the same instant as the text cut after the
     * seconds, read as local time. Text whose start fails the pattern gives null. A new formatter
     * on every call means no SimpleDateFormat is shared between threads.
     */
    private Date readDate(String stringDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

        Date result = null;
        try {
            result = formatter.parse(stringDate);
        } catch (ParseException e) {

        }
        return result;
    }

    /**
     * Handles the keys every BaseEntity shares and reports whether it consumed the value. true
     * means the reader already sits after the value. false means nothing was read and the caller
     * must read or skip it. The rating sum comes from "userRating", and both it and
     * numberOfReviews must fit an int.
     */
    private boolean readBaseEntity(BaseEntity baseEntity, JsonReader reader, String name) throws IOException {

        boolean result = true;

        switch (name) {
            case KEY_ID:
                baseEntity.id = reader.nextString();
                break;
            case KEY_TITLE:
                baseEntity.title = reader.nextString();
                break;
            case KEY_USER_RATING:
                baseEntity.overallRatingSum = reader.nextInt();
                break;
            case KEY_NUMBER_OF_REVIEWS:
                baseEntity.numberOfReviews = reader.nextInt();
                break;
            case KEY_PARENT_ID:
                baseEntity.parentId = reader.nextString();
                break;
            case KEY_CONTENT:
                baseEntity.content = reader.nextString();
                break;
            case KEY_IMAGE:
                baseEntity.image = readImageDescriptor(reader);
                break;
            case KEY_SMALL_IMAGE:
                baseEntity.smallImage = readImageDescriptor(reader);
                break;
            // The imageList array is appended to any images the entity already holds, so a
            // repeated key adds images rather than replacing them.
            case KEY_IMAGES:
                readImages(baseEntity, reader);
                break;
            case KEY_SOCIAL_LINKS:
                baseEntity.addAllSocialLinks(readSocialLinks(reader));
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Reads one interval. start and end arrive as seconds and are multiplied by 1000 into
     * milliseconds, so 32400 becomes 32400000. A missing key leaves its field at the
     * WorkTimeInterval default, and unknown keys are skipped.
     */
    private WorkTimeInterval readWorkTimeInterval(JsonReader reader) throws IOException {
        WorkTimeInterval workTimeDay = new WorkTimeInterval();
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case KEY_TIME_FULLDAY:
                    workTimeDay.isFullTime = reader.nextBoolean();
                    break;
                case KEY_TIME_START:
                    workTimeDay.startTimeMsUTC = reader.nextLong() * 1000;
                    break;
                case KEY_TIME_END:
                    workTimeDay.endTimeMsUTC = reader.nextLong() * 1000;
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return workTimeDay;
    }

    /**
     * Reads a week object keyed by lowercase English day names and files each interval under the
     * matching Calendar constant: "monday" goes to Calendar.MONDAY, which is 2. The consumed flag
     * ensures exactly one value is read or skipped per name. A null day or an unknown key falls to
     * skipValue, and a recognised day is read by readWorkTimeInterval.
     */
    private WorkTimeWeek readWorkTimes(JsonReader reader) throws IOException {
        WorkTimeWeek workTimeWeek = new WorkTimeWeek();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            // Check if that is weekday name
            boolean consumed = false;
            // The name is compared against all seven keys. At most one can match, so a day is read
            // at most once per name.
            for (String key : sKeysToCalendarDays.keySet()) {
                if (name.equals(key)) {
                    if (reader.peek() != JsonToken.NULL) {
                        WorkTimeInterval workTimeDay = readWorkTimeInterval(reader);
                        Integer calendarDay = sKeysToCalendarDays.get(key);
                        workTimeWeek.addWorkTime(calendarDay, workTimeDay);
                        consumed = true;
                    }
                }
            }
            if (!consumed) {
                reader.skipValue();
            }
        }
        reader.endObject();

        return workTimeWeek;
    }

    /**
     * Keeps only the six known link keys. Each is stored under the display name from
     * sKeysToSocialServices, so "www" becomes "WWW". Other keys are skipped, and a repeated key
     * overwrites the earlier link because the map is keyed by service.
     */
    private Map<String, String> readSocialLinks(JsonReader reader) throws IOException {
        final Map<String, String> socialLinks = new HashMap<>();

        reader.beginObject();
        while (reader.hasNext()) {
            final String key = reader.nextName();
            switch (key) {
                case KEY_FACEBOOK:
                case KEY_VKONTAKTE:
                case KEY_INSTAGRAM:
                case KEY_TWITTER:
                case KEY_WWW:
                case KEY_YOUTUBE:
                    String socialLink = reader.nextString();
                    String socialService = sKeysToSocialServices.get(key);
                    socialLinks.put(socialService, socialLink);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return socialLinks;
    }

    /**
     * Appends each image of the array to the entity in source order.
     */
    private void readImages(BaseEntity baseEntity, JsonReader reader) throws IOException {

        reader.beginArray();
        while (reader.hasNext()) {
            ImageDescriptor imageDescriptor = readImageDescriptor(reader);
            baseEntity.addImage(imageDescriptor);
        }
        reader.endArray();
    }

    /**
     * Reads an image object into six locals and builds the descriptor at the end, so key order is
     * free. An absent medium or thumbnail URL stays null, and an empty one is turned into null as
     * well, so callers need only a null check.
     */
    private ImageDescriptor readImageDescriptor(JsonReader reader) throws IOException {

        String id = null;
        String path = null;
        String fileName = null;
        String mediumImageUrl = null;
        String thumbnailUrl = null;
        String host = null;

        reader.beginObject();
        while (reader.hasNext() && reader.peek() != JsonToken.NULL) {
            final String name = reader.nextName();
            // A JSON null value is consumed right after its name and the loop moves on. A null
            // therefore never reaches the nextString calls below, and its local stays null.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }

            switch (name) {
                case KEY_ID:
                    id = reader.nextString();
                    break;
                case KEY_PATH:
                    // Splits the path value into a host prefix and a relative path. With an
                    // authority, host becomes scheme + "://" + authority + "/" and path is the URI
                    // path minus its first slash. A value without an authority, such as
                    // "img/a.jpg", leaves host null and path unchanged. Query and fragment parts
                    // are not carried over.
                    final String uriString = reader.nextString();
                    final Uri uri = Uri.parse(uriString);
                    if (!TextUtils.isEmpty(uri.getAuthority())) {
                        host = uri.getScheme() + "://" + uri.getAuthority() + "/";
                    }
                    path = uri.getPath();
                    if (path.startsWith("/")) {
                        // replaceFirst takes a regex, but "/" has no special meaning there, so
                        // this removes just the leading slash.
                        path = path.replaceFirst("/", "");
                    }
                    break;
                case KEY_FILENAME:
                    fileName = reader.nextString();
                    break;
                case KEY_MEDIUM_IMAGE:
                    mediumImageUrl = reader.nextString();
                    if (mediumImageUrl.isEmpty()) {
                        mediumImageUrl = null;
                    }
                    break;
                case KEY_THUMBNAIL_IMAGE:
                    thumbnailUrl = reader.nextString();
                    if (thumbnailUrl.isEmpty()) {
                        thumbnailUrl = null;
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }

        }
        reader.endObject();

        return new ImageDescriptor(id, host, path, fileName, mediumImageUrl, thumbnailUrl);
    }

    /**
     * Reads latitude and longitude as text. Android's JsonReader nextString also accepts numeric
     * tokens and returns their literal text, so both 61.0 and "61.0" are kept as "61.0". Null and
     * unknown values are skipped. A GeoPoint is returned even when both coordinates stay null, and
     * validity is left to GeoPoint.isValid.
     */
    private GeoPoint readGeo(JsonReader reader) throws IOException {
        String latitude = null;
        String longitude = null;

        reader.beginObject();
        while (reader.hasNext() && reader.peek() != JsonToken.NULL) {
            final String name = reader.nextName();
            if (name.equals(KEY_LATITUDE) && reader.peek() != JsonToken.NULL) {
                latitude = reader.nextString();
            } else if (name.equals(KEY_LONGITUDE) && reader.peek() != JsonToken.NULL) {
                longitude = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new GeoPoint(latitude, longitude);
    }


    /**
     * Builds one synthetic category for a pack-wide section. It has no id or name, and its key is
     * the JSON property name, such as "avia". Subcategories are read with readSubCategory, so
     * their cards are tagged as usual. The category is added to whichever pack is current at this
     * moment.
     */
    private void readCategories(CityPack cityPack, JsonReader reader, String key) throws IOException {
        final Category commonCategory = new Category();
        commonCategory.key = key;

        reader.beginArray();
        while (reader.hasNext()) {
            final SubCategory subCategory = readSubCategory(reader);
            commonCategory.addSubCategory(subCategory);
        }
        reader.endArray();

        cityPack.addCommonCategory(commonCategory);
    }

    /**
     * Re-encodes the string as UTF-8 bytes and reads them back through a UTF-8 reader, giving
     * JsonReader a Reader over memory only. Every Java runtime must support UTF-8, so the catch
     * only converts an exception that standard runtimes do not raise.
     */
    @NonNull
    private JsonReader stringToReader(String source) throws ParserException {
        try {
            InputStream in = new ByteArrayInputStream(source.getBytes("UTF-8"));
            return new JsonReader(new InputStreamReader(in, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ParserException("error transformed string to Reader");
        }
    }

    /**
     * Streams a whole city pack, and the finally block closes the reader on success and on
     * failure. Malformed JSON arrives as an IOException subclass. A value of the wrong type makes
     * JsonReader throw IllegalStateException, which passes through unwrapped.
     */
    public CityPack parseCityPack(String source) throws ParserException, IOException {
        JsonReader reader = stringToReader(source);

        try {
            return readCityPack(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Reads the top-level pack object. Only "version", "cities" and the two common-category keys
     * are used. "reviewers" and every other key are skipped, and a null common-category value is
     * skipped too.
     */
    private CityPack readCityPack(JsonReader reader) throws IOException {

        CityPack cityPack = new CityPack();

        // An absent version leaves the pack's version as the empty string rather than null.
        String version = "";

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (name.equals(KEY_VERSION)) {
                version = reader.nextString();
            } else if (name.equals(KEY_CITIES)) {
                cityPack = readCities(reader);
            } else if (name.equals(KEY_COMMON_CATEGORY_TOURS)
                    && reader.peek() != JsonToken.NULL) {
                readCategories(cityPack, reader, KEY_COMMON_CATEGORY_TOURS);
            } else if (name.equals(KEY_COMMON_CATEGORY_AVIA)
                    && reader.peek() != JsonToken.NULL) {
                readCategories(cityPack, reader, KEY_COMMON_CATEGORY_AVIA);
            } else if (name.equals(KEY_COMMON_CATEGORY_REVIEWERS)
                    && reader.peek() != JsonToken.NULL) {
                reader.skipValue();
            } else {
                reader.skipValue();
            }
        }

        // The version is stored only after the loop because the cities branch replaces cityPack
        // with the pack built by readCities. A version set during the loop would be lost whenever
        // it came before "cities".
        cityPack.version = version;

        reader.endObject();

        return cityPack;
    }

    /**
     * Returns null instead of throwing when the stream fails with an IOException, after printing
     * the stack trace. A ParserException from stringToReader and an IllegalStateException from a
     * type mismatch still reach the caller.
     */
    @Override
    public CityPack parseCityPackOrNull(String source) throws ParserException {
        CityPack cityPack = null;
        try {
            cityPack = parseCityPack(source);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cityPack;
    }

    /**
     * Expects a top-level object and returns the cards under its "cards" key as an untagged list.
     * Without that key the result is the empty list created here. If the key appears twice, the
     * later array wins.
     */
    @Override
    public List<Card> parseCards(String source) throws ParserException, IOException {
        List<Card> cards = new ArrayList<>();
        JsonReader reader = stringToReader(source);

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_CARDS)) {
                cards = readCards(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        reader.close();

        return cards;
    }

    @Override
    public Card parseCard(String source) throws ParserException, IOException {
        JsonReader reader = stringToReader(source);
        Card card = readeCard(reader);

        reader.close();
        return card;
    }

    /**
     * Looks up the top-level property named by tag. Its value must be an array of wrapper objects,
     * each holding a card under "card". Unlike parseCards, the result is null when the tag is
     * absent, and an empty list when the array is empty.
     */
    @Override
    public List<Card> parseCardByTag(String tag, String source) throws ParserException, IOException {
        List<Card> cards = null;
        JsonReader reader = stringToReader(source);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(tag)) {
                cards = readFeatureElement(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();
        return cards;
    }

    /**
     * Keeps only wrappers that actually contained a card, so the list can be shorter than the
     * array: [{"card":{...}}, {}] gives one card.
     */
    private List<Card> readFeatureElement(JsonReader reader) throws IOException {
        List<Card> cards = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Card card = readeFeatureCard(reader);
            if (card != null) {
                cards.add(card);
            }
        }
        reader.endArray();
        return cards;
    }

    /**
     * Returns null when the wrapper has no "card" key, and skips the wrapper's other keys. If
     * "card" repeats, the last one is returned.
     */
    private Card readeFeatureCard(JsonReader reader) throws IOException {
        Card card = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_CARD)) {
                card = readeCard(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return card;
    }

    /**
     * The result comes from the JSONObject tree. The reader built first is not kept, and its only
     * effect is that an encoding failure surfaces as ParserException before the tree is built.
     */
    @Override
    public PictureOfTheDay parsePictureOfTheDay(String source) throws ParserException {
        stringToReader(source);
        PictureOfTheDay picture;
        try {
            JSONObject jsonSource = new JSONObject(source);
            picture = parsePictureOfTheDayFromJsonObject(jsonSource);
        } catch (JSONException e) {
            throw new ParserException(e);
        } finally {
            System.gc();
        }

        return picture;
    }

    /**
     * The total and the publications array are both required. getJSONArray throws when the key is
     * missing or not an array, so such a response fails as a whole rather than yielding an empty
     * list.
     */
    @Override
    public PublicationList parsePublicationsList(String source) throws ParserException {
        PublicationList publications = new PublicationList();

        try {
            JSONObject jsonSource = new JSONObject(source);
            publications.total = jsonSource.getInt(KEY_TOTAL);
            final JSONArray jsonArray = jsonSource.getJSONArray(KEY_PUBLICATIONS);
            if (jsonArray != null) {
                List<Publication> list = parsePublicationListFromJsonArray(jsonArray);
                publications.addPublicationsList(list);
            }
        } catch (JSONException e) {
            throw new ParserException(e);
        } finally {
            System.gc();
        }

        return publications;
    }

    @Override
    public Publication parsePublication(String source) throws ParserException {
        Publication publication;
        try {
            JSONObject jsonPublication = new JSONObject(source);
            publication = parsePublicationFromJsonObject(jsonPublication);
        } catch (JSONException e) {
            throw new ParserException(e);
        } finally {
            System.gc();
        }

        return publication;
    }

    /**
     * The photoreports array is required. Each element goes through
     * parsePhotoReportFromJsonObject, and the first malformed element aborts the whole list.
     */
    @Override
    public List<PhotoReport> parsePhotoReportsList(String source) throws ParserException {
        List<PhotoReport> photoReports = new ArrayList<>();

        try {
            final JSONObject jsonObject = new JSONObject(source);
            final JSONArray jsonArray = jsonObject.getJSONArray(KEY_PHOTO_REPORTS);
            if (jsonArray != null) {
                photoReports = parsePhotoReportListFromJsonArray(jsonArray);
            }
        } catch (JSONException e) {
            throw new ParserException(e);
        } finally {
            System.gc();
        }

        return photoReports;
    }

    @Override
    public PhotoReport parsePhotoReport(String source) throws ParserException {
        PhotoReport photoReport;
        try {
            JSONObject jsonSource = new JSONObject(source);
            photoReport = parsePhotoReportFromJsonObject(jsonSource);
        } catch (JSONException e) {
            throw new ParserException(e);
        } finally {
            System.gc();
        }

        return photoReport;
    }

    /**
     * Uses the same pattern for magazine issues under "magazines". Each element must be an object,
     * or getJSONObject throws.
     */
    @Override
    public List<MagazineIssue> parseMagazineIssuesList(String source) throws ParserException {
        List<MagazineIssue> magazines = new ArrayList<>();

        try {
            final JSONObject jsonObject = new JSONObject(source);
            final JSONArray jsonArray = jsonObject.getJSONArray(KEY_MAGAZINES);
            if (jsonArray != null) {
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jsonMagazineIssue = jsonArray.getJSONObject(i);
                    MagazineIssue magazine = parseMagazineIssueFromJsonObject(jsonMagazineIssue);
                    magazines.add(magazine);
                }
            }
        } catch (JSONException e) {
            throw new ParserException(e);
        } finally {
            System.gc();
        }

        return magazines;
    }

    @Override
    public MagazineIssue parseMagazineIssue(String source) throws ParserException {
        MagazineIssue magazineIssue;
        try {
            JSONObject jsonSource = new JSONObject(source);
            magazineIssue = parseMagazineIssueFromJsonObject(jsonSource);
        } catch (JSONException e) {
            throw new ParserException(e);
        } finally {
            System.gc();
        }

        return magazineIssue;
    }

    /**
     * Dates are not read from the JSON. Element 0 gets the current device time, and each later
     * element gets one calendar day after the previous one. Three entries therefore get today,
     * tomorrow and the day after, all at the same clock time. Calendar.add carries over month and
     * year boundaries.
     */
    @Override
    public List<WeatherDayInfo> parseWeatherDaysListInfo(String source) throws ParserException {
        final List<WeatherDayInfo> weatherDaysInfo = new ArrayList<>();

        try {
            final JSONObject jsonObject = new JSONObject(source);
            final JSONArray jsonArray = jsonObject.getJSONArray(KEY_WEATHER_DAYS_ARRAY);
            if (jsonArray != null) {
                int size = jsonArray.length();
                final GregorianCalendar calendar = new GregorianCalendar();
                for (int i = 0; i < size; i++) {
                    JSONObject jsonDayInfo = jsonArray.getJSONObject(i);
                    WeatherDayInfo dayInfo = parseWeatherDayInfoFromJsonObject(jsonDayInfo);
                    // getTime returns a new Date on each pass, so the later add calls do not
                    // change dates already assigned.
                    dayInfo.date = calendar.getTime();
                    weatherDaysInfo.add(dayInfo);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
            }
        } catch (JSONException e) {
            throw new ParserException(e);
        } finally {
            System.gc();
        }


        return weatherDaysInfo;
    }

    /**
     * total and skip are required integers, and reviews is a required array. totalRating and
     * reviewAlreadySent fall back to 0 and false. The list-level parent id becomes the default
     * parent for every review that lacks its own parent object.
     */
    @Override
    public ReviewUserList parseReviewUserList(String source) throws ParserException {
        try {
            JSONObject jsonReviewList = new JSONObject(source);
            ReviewUserList reviewList = new ReviewUserList();

            // Get list urself
            reviewList.total = jsonReviewList.getInt(KEY_TOTAL);
            reviewList.overallRatingSum = jsonReviewList.optInt(KEY_TOTAL_RATING);
            reviewList.skip = jsonReviewList.getInt(KEY_SKIP);
            reviewList.reviewAlreadySent = jsonReviewList.optBoolean(KEY_REVIEW_ALREADY_SENT);

            // And parent
            String parentId = jsonReviewList.optString(KEY_PARENT, null);

            JSONArray jsonReviews = jsonReviewList.getJSONArray(KEY_REVIEWS);
            parseReviewUserListFromJsonArray(reviewList, parentId, jsonReviews);

            return reviewList;
        }
        catch (JSONException e) {
            throw new ParserException(e);
        }
        finally {
            System.gc();
        }
    }

    /**
     * Delegates to the static parseUserInfo(JSONObject) overload. The argument type picks that
     * overload rather than this String one.
     */
    @Override
    public UserInfo parseUserInfo(String source) throws ParserException {
        UserInfo userInfo;
        try {
            JSONObject jsonUserInfo = new JSONObject(source);
            userInfo = parseUserInfo(jsonUserInfo);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return userInfo;
    }

    /**
     * The list created first is replaced by the helper's result. proposal chooses which array is
     * read: "hosts" when true, "requests" when false.
     */
    @Override
    public FellowTravelsList parseFellowTravelsList(String source, boolean proposal) throws
            ParserException {
        FellowTravelsList fellowTravelsList = new FellowTravelsList();
        try {
            JSONObject jsonFellowTravelsList = new JSONObject(source);
            fellowTravelsList = parseFellowTravelsList(jsonFellowTravelsList, proposal);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return fellowTravelsList;
    }

    @Override
    public MyFellowTravelsList parseMyFellowTravelsList(String source) throws ParserException {
        MyFellowTravelsList myFellowTravelsList = new MyFellowTravelsList();
        try {
            JSONObject jsonMyFellowTravelsList = new JSONObject(source);
            myFellowTravelsList = parseMyFellowTravelsList(jsonMyFellowTravelsList);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return myFellowTravelsList;
    }

    /**
     * Each of the four sections is optional, and a missing array leaves that group empty. Inside a
     * present array every element must parse, so one bad element fails the whole search with
     * ParserException. Cards here go through parseCardFromJsonObject and so each needs
     * "subcategory" and "sortOrder" keys.
     */
    @Override
    public SearchNetworkResult parseSearchNetworkResult(String source) throws ParserException {
        SearchNetworkResult searchResult;
        try {
            JSONObject jsonSearchResult = new JSONObject(source);
            searchResult = new SearchNetworkResult();

            JSONArray jsonEntities;

            // Publications
            jsonEntities = jsonSearchResult.optJSONArray(KEY_PUBLICATIONS);
            if (jsonEntities != null) {
                int length = jsonEntities.length();
                for (int i = 0; i < length; ++i) {
                    JSONObject jsonPublication = jsonEntities.getJSONObject(i);
                    Publication publication = parsePublicationFromJsonObject(jsonPublication);
                    searchResult.addPublication(publication);
                }
            }

            // Photo reports
            jsonEntities = jsonSearchResult.optJSONArray(KEY_PHOTO_REPORTS);
            if (jsonEntities != null) {
                int length = jsonEntities.length();
                for (int i = 0; i < length; ++i) {
                    JSONObject jsonPhotoReport = jsonEntities.getJSONObject(i);
                    PhotoReport photoReport = parsePhotoReportFromJsonObject(jsonPhotoReport);
                    searchResult.addPhotoReport(photoReport);
                }
            }

            // Magazines
            jsonEntities = jsonSearchResult.optJSONArray(KEY_MAGAZINES);
            if (jsonEntities != null) {
                int length = jsonEntities.length();
                for (int i = 0; i < length; ++i) {
                    JSONObject jsonMagazine = jsonEntities.getJSONObject(i);
                    MagazineIssue magazine = parseMagazineIssueFromJsonObject(jsonMagazine);
                    searchResult.addMagazine(magazine);
                }
            }

            // Cards
            jsonEntities = jsonSearchResult.optJSONArray(KEY_CARDS);
            if (jsonEntities != null) {
                int length = jsonEntities.length();
                for (int i = 0; i < length; ++i) {
                    JSONObject jsonCard = jsonEntities.getJSONObject(i);
                    Card card = parseCardFromJsonObject(jsonCard);
                    searchResult.addCard(card);
                }
            }
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return searchResult;
    }

    @Override
    public RealEstateInfo parseRealEstateInfo(String source) throws ParserException {
        RealEstateInfo realEstateInfo;
        try {
            JSONObject jsonInfo = new JSONObject(source);
            realEstateInfo = parseRealEstateInfo(jsonInfo);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return realEstateInfo;
    }

    /**
     * Returns the reference of the first prediction only. An empty predictions array makes
     * getJSONObject(0) throw, which surfaces as ParserException.
     */
    @Override
    public String parseGoogleMapsReference(String source) throws ParserException {
        String reference;
        try {
            JSONObject jsonInfo = new JSONObject(source);
            reference = parseGoogleMapsReference(jsonInfo);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return reference;
    }

    /**
     * predictions and its first element are required, and later predictions are ignored.
     */
    private String parseGoogleMapsReference(JSONObject jsonPrediction) throws JSONException {
        final JSONArray predictions = jsonPrediction.getJSONArray(KEY_GOOGLE_MAPS_PREDICTIONS);
        final JSONObject prediction = predictions.getJSONObject(0);
        return prediction.getString(KEY_GOOGLE_MAPS_REFERENCE);
    }

    /**
     * Follows the same shape as parseGoogleMapsReference, but returns the place_id of the first
     * prediction.
     */
    @Override
    public String parseGoogleMapsPlaceId(String source) throws ParserException {
        String placeId;
        try {
            JSONObject jsonInfo = new JSONObject(source);
            placeId = parseGoogleMapsPlaceId(jsonInfo);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return placeId;
    }

    private String parseGoogleMapsPlaceId(JSONObject jsonPrediction) throws JSONException {
        final JSONArray predictions = jsonPrediction.getJSONArray(KEY_GOOGLE_MAPS_PREDICTIONS);
        final JSONObject prediction = predictions.getJSONObject(0);
        return prediction.getString(KEY_GOOGLE_MAPS_PLACEID);
    }

    /**
     * Walks result, geometry and location, all of them required. getString coerces the numeric lat
     * and lng to text, so GeoPoint receives strings here as it does from the other geo readers.
     */
    @Override
    public GeoPoint parseGoogleMapsGeoPoint(String source) throws ParserException {
        GeoPoint geoPoint;
        try {
            JSONObject jsonInfo = new JSONObject(source);
            geoPoint = parseGoogleMapsGeoPoint(jsonInfo);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return geoPoint;
    }

    private GeoPoint parseGoogleMapsGeoPoint(JSONObject jsonCoordinates) throws JSONException {
        final JSONObject result = jsonCoordinates.getJSONObject(KEY_GOOGLE_MAPS_RESULT);
        final JSONObject geometry = result.getJSONObject(KEY_GOOGLE_MAPS_GEOMETRY);
        final JSONObject location = geometry.getJSONObject(KEY_GOOGLE_MAPS_LOCATION);
        final String lat = location.getString(KEY_GOOGLE_MAPS_LATITUDE);
        final String lng = location.getString(KEY_GOOGLE_MAPS_LONGITUDE);
        return new GeoPoint(lat, lng);
    }

    /**
     * The top-level value must be an array of realty objects. Each element goes through the static
     * parseRealEstateInfo, and one failure rejects the whole list.
     */
    @Override
    public List<RealEstateInfo> parseRealEstateListInfo(String source) throws ParserException {
        List<RealEstateInfo> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(source);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonInfo = jsonArray.getJSONObject(i);
                RealEstateInfo realty = parseRealEstateInfo(jsonInfo);
                list.add(realty);
            }
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return list;
    }

    /**
     * Requires a top-level object. The required revision and the optional update arrays are
     * handled by parseRealtyHistory(JSONObject).
     */
    @Override
    public RealtyHistory parseRealtyHistory(String source) throws ParserException {
        RealtyHistory realtyHistory;
        try {
            JSONObject jsonHistory = new JSONObject(source);
            realtyHistory = parseRealtyHistory(jsonHistory);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return realtyHistory;
    }

    /**
     * Expects a top-level array of objects with both _id and name present, kept in source order.
     */
    @Override
    public List<RealtyCity> parseRealtyCitiesList(String source) throws ParserException {
        List<RealtyCity> list = new ArrayList<>();
        try {
            JSONArray citiesArray = new JSONArray(source);
            int size = citiesArray.length();
            for (int i = 0; i < size; ++i) {
                JSONObject jsonCity = citiesArray.getJSONObject(i);
                RealtyCity realtyCity = parseRealtyCity(jsonCity);
                list.add(realtyCity);
            }
        }
        catch (JSONException e) {
            throw new ParserException(e);
        }
        finally {
            System.gc();
        }
        return list;
    }

    /**
     * The descriptor is nested under "image" in the response. The outer object's other keys are
     * ignored, and a missing "image" throws.
     */
    @Override
    public ImageDescriptor parseImageDescriptor(String source) throws ParserException {
        ImageDescriptor imageDescriptor;

        try {
            JSONObject jsonImage = new JSONObject(source);
            jsonImage = jsonImage.getJSONObject(KEY_IMAGE);
            imageDescriptor = parseImageDescriptorFromJsonObject(jsonImage);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return imageDescriptor;
    }

    /**
     * A null source short-circuits to a null result, without parsing and without requesting
     * collection.
     */
    @Override
    public NotificationDescriptor parseNotificationDescriptor(@Nullable String source) throws
            ParserException {
        NotificationDescriptor notificationDescriptor;
        if (source == null) {
            notificationDescriptor = null;
        }
        else {
            try {
                JSONObject jsonDescriptor = new JSONObject(source);
                notificationDescriptor = parseNotificationDescriptor(jsonDescriptor);
            } catch (JSONException ex) {
                throw new ParserException(ex);
            } finally {
                System.gc();
            }
        }

        return notificationDescriptor;
    }
    /**
     * Requires a value under "accessToken". getString throws when the key is absent.
     */
    @Override
    public String parseAccessToken(String source) throws ParserException {
        String accessToken;
        try {
            JSONObject jsonSource = new JSONObject(source);
            accessToken = jsonSource.getString(KEY_ACCESS_TOKEN);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return accessToken;
    }

    /**
     * Requires "code". getInt also accepts a numeric string, so "200" and 200 both give 200.
     */
    @Override
    public int parseServerCode(String source) throws ParserException {
        int result;
        try {
            JSONObject jsonSource = new JSONObject(source);
            result = jsonSource.getInt(KEY_SERVER_CODE);
        }
        catch (JSONException ex) {
            throw new ParserException(ex);
        }
        finally {
            System.gc();
        }

        return result;
    }

    // Object parser
    private static City parseCityFromJsonObject(JSONObject jsonCity) throws JSONException {
        City city = new City();
        city.id = jsonCity.getString(KEY_ID);
        city.name = jsonCity.getString(KEY_NAME);
        city.info = jsonCity.optString(KEY_INFO, null);
        GeoPoint geoPoint = null;
        JSONObject jsonGeoPoint = jsonCity.optJSONObject(KEY_GEO);
        if (jsonGeoPoint != null) {
            geoPoint = parseGeoPoint(jsonGeoPoint);
        }
        city.geoPoint = geoPoint;

        JSONArray jsonCategoriesArray = jsonCity.getJSONArray(KEY_CATEGORIES);
        final int size = jsonCategoriesArray.length();
        for (int i = 0; i < size; ++i) {
            JSONObject jsonCategory = jsonCategoriesArray.getJSONObject(i);
            Category category = parseCategoryFromJsonObject(jsonCategory);
            city.addCategory(category);
        }

        return city;
    }

    /**
     * id, the "city" parent link, name, key and the subcategories array are required. A missing
     * sortOrder becomes 0 and a missing info becomes null.
     */
    private static Category parseCategoryFromJsonObject(JSONObject jsonCategory) throws JSONException {
        Category category = new Category();
        category.id = jsonCategory.getString(KEY_ID);
        category.parentId = jsonCategory.getString(KEY_CATEGORY_PARENT_ID);
        category.name = jsonCategory.getString(KEY_NAME);
        category.info = jsonCategory.optString(KEY_INFO, null);
        category.key = jsonCategory.getString(KEY_KEY);
        category.sortOrder = jsonCategory.optInt(KEY_SORT_ORDER);

        JSONArray jsonSubCategoriesArray = jsonCategory.getJSONArray(KEY_SUBCATEGORIES);
        final int size = jsonSubCategoriesArray.length();
        for (int i = 0; i < size; ++i) {
            JSONObject jsonSubCategory = jsonSubCategoriesArray.getJSONObject(i);
            SubCategory subCategory = parseSubCategoryFromJsonObject(jsonSubCategory);
            category.addSubCategory(subCategory);
        }

        return category;
    }

    /**
     * parentId prefers "subcategory" over "category" whatever their order, because the second
     * optString call falls back to the first result. Only "category":"c1" gives "c1", and both
     * present gives the subcategory value. key is set before the cards loop, so every card gets a
     * tag. The cards array is required.
     */
    private static SubCategory parseSubCategoryFromJsonObject(JSONObject jsonSubCategory) throws JSONException {
            SubCategory subCategory = new SubCategory();
            subCategory.id = jsonSubCategory.getString(KEY_ID);
            subCategory.parentId = jsonSubCategory.optString(KEY_SUBCATEGORY_PARENT_ID, null);
            subCategory.parentId = jsonSubCategory.optString(KEY_CARD_PARENT_ID, subCategory.parentId);
            subCategory.cityId = jsonSubCategory.optString(KEY_CATEGORY_PARENT_ID, null);
            subCategory.setName(jsonSubCategory.optString(KEY_NAME, null));
            subCategory.key = jsonSubCategory.optString(KEY_KEY, null);
            subCategory.info = jsonSubCategory.optString(KEY_INFO, null);
            subCategory.sortOrder = jsonSubCategory.optInt(KEY_SORT_ORDER);
            subCategory.setCardTypeName(jsonSubCategory.optString(KEY_CARD_TYPE_NAME, null));

            JSONArray jsonCardsArray = jsonSubCategory.getJSONArray(KEY_CARDS);
            int size = jsonCardsArray.length();
            for (int i = 0; i < size; ++i) {
                JSONObject jsonCard = jsonCardsArray.getJSONObject(i);
                Card card = parseCardFromJsonObject(jsonCard);
                card.cardTag = subCategory.key;
                subCategory.addCard(card);
            }

            return subCategory;
    }

    /**
     * Tree-based card parser shared by search results, favourites and subcategories. id, title,
     * "subcategory" and sortOrder are required. Unlike readeCard, it takes publications from a
     * flat "publications" array. Boolean flags use the local optBoolean, so each one is null when
     * absent rather than false.
     */
    public static Card parseCardFromJsonObject(JSONObject jsonSource) throws JSONException {
        Card card = new Card();
        parseBaseEntityFromJsonObject(card, jsonSource);
        card.parentId = jsonSource.getString(KEY_CARD_PARENT_ID);
        card.description = jsonSource.optString(KEY_DESCRIPTION, null);
        final JSONObject jsonWorkTimes = jsonSource.optJSONObject(KEY_WORK_TIME);
        if (jsonWorkTimes != null) {
            card.workTime = parseWorkTimesFromJsonObject(jsonWorkTimes);
        }
        final JSONObject jsonLunchTime = jsonSource.optJSONObject(KEY_LUNCH);
        if (jsonLunchTime != null) {
            card.lunch = parseWorkTimeIntervalFromJsonObject(jsonLunchTime);
        }
        JSONArray jsonPublications = jsonSource.optJSONArray(KEY_PUBLICATIONS);
        if (jsonPublications != null) {
            final List<Publication> publications =
                    parsePublicationListFromJsonArray(jsonPublications);
            card.addPublicationList(publications);
        }
        JSONArray jsonAudioArray = jsonSource.optJSONArray(KEY_AUDIO);
        if (jsonAudioArray != null) {
            final List<AudioDescriptor> audioDescriptors =
                    parseAudioDescriptorsListFromJsonArray(jsonAudioArray);
            card.addAudioList(audioDescriptors);
        }
        final JSONObject jsonAddress = jsonSource.optJSONObject(KEY_ADDRESS);
        if (jsonAddress != null) {
            card.address = parseAddressFromJsonObject(jsonAddress);
        }

        card.phones = jsonSource.optString(KEY_PHONES, null);
        card.ticketPrice = jsonSource.optString(KEY_TICKET_PRICE, null);
        card.parking = optBoolean(jsonSource, KEY_PARKING);
        card.disabledFacilities = optBoolean(jsonSource, KEY_DISABLED_FACILITIES);
        card.acceptsCreditCards = optBoolean(jsonSource, KEY_ACCEPTS_CREDIT_CARDS);
        card.averageRoomPrice = jsonSource.optString(KEY_AVERAGE_ROOM_PRICE, null);
        card.hasWifi = optBoolean(jsonSource, KEY_HAS_WIFI);
        card.reservationRecommended = optBoolean(jsonSource, KEY_RESERVATION_RECOMMENDED);
        card.reservationPhone = jsonSource.optString(KEY_RESERVATION_PHONE, null);
        card.averageBill = jsonSource.optString(KEY_AVERAGE_BILL, null);
        card.hasSmokingArea = optBoolean(jsonSource, KEY_HAS_SMOKING_AREA);
        card.tags = jsonSource.optString(KEY_TAGS, null);
        card.sortOrder = jsonSource.getInt(KEY_SORT_ORDER);
        card.specialField = jsonSource.optString(KEY_SPECIAL_FIELD, null);

        return card;
    }

    /**
     * Tree-based publication parser. publicationType is required here. Start and end dates become
     * null when absent or unparseable, and an unknown type name fails in valueOf as in the
     * streaming path.
     */
    public static Publication parsePublicationFromJsonObject(JSONObject jsonSource)
            throws JSONException {
        Publication publication = new Publication();
        parseBaseEntityFromJsonObject(publication, jsonSource);
        String type = jsonSource.getString(KEY_PUBLICATION_TYPE);
        publication.type = Publication.Type.valueOf(type.toUpperCase(Locale.US));
        publication.cardId = jsonSource.optString(KEY_CARD, null);
        publication.startDate = optDate(jsonSource, KEY_START_DATE);
        publication.endDate = optDate(jsonSource, KEY_END_DATE);
        publication.phones = jsonSource.optString(KEY_PHONES, null);
        Debug.logMessage(JsonCatalogParser.class, "Get phones is " + publication.phones);
        final JSONObject jsonAddress = jsonSource.optJSONObject(KEY_ADDRESS);
        if (jsonAddress != null) {
            publication.address = parseAddressFromJsonObject(jsonAddress);
        }
        final JSONArray jsonAudioArray = jsonSource.optJSONArray(KEY_AUDIO);
        if (jsonAudioArray != null) {
            final List<AudioDescriptor> audioDescriptors = parseAudioDescriptorsListFromJsonArray(
                    jsonAudioArray);
            publication.addAudioList(audioDescriptors);
        }
        publication.specialField = jsonSource.optString(KEY_SPECIAL_FIELD, null);

        return publication;
    }

    /**
     * A related event under "publication" is parsed as a full Publication, so it must meet all of
     * that parser's requirements, including a known publicationType.
     */
    public static PhotoReport parsePhotoReportFromJsonObject(JSONObject jsonSource)
            throws JSONException {
        PhotoReport photoReport = new PhotoReport();
        parseBaseEntityFromJsonObject(photoReport, jsonSource);
        photoReport.eventDate = optDate(jsonSource, KEY_EVENT_DATE);
        photoReport.cardId = jsonSource.optString(KEY_CARD, null);

        final JSONObject jsonRelatedEvent = jsonSource.optJSONObject(KEY_PUBLICATION);
        if (jsonRelatedEvent != null) {
            photoReport.relatedEvent = parsePublicationFromJsonObject(jsonRelatedEvent);
        }
        photoReport.specialField = jsonSource.optString(KEY_SPECIAL_FIELD, null);

        return photoReport;
    }

    /**
     * Reads only the base fields, the event date and the issue label. A missing issue gives an
     * empty string, not null.
     */
    public static MagazineIssue parseMagazineIssueFromJsonObject(JSONObject jsonMagazineIssue)
            throws JSONException {
        MagazineIssue magazineIssue = new MagazineIssue();
        parseBaseEntityFromJsonObject(magazineIssue, jsonMagazineIssue);
        magazineIssue.eventDate = optDate(jsonMagazineIssue, KEY_EVENT_DATE);
        magazineIssue.issue = jsonMagazineIssue.optString(KEY_ISSUE);

        return magazineIssue;
    }

    /**
     * A review's author may be an embedded user object or a bare id. An object is parsed into a
     * UserInfo, added to the list's user collection and referenced by its id. Otherwise the
     * createdBy string is used, or null when absent. An author who appears in several reviews is
     * passed to addUserInfo once per review.
     */
    private static void parseReviewUserListFromJsonArray(ReviewUserList reviewUserList, String
            parentId, JSONArray jsonReviews) throws JSONException {
        int size = jsonReviews.length();
        for (int i = 0; i < size; ++i) {
            JSONObject jsonReview = jsonReviews.getJSONObject(i);
            JSONObject jsonUserInfo = jsonReview.optJSONObject(KEY_CREATED_BY);
            String createdBy;
            if (jsonUserInfo != null) {
                UserInfo userInfo = parseUserInfo(jsonUserInfo);
                reviewUserList.addUserInfo(userInfo);
                createdBy = userInfo.id;
            } else {
                createdBy = jsonReview.optString(KEY_CREATED_BY, null);
            }
            Review review = parseReview(jsonReview, parentId, createdBy);
            reviewUserList.addReview(review);
        }
    }

    /**
     * Fills the fields shared by every BaseEntity. id and title are required. Rating and review
     * count use the local optInt, so they are null when absent rather than 0. Image, small image,
     * image list and social links are each optional.
     */
    private static void parseBaseEntityFromJsonObject(BaseEntity entity, JSONObject jsonSource)
            throws JSONException {
        entity.id = jsonSource.getString(KEY_ID);
        entity.title = jsonSource.getString(KEY_TITLE);
        entity.overallRatingSum = optInt(jsonSource, KEY_USER_RATING);
        entity.numberOfReviews = optInt(jsonSource, KEY_NUMBER_OF_REVIEWS);
        entity.parentId = jsonSource.optString(KEY_PARENT_ID, null);
        entity.content = jsonSource.optString(KEY_CONTENT, null);
        JSONObject jsonImage = jsonSource.optJSONObject(KEY_IMAGE);
        if (jsonImage != null) {
            entity.image = parseImageDescriptorFromJsonObject(jsonImage);
        }
        jsonImage = jsonSource.optJSONObject(KEY_SMALL_IMAGE);
        if (jsonImage != null) {
            entity.smallImage = parseImageDescriptorFromJsonObject(jsonImage);
        }
        // Images are appended in array order. Every element must be an object with path and
        // filename, or the entity fails.
        final JSONArray imagesArray = jsonSource.optJSONArray(KEY_IMAGES);
        if (imagesArray != null) {
            final int size = imagesArray.length();
            for (int i = 0; i < size; i++) {
                final JSONObject jsonObject = imagesArray.getJSONObject(i);
                final ImageDescriptor image = parseImageDescriptorFromJsonObject(jsonObject);
                entity.addImage(image);
            }
        }
        JSONObject jsonSocialLinks = jsonSource.optJSONObject(KEY_SOCIAL_LINKS);
        if (jsonSocialLinks != null) {
            entity.addAllSocialLinks(parseSocialLinksFromJsonObject(jsonSocialLinks));
        }
    }

    private static List<Publication> parsePublicationListFromJsonArray(JSONArray jsonArray)
            throws JSONException {
        final List<Publication> publications = new ArrayList<>();
        final int size = jsonArray.length();
        for (int i = 0; i < size; ++i) {
            final JSONObject jsonPublication = jsonArray.getJSONObject(i);
            final Publication publication = parsePublicationFromJsonObject(jsonPublication);
            publications.add(publication);
        }
        return publications;
    }

    private static List<PhotoReport> parsePhotoReportListFromJsonArray(JSONArray jsonArray)
            throws JSONException {
        final List<PhotoReport> reports = new ArrayList<>();
        final int size = jsonArray.length();
        for (int i = 0; i < size; ++i) {
            final JSONObject jsonReport = jsonArray.getJSONObject(i);
            final PhotoReport report = parsePhotoReportFromJsonObject(jsonReport);
            reports.add(report);
        }
        return reports;
    }

    /**
     * Unlike the other entities, the picture's id is optional. The picture carries one image plus
     * a flat publications array.
     */
    private static PictureOfTheDay parsePictureOfTheDayFromJsonObject(JSONObject jsonSource)
            throws JSONException {
        PictureOfTheDay picture = new PictureOfTheDay();
        picture.id = jsonSource.optString(KEY_ID, null);
        JSONObject jsonImage = jsonSource.optJSONObject(KEY_IMAGE);
        if (jsonImage != null) {
            picture.image = parseImageDescriptorFromJsonObject(jsonImage);
        }
        JSONArray jsonPublications = jsonSource.optJSONArray(KEY_PUBLICATIONS);
        if (jsonPublications != null) {
            List<Publication> publications = parsePublicationListFromJsonArray(jsonPublications);
            picture.addPublicationList(publications);
        }

        return picture;
    }

    /**
     * Takes the day temperature from temp.day and the icon name from the first element of the
     * weather array. Both containers are required, so an empty weather array throws, while a
     * missing icon gives an empty string. The caller assigns the date.
     */
    public static WeatherDayInfo parseWeatherDayInfoFromJsonObject(JSONObject jsonSource) throws
            JSONException {
        WeatherDayInfo info = new WeatherDayInfo();
        Double dayTemp = jsonSource.getJSONObject("temp").getDouble("day");
        info.setTemperature(dayTemp);
        String iconName = jsonSource.getJSONArray("weather").getJSONObject(0).optString("icon");
        info.iconName = iconName;
        return info;
    }

    /**
     * Tree-based twin of readImageDescriptor. path and filename are required here and id is
     * optional, while host, path, medium and thumbnail are derived the same way.
     */
    public static ImageDescriptor parseImageDescriptorFromJsonObject(JSONObject jsonImage)
            throws JSONException {
        String id = jsonImage.optString(KEY_ID, null);

        final String uriString = jsonImage.getString(KEY_PATH);
        final Uri uri = Uri.parse(uriString);
        String host = null;
        if (!TextUtils.isEmpty(uri.getAuthority())) {
            host = uri.getScheme() + "://" + uri.getAuthority() + "/";
        }
        String path = uri.getPath();
        if (path.startsWith("/")) {
            path = path.replaceFirst("/", "");
        }

        String fileName = jsonImage.getString(KEY_FILENAME);
        // optString returns an empty string for a missing key, and that is then normalised to null
        // like an empty value.
        String mediumImageUrl = jsonImage.optString(KEY_MEDIUM_IMAGE);
        if (mediumImageUrl.isEmpty()) {
            mediumImageUrl = null;
        }
        String thumbnailUrl = jsonImage.optString(KEY_THUMBNAIL_IMAGE);
        if (thumbnailUrl.isEmpty()) {
            thumbnailUrl = null;
        }
        return new ImageDescriptor(id, host, path, fileName, mediumImageUrl,
                thumbnailUrl);
    }

    private static List<AudioDescriptor> parseAudioDescriptorsListFromJsonArray(JSONArray jsonArray)
            throws JSONException {
        final List<AudioDescriptor> audioList = new ArrayList<>();
        final int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            final JSONObject jsonObject = jsonArray.getJSONObject(i);
            final AudioDescriptor audioDescriptor = parseAudioDescriptorFromJsonObject(jsonObject);
            audioList.add(audioDescriptor);
        }
        return audioList;
    }

    /**
     * All four audio fields are required, and size is read as a long.
     */
    public static AudioDescriptor parseAudioDescriptorFromJsonObject(JSONObject jsonAudio)
            throws JSONException {
        final String id = jsonAudio.getString(KEY_ID);
        final String path = jsonAudio.getString(KEY_PATH);
        final String fileName = jsonAudio.getString(KEY_FILENAME);
        final long size = jsonAudio.getLong(KEY_SIZE);
        return new AudioDescriptor(id, path, fileName, size);
    }

    /**
     * Walks the six known service keys rather than the object's own keys, so unknown links are
     * ignored. optString without a fallback returns an empty string for a missing key. Every
     * service therefore gets an entry, with absent ones mapped to an empty link, unlike
     * readSocialLinks, which adds present keys only.
     */
    private static Map<String, String> parseSocialLinksFromJsonObject(JSONObject jsonSocialLinks) {
        final Map<String, String> socialLinks = new HashMap<>();
        for (final String key : sKeysToSocialServices.keySet()) {
            final String socialLink = jsonSocialLinks.optString(key);
            if (socialLink != null) {
                String socialService = sKeysToSocialServices.get(key);
                socialLinks.put(socialService, socialLink);
            }
        }
        return socialLinks;
    }

    /**
     * Looks up each of the seven day keys. A day whose value is absent, null or not an object is
     * left out of the week.
     */
    private static WorkTimeWeek parseWorkTimesFromJsonObject(JSONObject jsonWorkTimes)
            throws JSONException {
        WorkTimeWeek workTimeWeek = new WorkTimeWeek();
        for (String key : sKeysToCalendarDays.keySet()) {
            final JSONObject workTimeDayJson = jsonWorkTimes.optJSONObject(key);
            if (workTimeDayJson != null) {
                WorkTimeInterval workTimeDay =
                        parseWorkTimeIntervalFromJsonObject(workTimeDayJson);
                Integer calendarDay = sKeysToCalendarDays.get(key);
                workTimeWeek.addWorkTime(calendarDay, workTimeDay);
            }
        }
        return workTimeWeek;
    }

    /**
     * Applies the same seconds-to-milliseconds conversion as readWorkTimeInterval. An absent start
     * or end becomes 0 ms, and an absent fullday becomes false.
     */
    private static WorkTimeInterval parseWorkTimeIntervalFromJsonObject(
            JSONObject jsonWorkTime) throws JSONException {
        final WorkTimeInterval workTimeDay = new WorkTimeInterval();
        workTimeDay.isFullTime = jsonWorkTime.optBoolean(KEY_TIME_FULLDAY);
        workTimeDay.startTimeMsUTC = jsonWorkTime.optLong(KEY_TIME_START, 0) * 1000;
        workTimeDay.endTimeMsUTC = jsonWorkTime.optLong(KEY_TIME_END, 0) * 1000;
        return workTimeDay;
    }

    /**
     * Tree-based address parser. All text fields are optional, and the geo point is kept only when
     * present and valid.
     */
    private static Address parseAddressFromJsonObject(JSONObject jsonAddress) {
        final Address address = new Address();
        address.fias = jsonAddress.optString(KEY_ADDRESS_FIAS, null);
        address.email = jsonAddress.optString(KEY_ADDRESS_EMAIL, null);
        address.firmName = jsonAddress.optString(KEY_ADDRESS_FIRMNAME, null);
        final JSONObject jsonGeoPoint = jsonAddress.optJSONObject(KEY_GEO);
        GeoPoint geoPoint = null;
        if (jsonGeoPoint != null) {
            geoPoint = parseGeoPoint(jsonGeoPoint);
        }
        if (geoPoint != null && geoPoint.isValid()) {
            address.geoPoint = geoPoint;
        }
        return address;
    }

    /**
     * optString coerces numeric coordinates to their text, so GeoPoint receives strings on every
     * path.
     */
    private static GeoPoint parseGeoPoint(JSONObject jsonGeoPoint) {
        final String latitude = jsonGeoPoint.optString(KEY_LATITUDE, null);
        final String longitude = jsonGeoPoint.optString(KEY_LONGITUDE, null);

        return new GeoPoint(latitude, longitude);
    }

    /**
     * Picks the review's parent id. It starts from the list-level default, and each of card,
     * publication, photoreport and magazine inside a parent object overrides it in that order, so
     * the last present key wins: {"card":"a","magazine":"b"} gives "b". id and rating are
     * required, and content defaults to an empty string.
     */
    private static Review parseReview(JSONObject jsonReview, String defaultParentId, String
            createdBy) throws JSONException {
        final Review review = new Review();
        review.id = jsonReview.getString(KEY_ID);
        String parentId = defaultParentId;
        final JSONObject jsonParent = jsonReview.optJSONObject(KEY_PARENT);
        if (jsonParent != null) {
            parentId = jsonParent.optString(KEY_CARD, parentId);
            parentId = jsonParent.optString(KEY_PUBLICATION, parentId);
            parentId = jsonParent.optString(KEY_PHOTO_REPORT, parentId);
            parentId = jsonParent.optString(KEY_MAGAZINE, parentId);
        }
        review.parentId = parentId;
        review.createdBy = createdBy;
        review.content = jsonReview.optString(KEY_CONTENT);
        JSONObject jsonImage = jsonReview.optJSONObject(KEY_IMAGE);
        if (jsonImage != null) {
            review.imageDescriptor = parseImageDescriptorFromJsonObject(jsonImage);
        }
        review.rating = jsonReview.getInt(KEY_RATING);
        review.createdAt = optDate(jsonReview, KEY_CREATED_AT);
        review.updatedAt = optDate(jsonReview, KEY_UPDATED_AT);
        return review;
    }

    /**
     * id is required. gender is looked up with the raw "sex" value, so only the strings "m" and
     * "f" map to a gender, and anything else, including an absent key, gives null. A birth date is
     * converted to a date4j DateTime only when it parses.
     */
    private static UserInfo parseUserInfo(JSONObject jsonUserInfo) throws JSONException {
        UserInfo userInfo = new UserInfo();
        userInfo.id = jsonUserInfo.getString(KEY_ID);
        JSONObject jsonImage = jsonUserInfo.optJSONObject(KEY_IMAGE);
        if (jsonImage != null) {
            userInfo.image = parseImageDescriptorFromJsonObject(jsonImage);
        }
        userInfo.gender = sGenderValueMap.get(jsonUserInfo.opt(KEY_SEX));
        Date javaBirthDate = optDate(jsonUserInfo, KEY_BIRTH_DATE);
        if (javaBirthDate != null) {
            userInfo.birthDate = CalendarHelper.convertDateToDateTime(javaBirthDate, false);
        }
        userInfo.city = jsonUserInfo.optString(KEY_CITY, null);
        userInfo.phone = jsonUserInfo.optString(KEY_PHONE, null);
        userInfo.email = jsonUserInfo.optString(KEY_EMAIL, null);
        JSONObject jsonServices = jsonUserInfo.optJSONObject(KEY_SERVICES);
        if (jsonServices != null) {
            parseSocialUserInfoCollection(userInfo, jsonServices);
        }
        JSONObject jsonFavorites = jsonUserInfo.optJSONObject(KEY_FAVORITES);
        if (jsonFavorites != null) {
            parseFavoritesCollections(userInfo, jsonFavorites);
        }

        // Without a name object, firstName falls back to the user name of a configured social
        // account. Every configured service overwrites it, so the last one in getSocialServices
        // order wins, and with none configured firstName stays unset.
        JSONObject jsonName = jsonUserInfo.optJSONObject(KEY_NAME);
        if (jsonName != null) {
            parseUserInfoName(userInfo, jsonName);
        }
        else {
            // Check up the social network
            for (String service : userInfo.getSocialServices()) {
                SocialUserInfo socialUser = userInfo.getSocialInfo(service);
                if (socialUser.configured) {
                    userInfo.firstName = socialUser.userName;
                }
            }
        }

        return userInfo;
    }

    private static void parseUserInfoName(UserInfo userInfo, JSONObject jsonName) throws
            JSONException {
        userInfo.firstName = jsonName.getString(KEY_FIRST_NAME);
        userInfo.lastName = jsonName.optString(KEY_LAST_NAME, null);
    }

    /**
     * The JSON keys are the service names lowercased with Locale.US, which keeps case mapping
     * independent of the device language. Results are stored under the original service name.
     */
    private static void parseSocialUserInfoCollection(UserInfo userInfo, JSONObject jsonServices)
            throws JSONException {
        for (String socialService : SocialServices.SOCIAL_SERVICES) {
            String keyService = socialService.toLowerCase(Locale.US);
            JSONObject jsonSocialUserInfo = jsonServices.optJSONObject(keyService);
            if (jsonSocialUserInfo != null) {
                SocialUserInfo socialUserInfo = parseSocialUserInfo(jsonSocialUserInfo);
                userInfo.addSocialInfo(socialService, socialUserInfo);
            }
        }
    }

    /**
     * isConfigured is required. profileId and username are required only for configured accounts,
     * so an unconfigured entry carries just the flag.
     */
    private static SocialUserInfo parseSocialUserInfo(JSONObject jsonSocialUserInfo) throws
            JSONException {
        SocialUserInfo info = new SocialUserInfo();
        info.configured = jsonSocialUserInfo.getBoolean(KEY_CONFIGURED);
        if (info.configured) {
            info.profileId = jsonSocialUserInfo.getString(KEY_PROFILE_ID);
            info.userName = jsonSocialUserInfo.getString(KEY_USERNAME);
            info.avatarImageUrl = jsonSocialUserInfo.optString(KEY_AVATAR);
        }
        return info;
    }

    /**
     * Each favourites group is optional. Cards, publications, photo reports and magazine issues
     * are parsed as full objects and must meet their parsers' requirements.
     */
    private static void parseFavoritesCollections(UserInfo userInfo, JSONObject jsonFavorites)
            throws JSONException {
        JSONArray jsonCards = jsonFavorites.optJSONArray(KEY_CARDS);
        if (jsonCards != null) {
            int length = jsonCards.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonCard = jsonCards.getJSONObject(i);
                Card card = parseCardFromJsonObject(jsonCard);
                userInfo.addFavoriteCard(card);
            }
        }
        JSONArray jsonEntities = jsonFavorites.optJSONArray(KEY_PUBLICATIONS);
        if (jsonEntities != null) {
            int length = jsonEntities.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonPublication = jsonEntities.getJSONObject(i);
                Publication publication = parsePublicationFromJsonObject(jsonPublication);
                userInfo.addFavoritePublication(publication);
            }
        }
        jsonEntities = jsonFavorites.optJSONArray(KEY_PHOTO_REPORTS);
        if (jsonEntities != null) {
            int length = jsonEntities.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonPhotoReport = jsonEntities.getJSONObject(i);
                PhotoReport photoReport = parsePhotoReportFromJsonObject(jsonPhotoReport);
                userInfo.addFavoritePhotoReport(photoReport);
            }
        }
        jsonEntities = jsonFavorites.optJSONArray(KEY_MAGAZINES);
        if (jsonEntities != null) {
            int length = jsonEntities.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonMagazine = jsonEntities.getJSONObject(i);
                MagazineIssue magazineIssue = parseMagazineIssueFromJsonObject(jsonMagazine);
                userInfo.addFavoriteMagazineIssue(magazineIssue);
            }
        }
        // Realty favourites under "estateCards" are stored as bare ids rather than parsed objects.
        // getString coerces numeric ids to text.
        JSONArray jsonRealtyIds = jsonFavorites.optJSONArray(KEY_REALTIES);
        if (jsonRealtyIds != null) {
            int length = jsonRealtyIds.length();
            for (int i = 0; i < length; ++i) {
                String realtyId = jsonRealtyIds.getString(i);
                userInfo.addFavoriteRealtyId(realtyId);
            }
        }
    }

    /**
     * Reads the paging numbers and one array of travel entries, chosen by proposal, into a new
     * list. A missing array leaves the list empty.
     */
    private static FellowTravelsList parseFellowTravelsList(JSONObject jsonFellowTravelsList, boolean
            proposal) throws JSONException {
        FellowTravelsList fellowTravelsList = new FellowTravelsList();
        fellowTravelsList.total = jsonFellowTravelsList.optInt(KEY_TOTAL, 0);
        fellowTravelsList.skip = jsonFellowTravelsList.optInt(KEY_SKIP, 0);

        JSONArray jsonTravels = jsonFellowTravelsList.optJSONArray(proposal
                ? KEY_PROPOSALS : KEY_REQUESTS);

        if (jsonTravels != null) {
            parseFellowTravelsListFromJsonArray(fellowTravelsList, jsonTravels);
        }

        // A total of 0, whether sent or defaulted, is replaced by the number of parsed
        // descriptors, so three entries and no total give 3.
        if (fellowTravelsList.total == 0) {
            fellowTravelsList.total = fellowTravelsList.getTravelDescriptorCount();
        }

        return fellowTravelsList;
    }

    /**
     * Author handling mirrors that of reviews. An embedded user object is parsed, stored and
     * referenced by id, and a bare string is used directly.
     */
    private static void parseFellowTravelsListFromJsonArray(FellowTravelsList fellowTravelsList,
                                                            JSONArray jsonTravels) throws JSONException {

        int length = jsonTravels.length();
        for (int i = 0; i <length; ++i) {
            JSONObject jsonTravel = jsonTravels.getJSONObject(i);
            JSONObject jsonUserInfo = jsonTravel.optJSONObject(KEY_CREATED_BY);
            String createdBy;
            if (jsonUserInfo != null) {
                UserInfo userInfo = parseUserInfo(jsonUserInfo);
                fellowTravelsList.addUserInfo(userInfo);
                createdBy = userInfo.id;
            }
            else {
                createdBy = jsonTravel.optString(KEY_CREATED_BY, null);
            }
            FellowTravelDescriptor descriptor = parseFellowTravelDescriptor(jsonTravel,
                    createdBy);
            fellowTravelsList.addTravelDescriptor(descriptor);
        }
    }

    /**
     * The user's own proposals ("hosts") and requests are both optional and carry no author, so
     * createdBy stays null for every entry.
     */
    private static MyFellowTravelsList parseMyFellowTravelsList(JSONObject
                                                                        jsonMyFellowTravelsList) throws JSONException {
        MyFellowTravelsList fellowTravelsList = new MyFellowTravelsList();

        JSONArray jsonProposals = jsonMyFellowTravelsList.optJSONArray(KEY_PROPOSALS);
        if (jsonProposals != null) {
            int length = jsonProposals.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonProposal = jsonProposals.getJSONObject(i);
                FellowTravelDescriptor proposal = parseFellowTravelDescriptor(jsonProposal, null);
                fellowTravelsList.addTravelProposal(proposal);
            }
        }

        JSONArray jsonRequests = jsonMyFellowTravelsList.optJSONArray(KEY_REQUESTS);
        if (jsonRequests != null) {
            int length = jsonRequests.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonRequest = jsonRequests.getJSONObject(i);
                FellowTravelDescriptor request = parseFellowTravelDescriptor(jsonRequest, null);
                fellowTravelsList.addTravelRequest(request);
            }
        }

        return fellowTravelsList;
    }

    /**
     * id, startPoint, destination and freePlaceCount are required. address defaults to an empty
     * string and carInfo to null. createdAt and travelDate become date4j values, or null when
     * absent or unparseable.
     */
    private static FellowTravelDescriptor parseFellowTravelDescriptor(JSONObject
                                                                              jsonDescriptor, String createdBy) throws JSONException {
        FellowTravelDescriptor descriptor = new FellowTravelDescriptor();
        descriptor.id = jsonDescriptor.getString(KEY_ID);
        descriptor.createdBy = createdBy;
        descriptor.startPoint = jsonDescriptor.getString(KEY_START_POINT);
        descriptor.destination = jsonDescriptor.getString(KEY_DESTINATION);
        descriptor.freePlaceCount = jsonDescriptor.getInt(KEY_FREE_PLACE_COUNT);
        descriptor.address = jsonDescriptor.optString(KEY_ADDRESS);
        descriptor.carInfo = jsonDescriptor.optString(KEY_CAR_INFO, null);
        descriptor.createdAt = optDateTime(jsonDescriptor, KEY_CREATED_AT);
        descriptor.eventDateTime = optDateTime(jsonDescriptor, KEY_TRAVEL_DATE);

        return descriptor;
    }

    /**
     * Each target id is read through getString, so an absent key and an explicit JSON null both
     * give null. An embedded realtyApplication is parsed as a full RealEstateInfo, which requires
     * its _id.
     */
    private static NotificationDescriptor parseNotificationDescriptor(JSONObject jsonDescriptor)
            throws JSONException {
        NotificationDescriptor descriptor = new NotificationDescriptor();
        descriptor.cardId = getString(jsonDescriptor, KEY_CARD);
        descriptor.publicationId = getString(jsonDescriptor, KEY_PUBLICATION);
        descriptor.photoReportId = getString(jsonDescriptor, KEY_PHOTO_REPORT);
        descriptor.magazineIssueId = getString(jsonDescriptor, KEY_MAGAZINE);
        JSONObject jsonRealty = jsonDescriptor.optJSONObject(KEY_REALTY_APPLICATION);
        if (jsonRealty != null) {
            descriptor.realtyApplication = parseRealEstateInfo(jsonRealty);
        }

        return descriptor;
    }

    /**
     * Android's optString turns an explicit JSON null into the text "null". Checking isNull first,
     * which is true for absent keys and null values alike, returns a real null in both cases.
     */
    @Nullable
    private static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Only _id is required. Coded strings go through the lookup maps, and an absent or unknown
     * code gives null because HashMap.get returns null for both. Integer and Boolean fields use
     * the local helpers and are null when absent.
     */
    private static RealEstateInfo parseRealEstateInfo(JSONObject jsonInfo) throws JSONException {
        RealEstateInfo info = new RealEstateInfo();
        info.id = jsonInfo.getString(KEY_ID);
        info.title = jsonInfo.optString(KEY_TITLE, null);
        info.estateType = sEstateTypeMap.get(jsonInfo.optString(KEY_ESTATE_TYPE, null));
        info.dealType = sDealTypeMap.get(jsonInfo.optString(KEY_DEAL_TYPE, null));
        info.estateArea = optInt(jsonInfo, KEY_ESTATE_AREA);
        info.address = jsonInfo.optString(KEY_ADDRESS, null);
        info.city = jsonInfo.optString(KEY_CITY, null);
        info.description = jsonInfo.optString(KEY_DESCRIPTION, null);

        // saleSum takes precedence over leaseSum. When neither is present, price keeps its
        // default.
        if (jsonInfo.has(KEY_SALE_SUM)) {
            info.price = jsonInfo.getInt(KEY_SALE_SUM);
        }
        else if (jsonInfo.has(KEY_LEASE_SUM)) {
            info.price = jsonInfo.getInt(KEY_LEASE_SUM);
        }

        info.leasePeriod = sLeasePeriodMap.get(jsonInfo.optString(KEY_LEASE_PERIOD, null));
        if (jsonInfo.has(KEY_CREATED_AT)) {
            info.createdAt = optDate(jsonInfo, KEY_CREATED_AT);
        }
        info.phone = jsonInfo.optString(KEY_PHONE, null);
        JSONObject jsonImage = jsonInfo.optJSONObject(KEY_IMAGE);
        if (jsonImage != null) {
            info.image = parseImageDescriptorFromJsonObject(jsonImage);
        }
        jsonImage = jsonInfo.optJSONObject(KEY_SMALL_IMAGE);
        if (jsonImage != null) {
            info.smallImage = parseImageDescriptorFromJsonObject(jsonImage);
        }
        final JSONArray jsonImages = jsonInfo.optJSONArray(KEY_IMAGES);
        if (jsonImages != null) {
            final int size = jsonImages.length();
            for (int i = 0; i < size; ++i) {
                final JSONObject jsonObject = jsonImages.getJSONObject(i);
                final ImageDescriptor image = parseImageDescriptorFromJsonObject(jsonObject);
                info.addImage(image);
            }
        }
        JSONObject jsonGeoPoint = jsonInfo.optJSONObject(KEY_GEO);
        if (jsonGeoPoint != null) {
            info.geoPoint = parseGeoPoint(jsonGeoPoint);
        }
        info.applicationState = sApplicationStateMap.get(jsonInfo.optString(KEY_APPLICATION_STATE,
                null));
        info.administratorComment = jsonInfo.optString(KEY_ADMINISTRATOR_COMMENT, null);
        info.version = optInt(jsonInfo, KEY_APPLICATION_VERSION);
        info.archived = jsonInfo.optBoolean(KEY_ARCHIVED, false);
        info.flatType = sFlatTypeMap.get(jsonInfo.optString(KEY_FLAT_TYPE, null));
        info.flatMaterial = sFlatMaterialMap.get(jsonInfo.optString(KEY_FLAT_MATERIAL, null));
        info.roomCount = optInt(jsonInfo, KEY_ROOM_COUNT);
        info.floor = optInt(jsonInfo, KEY_FLOOR);
        info.floorCount = optInt(jsonInfo, KEY_FLOOR_COUNT);
        info.cottageType = sCottageTypeMap.get(jsonInfo.optString(KEY_COTTAGE_TYPE, null));
        info.cottageMaterial = sCottageMaterialMap.get(jsonInfo.optString(KEY_COTTAGE_MATERIAL,
                null));
        info.distanceFromCity = optInt(jsonInfo, KEY_DISTANCE_FROM_CITY);
        info.landArea = optInt(jsonInfo, KEY_LAND_AREA);
        info.steadType = sSteadTypeMap.get(jsonInfo.optString(KEY_STEAD_TYPE, null));
        info.steadArea = optInt(jsonInfo, KEY_STEAD_AREA);
        info.garageType = sGarageTypeMap.get(jsonInfo.optString(KEY_GARAGE_TYPE, null));
        info.garageMaterial = sGarageMaterialMap.get(jsonInfo.optString(KEY_GARAGE_MATERIAL, null));
        info.carPlaceType = sCarPlaceTypeMap.get(jsonInfo.optString(KEY_CAR_PLACE_TYPE, null));
        info.secured = optBoolean(jsonInfo, KEY_SECURED);
        info.commerceType = sCommerceTypeMap.get(jsonInfo.optString(KEY_COMMERCE_TYPE, null));
        info.commerceTitle = jsonInfo.optString(KEY_COMMERCE_TITLE, null);
        return info;
    }

    /**
     * revision is required and updateDB defaults to false. Active realties are parsed in full,
     * while deleted ones arrive as bare ids.
     */
    private static RealtyHistory parseRealtyHistory(JSONObject jsonHistory) throws JSONException {
        RealtyHistory realtyHistory = new RealtyHistory();
        realtyHistory.revision = jsonHistory.getInt(KEY_REVISION);
        realtyHistory.fullUpdateDb = jsonHistory.optBoolean(KEY_UPDATE_DB, false);
        JSONArray updatedArray = jsonHistory.optJSONArray(KEY_DATA);
        // "data" is tried first. "updated" is consulted only when "data" is absent or not an
        // array.
        if (updatedArray == null) {
            updatedArray = jsonHistory.optJSONArray(KEY_UPDATED);
        }
        if (updatedArray != null) {
            int length = updatedArray.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonRealty = updatedArray.getJSONObject(i);
                RealEstateInfo realty = parseRealEstateInfo(jsonRealty);
                realtyHistory.addActiveRealty(realty);
            }
        }
        JSONArray deletedArray = jsonHistory.optJSONArray(KEY_DELETED);
        if (deletedArray != null) {
            int length = deletedArray.length();
            for (int i = 0; i < length; ++i) {
                String realtyId = deletedArray.getString(i);
                realtyHistory.addDeletedRealtyId(realtyId);
            }
        }

        return realtyHistory;
    }

    private static RealtyCity parseRealtyCity(JSONObject jsonCity) throws JSONException {
        String id = jsonCity.getString(KEY_ID);
        String name = jsonCity.getString(KEY_NAME);

        return new RealtyCity(id, name);
    }

    /**
     * Converts the parsed Date into a date4j DateTime by reading its fields through a calendar in
     * the device's default time zone, to the second. Absent or unparseable text gives null.
     */
    private static DateTime optDateTime(JSONObject json, String key) {
        DateTime result = null;
        Date date = optDate(json, key);
        if (date != null) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);

            int year = calendar.get(Calendar.YEAR);
            int javaMonth = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // Calendar months start at 0, so javaMonth + 1 turns January's 0 into the 1 that
            // date4j expects.
            result = new DateTime(year, javaMonth + 1, day, hour, minute, second, null);
        }
        return result;
    }

    /**
     * Public tree counterpart of readDate, with the same pattern, time zone and trailing-text
     * behaviour. A missing key gives text that cannot match the pattern, so the result is null.
     */
    public static Date optDate(JSONObject json, String key) {
        String stringDate = json.optString(key);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

        Date result = null;
        try {
            result = formatter.parse(stringDate);
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Returns null when the key is absent. A present value that cannot be read as a number yields
     * 0.
     */
    private static Integer optInt(JSONObject json, String key) {
        return json.has(key) ? json.optInt(key) : null;
    }

    /**
     * Returns null when the key is absent and false when a present value cannot be read as a
     * boolean. Callers thus see three states.
     */
    private static Boolean optBoolean(JSONObject json, String key) {
        return json.has(key) ? json.optBoolean(key) : null;
    }
    
    /**
     * Hands each array element to the Banner constructor in order. A JSONException is rethrown as
     * a ParserException without the original cause, and no collection is requested here.
     */
    @Override
    public List<Banner> parseBanner(String source) throws ParserException {
	    List<Banner> banners = new ArrayList<>();
	    try {
		    JSONArray jsonArray = new JSONArray(source);
		    for(int i = 0; i < jsonArray.length(); i++) {
			    JSONObject jsonObject = jsonArray.getJSONObject(i);
			    banners.add(new Banner(jsonObject));
		    }
	    } catch (JSONException e) {
		    throw new ParserException();
	    }


	    return banners;
    }

    /**
     * Follows the same pattern as parseBanner: a top-level array, one GlobalSetting per element,
     * and a causeless ParserException on JSONException.
     */
    @Override
    public List<GlobalSetting> parseGlobalSetting(String source) throws ParserException {
	    List<GlobalSetting> settings = new ArrayList<>();

	    try {
		    JSONArray jsonArray = new JSONArray(source);
		    for(int i = 0; i < jsonArray.length(); i++) {
			    JSONObject jsonObject = jsonArray.getJSONObject(i);
			    settings.add(new GlobalSetting(jsonObject));
		    }
	    } catch (JSONException e) {
		    throw new ParserException();
	    }

	    return settings;
    }

    /**
     * Returns the required string under "data". A missing key becomes a ParserException without
     * the cause.
     */
    @Override
    public String parseAggrement(String source) throws ParserException {
        try {
            JSONObject result = new JSONObject(source);
            return result.getString(KEY_DATA);
        } catch (JSONException e) {
            throw new ParserException();
        }
    }

    // Default string keys
    private static final String KEY_SKIP = "skip";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_TIME_FULLDAY = "fullday";
    private static final String KEY_TIME_START = "start";
    private static final String KEY_TIME_END = "end";
    private static final String KEY_TITLE = "title";
    private static final String KEY_USER_RATING = "userRating";
    private static final String KEY_NUMBER_OF_REVIEWS = "numberOfReviews";
    private static final String KEY_RATING = "rating";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_INFO = "info";
    private static final String KEY_CATEGORIES = "categories";
    /**
     * Every entity kind uses "_id" for its identifier, on both the streaming and the tree paths.
     */
    private static final String KEY_ID = "_id";
    /**
     * The same text, "city", serves as a category's parent link, a subcategory's cityId and,
     * through KEY_CITY, a user's or realty's city.
     */
    private static final String KEY_CATEGORY_PARENT_ID = "city";
    private static final String KEY_SUBCATEGORY_PARENT_ID = "category";
    private static final String KEY_PARENT_ID = "parent_id";
    /**
     * "subcategory" is the parent link of a card and, in both subcategory parsers, also feeds a
     * subcategory's parentId.
     */
    private static final String KEY_CARD_PARENT_ID = "subcategory";
    private static final String KEY_VERSION = "version";
    private static final String KEY_CITIES = "cities";
    private static final String KEY_COMMON_CATEGORY_TOURS = "tourOperators";
    private static final String KEY_COMMON_CATEGORY_AVIA = "avia";
    private static final String KEY_COMMON_CATEGORY_REVIEWERS = "reviewers";
    private static final String KEY_CARDS = "cards";
    private static final String KEY_NAME = "name";
    private static final String KEY_GEO = "geo";
    private static final String KEY_FACEBOOK = "facebook";
    private static final String KEY_VKONTAKTE = "vkontakte";
    private static final String KEY_INSTAGRAM = "instagram";
    private static final String KEY_TWITTER = "twitter";
    private static final String KEY_WWW = "www";
    private static final String KEY_YOUTUBE = "youtube";
    private static final String KEY_SUBCATEGORIES = "subcategories";
    private static final String KEY_SOCIAL_LINKS = "socialLinks";
    private static final String KEY_KEY = "key";
    private static final String KEY_SORT_ORDER = "sortOrder";
    private static final String KEY_CARD_TYPE_NAME = "cardTypeName";
    private static final String KEY_AUDIO = "audio";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_PATH = "path";
    private static final String KEY_SIZE = "size";
    private static final String KEY_SPECIAL_FIELD = "specialField";

    // Week days
    private static final String KEY_MONDAY = "monday";
    private static final String KEY_TUESDAY = "tuesday";
    private static final String KEY_WEDNESDAY = "wednesday";
    private static final String KEY_THURSDAY = "thursday";
    private static final String KEY_FRIDAY = "friday";
    private static final String KEY_SATURDAY = "saturday";
    private static final String KEY_SUNDAY = "sunday";

    // Addresses
    private static final String KEY_ADDRESS = "address";
    /**
     * The address text key fills the fias field of Address.
     */
    private static final String KEY_ADDRESS_FIAS = "text";
    private static final String KEY_ADDRESS_EMAIL = "email";
    private static final String KEY_ADDRESS_FIRMNAME = "firmName";

    // Image keys
    private static final String KEY_IMAGE = "image";
    private static final String KEY_SMALL_IMAGE = "smallImage";
    private static final String KEY_IMAGES = "imageList";
    private static final String KEY_MEDIUM_IMAGE = "medium";
    private static final String KEY_THUMBNAIL_IMAGE = "thumbnail";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    // Publics keys
    private static final String KEY_PUBLICS = "publics";

    /**
     * readPublicList does not compare the group names inside "publics". It flattens every array it
     * finds, whatever the name.
     */
    private static final String KEY_PUBLICS_ACTION = "action";
    private static final String KEY_PUBLICS_EVENT = "event";
    private static final String KEY_PUBLICS_NEWS = "news";
    private static final String KEY_PUBLICS_TOUR = "tour";
    private static final String KEY_PUBLICS_ETJNIC = "ethnic";

    // Cards keys
    private static final String KEY_PHONES = "phones";

    // User info keys
    private static final String KEY_SEX = "sex";
    private static final String KEY_BIRTH_DATE = "birthDate";
    private static final String KEY_CITY = "city";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    /**
     * The name parts sit under "first" and "last" inside the user's name object.
     */
    private static final String KEY_FIRST_NAME = "first";
    private static final String KEY_LAST_NAME = "last";
    private static final String KEY_SERVICES = "services";
    private static final String KEY_FAVORITES = "favourites";
    private static final String KEY_CONFIGURED = "isConfigured";
    private static final String KEY_PROFILE_ID = "profileId";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_AVATAR = "avatar";

    // Reviews
    private static final String KEY_REVIEWS = "reviews";
    private static final String KEY_CREATED_BY = "createdBy";
    private static final String KEY_PARENT = "parent";

    /**
     * Several card keys differ from their field names: "wifi" fills hasWifi,
     * "advanceReservationRequired" fills reservationRecommended, and "smokingZone" fills
     * hasSmokingArea.
     */
    private static final String KEY_TICKET_PRICE = "ticketPrice";
    private static final String KEY_PARKING = "parking";
    private static final String KEY_DISABLED_FACILITIES = "disabledFacilities";
    private static final String KEY_ACCEPTS_CREDIT_CARDS = "acceptsCreditCards";
    private static final String KEY_AVERAGE_ROOM_PRICE = "averageRoomPrice";
    private static final String KEY_HAS_WIFI = "wifi";
    private static final String KEY_RESERVATION_RECOMMENDED = "advanceReservationRequired";
    private static final String KEY_RESERVATION_PHONE = "reservationPhone";
    private static final String KEY_AVERAGE_BILL = "averageBill";
    private static final String KEY_HAS_SMOKING_AREA = "smokingZone";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_TOTAL_RATING = "totalRating";
    private static final String KEY_REVIEW_ALREADY_SENT = "reviewAlreadySent";
    private static final String KEY_WORK_TIME = "workTime";
    private static final String KEY_LUNCH = "lunch";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CAR_INFO = "carInfo";

    // Magazines
    private static final String KEY_MAGAZINES = "magazines";
    private static final String KEY_MAGAZINE = "magazine";
    private static final String KEY_ISSUE = "issue";

    // photoreports
    private static final String KEY_PHOTO_REPORTS = "photoreports";
    private static final String KEY_PHOTO_REPORT = "photoreport";

    private static final String KEY_EVENT_DATE = "eventDate";

    // Publications
    private static final String KEY_PUBLICATIONS = "publications";
    private static final String KEY_PUBLICATION = "publication";
    private static final String KEY_PUBLICATION_TYPE = "publicationType";
    private static final String KEY_CARD = "card";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_END_DATE = "endDate";

    // Weather
    private static final String KEY_WEATHER_DAYS_ARRAY = "list";

    // Google maps
    private static final String KEY_GOOGLE_MAPS_PREDICTIONS = "predictions";
    private static final String KEY_GOOGLE_MAPS_RESULT = "result";
    private static final String KEY_GOOGLE_MAPS_GEOMETRY = "geometry";
    private static final String KEY_GOOGLE_MAPS_LOCATION = "location";
    private static final String KEY_GOOGLE_MAPS_LATITUDE = "lat";
    private static final String KEY_GOOGLE_MAPS_LONGITUDE = "lng";
    private static final String KEY_GOOGLE_MAPS_REFERENCE = "reference";
    private static final String KEY_GOOGLE_MAPS_PLACEID = "place_id";

    // Date time
    private static final String KEY_CREATED_AT = "createdAt";
    private static final String KEY_UPDATED_AT = "updatedAt";
    private static final String KEY_TRAVEL_DATE = "travelDate";

    // Fellow travels
    private static final String KEY_DEAL_TYPE = "dealType";
    private static final String KEY_LEASE_PERIOD = "leasePeriod";
    /**
     * Travel proposals arrive under "hosts" in both the general and the personal lists.
     */
    private static final String KEY_PROPOSALS = "hosts";
    private static final String KEY_REQUESTS = "requests";
    private static final String KEY_START_POINT = "startPoint";
    private static final String KEY_DESTINATION = "destination";
    private static final String KEY_FREE_PLACE_COUNT = "freePlaceCount";

    // Application
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_SERVER_CODE = "code";

    // Realty keys
    private static final String KEY_ESTATE_TYPE = "estateType";
    private static final String KEY_ESTATE_AREA = "estateArea";
    private static final String KEY_SALE_SUM = "saleSum";
    private static final String KEY_LEASE_SUM = "leaseSum";
    private static final String KEY_APPLICATION_STATE = "applicationState";
    private static final String KEY_ADMINISTRATOR_COMMENT = "administratorComment";
    /**
     * A realty's version number is read from "__v".
     */
    private static final String KEY_APPLICATION_VERSION = "__v";
    private static final String KEY_ARCHIVED = "isArchived";
    private static final String KEY_FLAT_TYPE = "flatType";
    private static final String KEY_FLAT_MATERIAL = "flatMaterial";
    private static final String KEY_ROOM_COUNT = "roomCount";
    private static final String KEY_FLOOR = "floor";
    private static final String KEY_FLOOR_COUNT = "floorCount";
    private static final String KEY_COTTAGE_TYPE = "cottageType";
    private static final String KEY_COTTAGE_MATERIAL = "cottageMaterial";
    private static final String KEY_DISTANCE_FROM_CITY = "distanceFromCity";
    private static final String KEY_LAND_AREA = "landArea";
    private static final String KEY_STEAD_TYPE = "steadType";
    private static final String KEY_STEAD_AREA = "steadArea";
    private static final String KEY_GARAGE_TYPE = "garageType";
    private static final String KEY_GARAGE_MATERIAL = "garageMaterial";
    private static final String KEY_CAR_PLACE_TYPE = "carPlaceType";
    private static final String KEY_SECURED = "secured";
    private static final String KEY_COMMERCE_TYPE = "commerceType";
    private static final String KEY_COMMERCE_TITLE = "commerceTitle";

    // Revisions and updates
    private static final String KEY_REVISION = "revision";
    private static final String KEY_REALTIES = "estateCards";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_UPDATE_DB = "updateDB";
    private static final String KEY_UPDATED = "updated";
    /**
     * "data" holds the active realties in a history response and the text in parseAggrement.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_DELETED = "deleted";

    private static final String KEY_REALTY_APPLICATION = "realtyApplication";

    // Links to keys
    private static final Map<String, String> sKeysToSocialServices;
    static {
        // Maps each link key to the service name used in the entity's link map. Iteration order
        // over this HashMap is unspecified, which is harmless because results are stored by key.
        sKeysToSocialServices = new HashMap<>();
        sKeysToSocialServices.put(KEY_FACEBOOK, "Facebook");
        sKeysToSocialServices.put(KEY_VKONTAKTE, "Vkontakte");
        sKeysToSocialServices.put(KEY_INSTAGRAM, "Instagram");
        sKeysToSocialServices.put(KEY_TWITTER, "Twitter");
        sKeysToSocialServices.put(KEY_WWW, "WWW");
        sKeysToSocialServices.put(KEY_YOUTUBE, "YouTube");
    }

    private static final Map<String, Integer> sKeysToCalendarDays;
    static {
        // Maps the lowercase day keys to Calendar day constants, which run from SUNDAY (1) to
        // SATURDAY (7). Both week parsers depend on it.
        sKeysToCalendarDays = new HashMap<>();
        sKeysToCalendarDays.put(KEY_MONDAY, Calendar.MONDAY);
        sKeysToCalendarDays.put(KEY_TUESDAY, Calendar.TUESDAY);
        sKeysToCalendarDays.put(KEY_WEDNESDAY, Calendar.WEDNESDAY);
        sKeysToCalendarDays.put(KEY_THURSDAY, Calendar.THURSDAY);
        sKeysToCalendarDays.put(KEY_FRIDAY, Calendar.FRIDAY);
        sKeysToCalendarDays.put(KEY_SATURDAY, Calendar.SATURDAY);
        sKeysToCalendarDays.put(KEY_SUNDAY, Calendar.SUNDAY);
    }

    private static final Map<String, UserInfo.Gender> sGenderValueMap;
    static {
        // The lookup key is the raw value from opt, so only a String equal to "m" or "f" matches.
        // Other values map to null.
        sGenderValueMap = new HashMap<>();
        sGenderValueMap.put("m", UserInfo.Gender.MALE);
        sGenderValueMap.put("f", UserInfo.Gender.FEMALE);
    }

    private static final Map<String, RealEstateInfo.EstateType> sEstateTypeMap;
    static {
        // Like every enum map below, codes match case-sensitively, so "Flat" would map to null
        // rather than FLAT.
        sEstateTypeMap = new HashMap<>();
        sEstateTypeMap.put("flat", RealEstateInfo.EstateType.FLAT);
        sEstateTypeMap.put("cottage", RealEstateInfo.EstateType.COTTAGE);
        sEstateTypeMap.put("stead", RealEstateInfo.EstateType.STEAD);
        sEstateTypeMap.put("garage", RealEstateInfo.EstateType.GARAGE);
        sEstateTypeMap.put("commerce", RealEstateInfo.EstateType.COMMERCE);
    }

    private static final Map<String, RealEstateInfo.DealType> sDealTypeMap;
    static {
        sDealTypeMap = new HashMap<>();
        sDealTypeMap.put("sale", RealEstateInfo.DealType.SALE);
        sDealTypeMap.put("lease", RealEstateInfo.DealType.LEASE);
    }

    private static final Map<String, RealEstateInfo.LeasePeriod> sLeasePeriodMap;
    static {
        sLeasePeriodMap = new HashMap<>();
        sLeasePeriodMap.put("daily", RealEstateInfo.LeasePeriod.DAILY);
        sLeasePeriodMap.put("longTime", RealEstateInfo.LeasePeriod.LONG_TIME);
    }

    private static final Map<String, RealEstateInfo.FlatType> sFlatTypeMap;
    static {
        sFlatTypeMap = new HashMap<>();
        sFlatTypeMap.put("newBuilding", RealEstateInfo.FlatType.NEW_BUILDING);
        sFlatTypeMap.put("oldBuilding", RealEstateInfo.FlatType.OLD_BUILDING);
    }

    private static final Map<String, RealEstateInfo.FlatMaterial> sFlatMaterialMap;
    static {
        sFlatMaterialMap = new HashMap<>();
        sFlatMaterialMap.put("brick", RealEstateInfo.FlatMaterial.BRICK);
        sFlatMaterialMap.put("panel", RealEstateInfo.FlatMaterial.PANEL);
        sFlatMaterialMap.put("block", RealEstateInfo.FlatMaterial.BLOCK);
        sFlatMaterialMap.put("monolite", RealEstateInfo.FlatMaterial.MONOLITE);
        sFlatMaterialMap.put("wood", RealEstateInfo.FlatMaterial.WOOD);
    }

    private static final Map<String, RealEstateInfo.CottageType> sCottageTypeMap;
    static {
        sCottageTypeMap = new HashMap<>();
        sCottageTypeMap.put("house", RealEstateInfo.CottageType.HOUSE);
        sCottageTypeMap.put("dacha", RealEstateInfo.CottageType.DACHA);
        sCottageTypeMap.put("cottage", RealEstateInfo.CottageType.COTTAGE);
        sCottageTypeMap.put("townHouse", RealEstateInfo.CottageType.TOWN_HOUSE);
    }

    private static final Map<String, RealEstateInfo.CottageMaterial> sCottageMaterialMap;
    static {
        sCottageMaterialMap = new HashMap<>();
        // The flat, cottage and garage maps each translate "brick" into a different enum type, so
        // every realty field uses its own map.
        sCottageMaterialMap.put("brick", RealEstateInfo.CottageMaterial.BRICK);
        sCottageMaterialMap.put("timber", RealEstateInfo.CottageMaterial.TIMBER);
        sCottageMaterialMap.put("beam", RealEstateInfo.CottageMaterial.BEAM);
        sCottageMaterialMap.put("ceramsitBlock", RealEstateInfo.CottageMaterial.CERAMSIT_BLOCK);
        sCottageMaterialMap.put("porevit", RealEstateInfo.CottageMaterial.POREVIT);
        sCottageMaterialMap.put("gasBlock", RealEstateInfo.CottageMaterial.GAS_BLOCK);
        sCottageMaterialMap.put("foamBlock", RealEstateInfo.CottageMaterial.FOAM_BLOCK);
        sCottageMaterialMap.put("sandwichPanel", RealEstateInfo.CottageMaterial.SANDWICH_PANEL);
        sCottageMaterialMap.put("ferroconcrete", RealEstateInfo.CottageMaterial.FERROCONCRETE);
        sCottageMaterialMap.put("experimental", RealEstateInfo.CottageMaterial.EXPERIMENTAL);
    }

    private static final Map<String, RealEstateInfo.SteadType> sSteadTypeMap;
    static {
        sSteadTypeMap = new HashMap<>();
        sSteadTypeMap.put("locality", RealEstateInfo.SteadType.LOCALITY);
        sSteadTypeMap.put("dacha", RealEstateInfo.SteadType.DACHA);
        sSteadTypeMap.put("agriculture", RealEstateInfo.SteadType.AGRICULTURE);
        sSteadTypeMap.put("industry", RealEstateInfo.SteadType.INDUSTRY);
    }

    private static final Map<String, RealEstateInfo.GarageType> sGarageTypeMap;
    static {
        sGarageTypeMap = new HashMap<>();
        sGarageTypeMap.put("garage", RealEstateInfo.GarageType.GARAGE);
        sGarageTypeMap.put("carPlace", RealEstateInfo.GarageType.CAR_PLACE);
    }

    private static final Map<String, RealEstateInfo.GarageMaterial> sGarageMaterialMap;
    static {
        sGarageMaterialMap = new HashMap<>();
        sGarageMaterialMap.put("brick", RealEstateInfo.GarageMaterial.BRICK);
        sGarageMaterialMap.put("panel", RealEstateInfo.GarageMaterial.PANEL);
        sGarageMaterialMap.put("block", RealEstateInfo.GarageMaterial.BLOCK);
        sGarageMaterialMap.put("monolite", RealEstateInfo.GarageMaterial.MONOLITE);
        sGarageMaterialMap.put("wood", RealEstateInfo.GarageMaterial.WOOD);
        sGarageMaterialMap.put("clinker", RealEstateInfo.GarageMaterial.CLINKER);
    }

    private static final Map<String, RealEstateInfo.CarPlaceType> sCarPlaceTypeMap;
    static {
        sCarPlaceTypeMap = new HashMap<>();
        sCarPlaceTypeMap.put("multistore", RealEstateInfo.CarPlaceType.MULTISTORE);
        sCarPlaceTypeMap.put("underground", RealEstateInfo.CarPlaceType.UNDERGROUND);
        sCarPlaceTypeMap.put("covered", RealEstateInfo.CarPlaceType.COVERED);
        sCarPlaceTypeMap.put("openAir", RealEstateInfo.CarPlaceType.OPEN_AIR);
    }

    private static final Map<String, RealEstateInfo.CommerceType> sCommerceTypeMap;
    static {
        sCommerceTypeMap = new HashMap<>();
        sCommerceTypeMap.put("hotel", RealEstateInfo.CommerceType.HOTEL);
        sCommerceTypeMap.put("office", RealEstateInfo.CommerceType.OFFICE);
        sCommerceTypeMap.put("freeAssignment", RealEstateInfo.CommerceType.FREE_ASSIGNMENT);
        sCommerceTypeMap.put("production", RealEstateInfo.CommerceType.PRODUCTION);
        sCommerceTypeMap.put("warehouse", RealEstateInfo.CommerceType.WAREHOUSE);
        sCommerceTypeMap.put("commercial", RealEstateInfo.CommerceType.COMMERCIAL);
    }

    private static final Map<String, RealEstateInfo.ApplicationState> sApplicationStateMap;
    static {
        // Any application state missing from this map, including an absent one, leaves
        // applicationState null.
        sApplicationStateMap = new HashMap<>();
        sApplicationStateMap.put("new", RealEstateInfo.ApplicationState.NEW);
        sApplicationStateMap.put("accepted", RealEstateInfo.ApplicationState.ACCEPTED);
        sApplicationStateMap.put("review", RealEstateInfo.ApplicationState.REVIEW);
        sApplicationStateMap.put("remove", RealEstateInfo.ApplicationState.REMOVE);
        sApplicationStateMap.put("changed", RealEstateInfo.ApplicationState.CHANGED);
    }
}

/*
 * Holds the full description of one place on top of the BaseEntity fields: free text, opening
 * hours and a break, optional price strings, three-state Boolean amenity flags, and private lists
 * of publications and audio. Callers fill those lists through the add methods and read them
 * through copies or index lookups. The publication getters filter the list by type; the
 * related-list methods then sort a filtered copy and cap it at RELATED_PUBLICATIONS_SIZE, and
 * getLastAction picks an action that has not ended before today. getContentString joins the
 * description and amenity lines into one string. equals, hashCode, clone, the parcel creator and
 * writeToParcel all cover the same Card fields, so a new field has to be added to each of them,
 * with the parcel read and write orders kept identical.
 */
package ru.ralvodex.myugra.entities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.StringUtils;

/**
 * Полное описание определенного места
 */
public final class Card extends BaseEntity {
    /**
     * Upper bound on the size of each list returned by the getRelated...List methods; a type with
     * 5 publications yields 3, and a type with 2 yields both.
     */
    public static final int RELATED_PUBLICATIONS_SIZE = 3;

    // Описание места
    public String description;

    // Режим работы
    public WorkTimeWeek workTime;

    // Перерыв
    public WorkTimeInterval lunch;

    // Новости, Акции, Мероприятия, Туры
    private final List<Publication> mPublications = new ArrayList<Publication>();

    //Аудио для карточки
    private final List<AudioDescriptor> mAudio = new ArrayList<AudioDescriptor>();

    // Стоимость входного билета
    // Пример: "30 руб."
    public String ticketPrice;
    // Бесплатная парковка
    public Boolean parking;
    // Инвалиды беспрепятственно
    public Boolean disabledFacilities;
    // Принимаем карты
    public Boolean acceptsCreditCards;

    // Средняя стоимость одноместного номера
    // Пример: "8500 руб."
    public String averageRoomPrice;
    // Бесплатный Wi-Fi
    public Boolean hasWifi;
    // Просьба резервировать столики
    public Boolean reservationRecommended;
    // Телефон для бронирования
    public String reservationPhone;
    // Средний счет
    // Пример: "500 руб."
    public String averageBill;
    // Есть курительная зона
    public Boolean hasSmokingArea;

    // Теги через запятую
    public String tags;
    // Порядок сортировки
    public int sortOrder;
    /**
     * Free text returned unchanged by getDetailedInfoText; like the other fields, it takes part in
     * equals, hashCode, parceling and clone.
     */
    public String specialField;

    /**
     * Leaves both lists empty and every reference field null. A Boolean flag stays null until set;
     * getContentString renders null like false, but equals and the parcel keep it distinct from
     * false.
     */
    @SuppressLint("UseSparseArrays")
    public Card() {
    }

    /**
     * Добавить публикацию
     *
     * @param publication Cтруктура публикации
     */
    public void addPublication(final Publication publication) {
        // Appends in call order and does not check for duplicates or null. getPublicationsByType
        // reads each entry's type, so every entry must be non-null.
        mPublications.add(publication);
    }

    public void addPublicationList(final List<Publication> publications) {
        // Appends the items in the given list's order; a null list throws NullPointerException
        // from addAll.
        mPublications.addAll(publications);
    }

    /**
     * Возвращает копию списка публикаций.
     * Менять эту колекцию можно, но исходная при этом останется нетронутой
     *
     * @return список публикаций
     */
    public List<Publication> copyPublications() {
        // Shallow copy: the Publication objects are shared, so changing one through the copy
        // changes it in this card too.
        return new ArrayList<Publication>(mPublications);
    }

    /**
     * <p/>
     * Возвращает публикацию на кланной позиции
     *
     * @param position - позиция
     * @return Описание публикации
     */
    public Publication getPublicationAt(final int position) {
        // The index follows insertion order across all publication types; an out-of-range position
        // throws IndexOutOfBoundsException.
        return mPublications.get(position);
    }

    /**
     * Проверка на наличие публикаций
     */
    public boolean hasPublications() {
        return mPublications.size() > 0;
    }

    public void addAudio(AudioDescriptor audioDescriptor) {
        mAudio.add(audioDescriptor);
    }

    public void addAudioList(List<AudioDescriptor> audioList) {
        mAudio.addAll(audioList);
    }

    /**
     * Same index rules as getPublicationAt, over the audio list.
     */
    public AudioDescriptor getAudioAt(int position) {
        return mAudio.get(position);
    }

    public List<AudioDescriptor> copyAudioDescriptors() {
        // Shallow copy: the AudioDescriptor objects are shared with this card.
        return new ArrayList<AudioDescriptor>(mAudio);
    }

    /**
     * Проверка на наличие аудио
     *
     * @return true если в структуре карты есть хотя бы один аудио файл
     */
    @Override
    public boolean hasAudio() {
        return mAudio.size() > 0;
    }


    /**
     * Проверка на наличие описнаия режима работы
     * @return true при наличии описания
     */
    @Override
    public boolean hasWorkTime() {
        // Only workTime is checked; a card that has a lunch interval but no weekly schedule still
        // reports false.
        if (workTime != null)
            return true;
        else
            return false;
    }

    /**
     * Последняя активная акция
     */
    public Publication getLastAction() {
        // Keeps only actions whose endDate is not earlier than the start of today, and returns the
        // first of them in insertion order. Returns null when none remain. Every action's endDate
        // must be non-null.
        List<Publication> actions = getPublicationsByType(Publication.Type.ACTION);
        Publication result = null;

        // Starts from the current moment in the default time zone, so "today" follows the device
        // clock.
        Calendar today = new GregorianCalendar();
        int[] fields = {
                Calendar.HOUR_OF_DAY,
                Calendar.MINUTE,
                Calendar.SECOND,
                Calendar.MILLISECOND
        };

        // to the start of the day
        for (int field : fields) {
            // Moves the limit to 00:00:00.000 today, so an action that ends at any time today
            // still counts as running.
            today.set(field, today.getActualMinimum(field));
        }

        // One calendar is reused for every action; setTime overwrites its value on each pass.
        Calendar publicationCalendarDate = new GregorianCalendar();

        // Walks backwards so that remove(i) only shifts elements that have already been checked; a
        // forward loop would skip the element after each removal. Example: actions ending
        // yesterday, today at 15:00 and tomorrow, in that order: the first is removed, and the
        // result is the one ending today, because 15:00 today is not before midnight.
        for (int i = (actions.size() - 1); i >= 0; i--) {
            Publication publication = actions.get(i);
            publicationCalendarDate.setTime(publication.endDate);

            if (publicationCalendarDate.before(today)) {
                // actions is a fresh list from getPublicationsByType, so removing from it leaves
                // mPublications untouched.
                actions.remove(i);
            }
        }

        if (actions.size() > 0) {
            result = actions.get(0);
        }

        return result;
    }


    /**
     * Получить последние три новости.
     *
     * @return Отсортированный список новостей.
     */
    public List<Publication> getRelatedNewsList() {
        List<Publication> publications = getPublicationsByType(Publication.Type.NEWS);
        // getPublicationsByType returns a new list, so the in-place sort inside
        // getLastThreePublications never reorders mPublications; the same holds for the other
        // three related-list methods.
        return getLastThreePublications(publications);
    }

    /**
     * Получить последние три события.
     *
     * @return Отоортированый список мероприятий
     */
    public List<Publication> getRelatedEventsList() {
        List<Publication> publications = getPublicationsByType(Publication.Type.EVENT);
        return getLastThreePublications(publications);
    }

    /**
     * Получить последние туры.
     *
     * @return Отсортированный список туров.
     */
    public List<Publication> getRelatedToursList() {
        List<Publication> publications = getPublicationsByType(Publication.Type.TOUR);
        return getLastThreePublications(publications);
    }

    /**
     * Получить последние этнические публикации.
     *
     * @return Отсортированный список этнических публикаций.
     */
    public List<Publication> getRelatedEthnicsList() {
        List<Publication> publications = getPublicationsByType(Publication.Type.ETHNIC);
        return getLastThreePublications(publications);
    }

    /**
     * Получить публикации по типу.
     *
     * @param type Тип публикации
     * @return Список публикаци заданного типа
     */
    public List<Publication> getPublicationsByType(Publication.Type type) {
        // Keeps insertion order. A card with no publications of this type gets an empty,
        // modifiable list, which callers may sort or trim.
        List<Publication> result = new ArrayList<Publication>();

        for (Publication publication : mPublications) {
            // Compared with ==, so a publication matches only when its type is the same constant;
            // a null type never matches a non-null argument.
            if (publication.type == type) {
                result.add(publication);
            }
        }

        return result;
    }


    /**
     * Получить полное содержимое карточки в виде одной строки.
     *
     * @param context Конекст для доступа к ресурсам.
     * @return Строка с информацией о месте.
     */
    @Override
    public String getContentString(Context context) {
        // Lines are collected in a fixed order: the description, then the six amenity flags, then
        // ticket price, room price, average bill and reservation phone. Only non-empty strings and
        // flags that are true are included.
        List<String> contentStrings = new ArrayList<String>();

        String localContent = description;

        if (!AppUtils.isStringEmpty(localContent)) {
            contentStrings.add(localContent);
        }

        // A null flag counts as absent; checking for null first avoids the NullPointerException
        // that unboxing a null Boolean would throw.
        if (parking != null && parking) {
            contentStrings.add(context.getString(R.string.parking));
        }

        if (hasWifi != null && hasWifi) {
            contentStrings.add(context.getString(R.string.has_wifi));
        }

        if (disabledFacilities != null && disabledFacilities) {
            contentStrings.add(context.getString(R.string.disabled_facilities));
        }

        if (reservationRecommended != null && reservationRecommended) {
            contentStrings.add(context.getString(R.string.reservation_recommended));
        }

        if (hasSmokingArea != null && hasSmokingArea) {
            contentStrings.add(context.getString(R.string.has_smoking_area));
        }

        if (acceptsCreditCards != null && acceptsCreditCards) {
            contentStrings.add(context.getString(R.string.accepts_credit_cards));
        }

        if (!AppUtils.isStringEmpty(ticketPrice)) {
            // The price string is passed as a format argument to the ticket_price resource and
            // inserted as stored, for example "30 руб.".
            contentStrings.add(context.getString(R.string.ticket_price, ticketPrice));
        }

        if (!AppUtils.isStringEmpty(averageRoomPrice)) {
            contentStrings.add(context.getString(R.string.average_room_price, averageRoomPrice));
        }

        if (!AppUtils.isStringEmpty(averageBill)) {
            contentStrings.add(context.getString(R.string.average_bill, averageBill));
        }

        if (!AppUtils.isStringEmpty(reservationPhone)) {
            contentStrings.add(context.getString(R.string.telephone_for_reservation, reservationPhone));
        }

        StringBuilder sb = new StringBuilder();
        final int size = contentStrings.size();
        for (int i = 0; i < size; i++) {
            String contentString = contentStrings.get(i);

            // The separator depends on position, not on which field came first: nothing before the
            // first line, StringUtils.ADD_NEW_LINE before the second and
            // StringUtils.BREAK_AT_NEW_LINE before each later one. Example: description, parking
            // and Wi-Fi give description + ADD_NEW_LINE + parking text + BREAK_AT_NEW_LINE + Wi-Fi
            // text. With no content, the result is an empty string.
            if (i == 1) {
                sb.append(StringUtils.ADD_NEW_LINE);
            } else if (i > 1) {
                sb.append(StringUtils.BREAK_AT_NEW_LINE);
            }

            sb.append(contentString);
        }

        String result = sb.toString();

        return result;
    }


    /**
     * Get special text about place if exists
     */
    @Override
    public String getDetailedInfoText() {
        return specialField;
    }

    /**
     * Sorts the given list in place by Publication's natural ordering and returns its first
     * RELATED_PUBLICATIONS_SIZE elements; with 5 items the result is items 0 to 2 after sorting,
     * with 2 items it is both. The subList is a view backed by the argument, so the four callers
     * pass a fresh list from getPublicationsByType.
     */
    private static List<Publication> getLastThreePublications(List<Publication> publications) {
        List<Publication> result;

        Collections.sort(publications);

        if (publications.size() >= RELATED_PUBLICATIONS_SIZE) {
            result = publications.subList(0, RELATED_PUBLICATIONS_SIZE);
        } else {
            result = publications;
        }

        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the BaseEntity hash and folds in every Card field that equals compares,
        // using 31 as the multiplier and 0 for null, so equal cards give equal hashes. The two
        // lists hash by content and order.
        int result = super.hashCode();
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((workTime == null) ? 0 : workTime.hashCode());
        result = prime * result + ((lunch == null) ? 0 : lunch.hashCode());
        result = prime * result + mPublications.hashCode();
        result = prime * result + mAudio.hashCode();
        result = prime * result + ((ticketPrice == null) ? 0 : ticketPrice.hashCode());
        result = prime * result + ((parking == null) ? 0 : parking.hashCode());
        result = prime * result + ((disabledFacilities == null) ? 0 : disabledFacilities.hashCode());
        result = prime * result + ((acceptsCreditCards == null) ? 0 : acceptsCreditCards.hashCode());
        result = prime * result + ((averageRoomPrice == null) ? 0 : averageRoomPrice.hashCode());
        result = prime * result + ((hasWifi == null) ? 0 : hasWifi.hashCode());
        result = prime * result + ((reservationRecommended == null) ? 0 : reservationRecommended.hashCode());
        result = prime * result + ((reservationPhone == null) ? 0 : reservationPhone.hashCode());
        result = prime * result + ((averageBill == null) ? 0 : averageBill.hashCode());
        result = prime * result + ((hasSmokingArea == null) ? 0 : hasSmokingArea.hashCode());
        result = prime * result + ((tags == null) ? 0 : tags.hashCode());
        result = prime * result + sortOrder;
        result = prime * result + ((specialField != null) ? specialField.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (obj instanceof Card) {
            Card other = (Card) obj;
            // Besides the base fields, every Card field must match. The list comparisons depend on
            // order, so two cards holding the same publications added in a different order are not
            // equal.
            equals = super.equals(obj)
                    // description
                    && AppUtils.fieldEqualsCompat(description, other.description)
                    // workTime
                    && AppUtils.fieldEqualsCompat(workTime, other.workTime)
                    // lunch
                    && AppUtils.fieldEqualsCompat(lunch, other.lunch)
                    // mPublications
                    && mPublications.equals(other.mPublications)
                    // mAudio
                    && mAudio.equals(other.mAudio)
                    // ticketPrice
                    && AppUtils.fieldEqualsCompat(ticketPrice, other.ticketPrice)
                    // parking
                    && AppUtils.fieldEqualsCompat(parking, other.parking)
                    // disabledFacilities
                    && AppUtils.fieldEqualsCompat(disabledFacilities, other.disabledFacilities)
                    // acceptsCreditCards
                    && AppUtils.fieldEqualsCompat(acceptsCreditCards, other.acceptsCreditCards)
                    // averageRoomPrice
                    && AppUtils.fieldEqualsCompat(averageRoomPrice, other.averageRoomPrice)
                    // hasWifi
                    && AppUtils.fieldEqualsCompat(hasWifi, other.hasWifi)
                    // reservationRecommended
                    && AppUtils.fieldEqualsCompat(reservationRecommended, other.reservationRecommended)
                    // reservationPhone
                    && AppUtils.fieldEqualsCompat(reservationPhone, other.reservationPhone)
                    // averageBill
                    && AppUtils.fieldEqualsCompat(averageBill, other.averageBill)
                    // hasSmokingArea
                    && AppUtils.fieldEqualsCompat(hasSmokingArea, other.hasSmokingArea)
                    // tags
                    && AppUtils.fieldEqualsCompat(tags, other.tags)
                    // sortOrder
                    && sortOrder == other.sortOrder
                    // specialField
                    && AppUtils.fieldEqualsCompat(specialField, other.specialField);
        }

        return equals;
    }

    /**
     * Rebuilds a Card in exactly the order the write side produces: first the base fields,
     * matching what super.writeToParcel emits, then the Card fields, matching writeToParcel below.
     */
    private static class CardParcelableCreator implements Parcelable.Creator<Card> {

        @Override
        public Card createFromParcel(final Parcel source) {
            Card result = new Card();
            // The class loader of this creator class lets readParcelable, readValue and
            // readArrayList resolve the stored classes of nested objects.
            ClassLoader classLoader = getClass().getClassLoader();
            result.id = source.readString();
            result.parentId = source.readString();
            result.title = source.readString();
            result.phones = source.readString();
            result.content = source.readString();
            result.image = source.readParcelable(classLoader);
            result.smallImage = source.readParcelable(classLoader);
            result.overallRatingSum = (Integer) source.readValue(classLoader);
            result.numberOfReviews = (Integer) source.readValue(classLoader);
            result.address = source.readParcelable(classLoader);
            // The base collections are filled with putAll and addAll into the fresh card's
            // existing containers rather than replaced.
            result.mSocialLinks.putAll(source.readHashMap(classLoader));
            result.mImages.addAll(source.readArrayList(classLoader));
            // The favorite flag travels as an int, with 0 meaning false.
            result.favorite = source.readInt() != 0;
            result.cardTag = source.readString();

            // Card
            result.description = source.readString();
            result.workTime = source.readParcelable(classLoader);
            result.lunch = source.readParcelable(classLoader);
            result.mPublications.addAll(source.readArrayList(classLoader));
            result.mAudio.addAll(source.readArrayList(classLoader));
            result.ticketPrice = source.readString();
            // readValue restores null as well as true or false, matching writeValue, so an unset
            // flag stays null after the round trip.
            result.parking = (Boolean) source.readValue(classLoader);
            result.disabledFacilities = (Boolean) source.readValue(classLoader);
            result.acceptsCreditCards = (Boolean) source.readValue(classLoader);
            result.averageRoomPrice = source.readString();
            result.hasWifi = (Boolean) source.readValue(classLoader);
            result.reservationRecommended = (Boolean) source.readValue(classLoader);
            result.reservationPhone = source.readString();
            result.averageBill = source.readString();
            result.hasSmokingArea = (Boolean) source.readValue(classLoader);
            result.tags = source.readString();
            result.sortOrder = source.readInt();
            result.specialField = source.readString();

            return result;
        }

        @Override
        public Card[] newArray(final int size) {
            return new Card[size];
        }
    }

    /**
     * Android looks up a Parcelable's creator through a public static field with this exact name.
     */
    public static final Parcelable.Creator<Card> CREATOR = new CardParcelableCreator();

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Base fields go first because CardParcelableCreator reads them before the Card fields;
        // any reordering here must be mirrored there.
        super.writeToParcel(dest, flags);
        // Card
        dest.writeString(description);
        // writeParcelable accepts a null field, and readParcelable returns null for it on the read
        // side.
        dest.writeParcelable(workTime, 0);
        dest.writeParcelable(lunch, 0);
        // writeList stores each element with writeValue, so Publication and AudioDescriptor must
        // be types a Parcel can write.
        dest.writeList(mPublications);
        dest.writeList(mAudio);
        dest.writeString(ticketPrice);
        dest.writeValue(parking);
        dest.writeValue(disabledFacilities);
        dest.writeValue(acceptsCreditCards);
        dest.writeString(averageRoomPrice);
        dest.writeValue(hasWifi);
        dest.writeValue(reservationRecommended);
        dest.writeString(reservationPhone);
        dest.writeString(averageBill);
        dest.writeValue(hasSmokingArea);
        dest.writeString(tags);
        dest.writeInt(sortOrder);
        dest.writeString(specialField);
    }

    @Override
    protected String additionalString() {
        // Supplies the Card part of the text and closes it with "]".
        return ", description=" + description + ", workTime=" + workTime
                + ", lunch=" + lunch + ", mPublications=" + mPublications
                + ", mAudio=" + mAudio + ", ticketPrice=" + ticketPrice
                + ", parking=" + parking + ", disabledFacilities=" + disabledFacilities
                + ", acceptsCreditCards=" + acceptsCreditCards + ", averageRoomPrice="
                + averageRoomPrice + ", hasWifi=" + hasWifi + ", reservationRecommended="
                + reservationRecommended + ", reservationPhone=" + reservationPhone
                + ", averageBill=" + averageBill + ", hasSmokingArea=" + hasSmokingArea
                + ", tags=" + tags + ", sortOrder=" + sortOrder + ", specialField=" + specialField
                + "]";
    }

    @Override
    public String getEntityType() {
        return "card";
    }

    @Override
    public Card clone() {
        // Nested objects are cloned: workTime, lunch and each publication and audio item, so
        // changing them on the copy does not reach this card. Strings and Booleans are shared
        // because they are immutable.
        Card card = new Card();
        // cloneBaseValues copies the BaseEntity fields into the new card before the Card fields
        // are set.
        super.cloneBaseValues(card);
        card.description = description;
        if (workTime != null) {
            card.workTime = workTime.clone();
        }
        if (lunch != null) {
            card.lunch = lunch.clone();
        }
        for (Publication p : mPublications) {
            card.mPublications.add(p.clone());
        }
        for (AudioDescriptor ad : mAudio) {
            card.mAudio.add(ad.clone());
        }
        card.ticketPrice = ticketPrice;
        card.parking = parking;
        card.disabledFacilities = disabledFacilities;
        card.acceptsCreditCards = acceptsCreditCards;
        card.averageRoomPrice = averageRoomPrice;
        card.hasWifi = hasWifi;
        card.reservationRecommended = reservationRecommended;
        card.reservationPhone = reservationPhone;
        card.averageBill = averageBill;
        card.hasSmokingArea = hasSmokingArea;
        card.tags = tags;
        card.sortOrder = sortOrder;
        card.specialField = specialField;
        return card;
    }
}

/*
 * Extends BaseEntity with a photo report's event date, a card id, a related Publication and one
 * extra string. Its helper methods fall back on a Card passed in by the caller. The address comes
 * from the card when the report's own address is empty, and the map uses the card when the report
 * has no geo point. getRelatedEventForAdapter wraps the single related event in a list. equals,
 * hashCode, parceling and clone handle the inherited part first and then these four fields, and
 * the creator reads them back in write order.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Описание фото-отчета.
 */
public final class PhotoReport extends BaseEntity {

    public Date eventDate;
    public String cardId;
    public Publication relatedEvent;
    public String specialField;

    public PhotoReport() {
        // empty
    }

    /**
     * Получить список публикаций, относящихся к фото-отчету.
     * 
     * @return Список из связанного события, или пустой список, если его нет.
     */
    public List<Publication> getRelatedEventForAdapter() {
        // A new list is built on each call and holds zero or one element, so callers may change it
        // without affecting this report.
        List<Publication> events = new ArrayList<Publication>();

        if (this.relatedEvent != null) {
            events.add(this.relatedEvent);
        }

        return events;
    }

    /**
     * Получить строку с адресом фото-отчета. Если она пуста, то вернуть строку из связанной карты.
     * 
     * @param relatedCard Связанная карта.
     * @return Адрес.
     */
    public String getAddressStringFromRelatedCard(Card relatedCard) {
        String result = null;
        
        // The fallback applies only when the own address is empty by AppUtils.isStringEmpty and a
        // card is given. Otherwise the own value is returned, even if it is empty.
        result = getAddressString();
        if (AppUtils.isStringEmpty(result) && relatedCard != null) {
            result = relatedCard.getAddressString();
        }
        
        return result;
    }

    /**
     * Получить объект с подробной информацией о фото-отчете для карты. Если объект не содержит координат, то используются данные связанной карты.
     * 
     * @param relatedCard Связанная карта.
     * @return Объект для использования в карте.
     */
    public BaseEntity getMapDetailedInfo(Card relatedCard) {
        // Only a missing geo point triggers the switch. A report with coordinates is returned as
        // is, and so is a report without coordinates when the card is null, so the result is never
        // null.
        BaseEntity detailInfo = this;

        if (getGeoPointInfo() == null) {
            if (relatedCard != null) {
                detailInfo = relatedCard;
            }
        }

        return detailInfo;
    }

    @Override
    public String getDetailedInfoText() {
        return stringDate(this.eventDate);
    }

    @Override
    protected String additionalString() {
        return ", eventDate=" + this.eventDate + ", cardId=" + this.cardId + ", relatedEvent=" + this.relatedEvent + ", specialField=" + this.specialField;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();

        final int prime = 31;
        result = prime * result + ((this.eventDate == null) ? 0 : this.eventDate.hashCode());
        result = prime * result + ((this.cardId == null) ? 0 : this.cardId.hashCode());
        result = prime * result + ((this.relatedEvent == null) ? 0 : this.relatedEvent.hashCode());
        result = prime * result + ((this.specialField == null) ? 0 : this.specialField.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object otherObject) {
        boolean equals;

        // instanceof rules out null and other BaseEntity types before super.equals compares the
        // inherited fields.
        if (otherObject instanceof PhotoReport) {
            final PhotoReport otherPhotoReport = (PhotoReport) otherObject;
            equals = super.equals(otherObject);
            equals = equals && AppUtils.fieldEqualsCompat(this.eventDate, otherPhotoReport.eventDate);
            equals = equals && AppUtils.fieldEqualsCompat(this.cardId, otherPhotoReport.cardId);
            equals = equals && AppUtils.fieldEqualsCompat(this.relatedEvent, otherPhotoReport.relatedEvent);
            equals = equals && AppUtils.fieldEqualsCompat(this.specialField, otherPhotoReport.specialField);
        }
        else {
            equals = false;
        }

        return equals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeSerializable(this.eventDate);
        dest.writeString(this.cardId);
        // With flags 0, relatedEvent is written through its own writeToParcel. A null event is
        // written as null and comes back as null from readParcelable.
        dest.writeParcelable(this.relatedEvent, 0);
        dest.writeString(this.specialField);
    }
    
    @Override
    public String getEntityType() {
       return "photoreport";
    }

    public static final Parcelable.Creator<PhotoReport> CREATOR = new PhotoReportParcelableCreator();

    private static class PhotoReportParcelableCreator implements Parcelable.Creator<PhotoReport> {

        @Override
        public PhotoReport createFromParcel(Parcel source) {
            PhotoReport photoReport = new PhotoReport();

            // The creator's class loader resolves the nested parcelables, including the
            // Publication, and the collection contents.
            final ClassLoader classLoader = getClass().getClassLoader();

            photoReport.id = source.readString();
            photoReport.parentId = source.readString();
            photoReport.title = source.readString();
            photoReport.phones = source.readString();
            photoReport.content = source.readString();
            photoReport.image = source.readParcelable(classLoader);
            photoReport.smallImage = source.readParcelable(classLoader);
            photoReport.overallRatingSum = (Integer) source.readValue(classLoader);
            photoReport.numberOfReviews = (Integer) source.readValue(classLoader);

            photoReport.address = source.readParcelable(classLoader);

            photoReport.mSocialLinks.putAll(source.readHashMap(classLoader));
            photoReport.mImages.addAll(source.readArrayList(classLoader));

            photoReport.favorite = source.readInt() != 0;
            photoReport.cardTag = source.readString();

            // These four reads follow the four writes that come after super.writeToParcel in
            // writeToParcel, and the order must match exactly.
            photoReport.eventDate = (Date) source.readSerializable();
            photoReport.cardId = source.readString();
            photoReport.relatedEvent = source.readParcelable(classLoader);
            photoReport.specialField = source.readString();
            
            return photoReport;
        }

        @Override
        public PhotoReport[] newArray(int size) {
            return new PhotoReport[size];
        }

    }
    
    @Override
    public PhotoReport clone() {
        PhotoReport clone = new PhotoReport();
        
        cloneBaseValues(clone);
        
        if (this.eventDate != null) {
            // A new Date keeps the clone apart from later changes to the original's mutable date.
            // A null date stays null.
            clone.eventDate = new Date(this.eventDate.getTime());
        }
        
        clone.cardId = this.cardId;
        
        if (this.relatedEvent != null) {
            // The related event is copied with its own clone call rather than shared, and a null
            // event stays null.
            clone.relatedEvent = this.relatedEvent.clone();
        }
        
        clone.specialField = this.specialField;
        
        return clone;
    }
}

/*
 * Names the entity a notification points to by holding one of several ids, plus an optional
 * real-estate object. pickNotNullEntityId and getEntityType test the four id fields in the same
 * priority order: card, publication, photo report, magazine issue. So the id from one and the type
 * from the other refer to the same field. realtyApplication takes part in equals, hashCode and
 * toString, but in neither lookup.
 */
package ru.ralvodex.myugra.entities;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * A descriptor of a notification, identifies the entity the notification refers to.
 * 
 */
public final class NotificationDescriptor {

    public String cardId;
    public String publicationId;
    public String photoReportId;
    public String magazineIssueId;
    public RealEstateInfo realtyApplication;

    public NotificationDescriptor() {
        // empty
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0, so hashing never dereferences a null field.
        result = prime * result + ((this.cardId == null) ? 0 : this.cardId.hashCode());
        result = prime * result + ((this.publicationId == null) ? 0 : this.publicationId.hashCode());
        result = prime * result + ((this.photoReportId == null) ? 0 : this.photoReportId.hashCode());
        result = prime * result
                + ((this.magazineIssueId == null) ? 0 : this.magazineIssueId.hashCode());
        result = prime * result
                + ((this.realtyApplication == null) ? 0 : this.realtyApplication.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object otherObject) {
        boolean equals;

        if (this == otherObject) {
            equals = true;
        }
        else if ((otherObject == null) || !(otherObject instanceof NotificationDescriptor)) {
            equals = false;
        }
        else {
            final NotificationDescriptor otherNotificationDescriptor = (NotificationDescriptor) otherObject;
            // Fields are compared in declaration order and chained with &&, so the first mismatch
            // decides the result.
            equals = AppUtils.fieldEqualsCompat(this.cardId, otherNotificationDescriptor.cardId);
            equals = equals && AppUtils.fieldEqualsCompat(this.publicationId, otherNotificationDescriptor.publicationId);
            equals = equals && AppUtils.fieldEqualsCompat(this.photoReportId, otherNotificationDescriptor.photoReportId);
            equals = equals && AppUtils.fieldEqualsCompat(this.magazineIssueId, otherNotificationDescriptor.magazineIssueId);
            equals = equals && AppUtils.fieldEqualsCompat(this.realtyApplication, otherNotificationDescriptor.realtyApplication);
        }

        return equals;
    }

    @Override
    public String toString() {
        final String toString = getClass().getSimpleName() + " [cardId=" + this.cardId + ", publicationId="
                + this.publicationId + ", photoReportId=" + this.photoReportId 
                + ", magazineIssueId=" + this.magazineIssueId 
                + ", realtyApplication=" + this.realtyApplication + "]";

        return toString;
    }

    /**
     * Возвращает первый не null идентификатор сущности.
     * 
     * @return не null идентификатор сущности, или null если такого нет.
     */
    public String pickNotNullEntityId() {
        // If several ids are set, the first in order wins. With cardId null, publicationId "p1"
        // and magazineIssueId "m1", the result is "p1". When only realtyApplication is set, the
        // result is null.
        String notNullID = null;
        if (this.cardId != null) {
            notNullID = this.cardId;
        }
        else if (this.publicationId != null) {
            notNullID = this.publicationId;
        }
        else if (this.photoReportId != null) {
            notNullID = this.photoReportId;
        } else if (this.magazineIssueId != null) {
            notNullID = this.magazineIssueId;
        }
        return notNullID;
    }
    
    /**
     * Возвращает тип сущности, для которой пришла нотификация.
     * 
     * @return - null если такого нет
     */
    public String getEntityType() {
        // Must keep the same branch order as pickNotNullEntityId, so for the example there it
        // returns "publication". The strings match the getEntityType values of MagazineIssue and
        // PhotoReport, "magazine" and "photoreport".
        String entityType = null;
        if (this.cardId != null) {
            entityType = "card";
        }
        else if (this.publicationId != null) {
            entityType = "publication";
        }
        else if (this.photoReportId != null) {
            entityType = "photoreport";
        } else if (this.magazineIssueId != null) {
            entityType = "magazine";
        }
        return entityType;
    }

}

/*
 * Holds a list of ride-share requests together with the profiles of their authors. Requests keep
 * insertion order in a list, are read by position, and are replaced or removed by id. User
 * profiles sit in a map keyed by user id, so each author is stored once. merge combines an old and
 * a fresh list into a new object, and deleteTravelDescriptor decrements total. equals, hashCode
 * and the parcel pair cover total, skip, the list and the map.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POJO списка запросов на попутки.
 * Список является мутабельным.
 */
public final class FellowTravelsList implements Parcelable {

    /**
     * Callers set these fields directly. Within this class, only deleteTravelDescriptor and merge
     * change total, and a merged result keeps skip at 0.
     */
    public int total;
    public int skip;
    private final List<FellowTravelDescriptor> mDescriptors;
    /**
     * Информация о пользователях, которые добавляли запросы о путешествии. Ключ в мапе id
     * пользователя, значение информация о нем.
     */
    private final Map<String, UserInfo> mUserInfoMap;

    public FellowTravelsList() {
        mDescriptors = new ArrayList<FellowTravelDescriptor>();
        mUserInfoMap = new HashMap<String, UserInfo>();
    }

    public void addTravelDescriptor(FellowTravelDescriptor ft) {
        mDescriptors.add(ft);
    }

    /**
     * Appends all given requests as they are, with no duplicate check by id. merge is the
     * operation that replaces entries by id.
     */
    public void addTravelDescriptors(List<FellowTravelDescriptor> descriptors) {
        mDescriptors.addAll(descriptors);
    }

    public FellowTravelDescriptor getTravelDescriptorAt(int position) {
        return mDescriptors.get(position);
    }
    
    public int getTravelDescriptorCount() {
        return mDescriptors.size();
    }

    public void addUserInfo(UserInfo userInfo) {
        // A second UserInfo with the same id replaces the first. Because userInfo.id is the key,
        // getUserInfo with that id finds it.
        mUserInfoMap.put(userInfo.id, userInfo);
    }

    /**
     * Returns null for a user id that was never added.
     */
    public UserInfo getUserInfo(String userId) {
        return mUserInfoMap.get(userId);
    }

    /**
     * Возвращает новый объект {@link FellowTravelsList}, который является объединением двух
     * списков. Поле {@link #total} берётся из {@code fresh.total}, поле {@link #skip} не переносится.
     * Запросы с одинаковым id из {@code fresh} заменяют запросы из {@code old}.
     * @param old старый список
     * @param fresh новый список
     */
    public static FellowTravelsList merge(final FellowTravelsList old, final FellowTravelsList fresh) {
        // A new object is built, so neither old nor fresh is changed, though the descriptor and
        // UserInfo objects themselves are shared with both.
        final FellowTravelsList result = new FellowTravelsList();
        result.total = fresh.total;
        result.mUserInfoMap.putAll(old.mUserInfoMap);
        // fresh is copied after old, so for a user id present in both, fresh's UserInfo wins.
        result.mUserInfoMap.putAll(fresh.mUserInfoMap);

        // Duplicate ids within a single list also collapse to one entry, and the later entry wins.
        final Map<String, FellowTravelDescriptor> tempMap = new LinkedHashMap<String, FellowTravelDescriptor>();
        for (FellowTravelDescriptor descriptor : old.mDescriptors) {
            tempMap.put(descriptor.id, descriptor);
        }
        for (FellowTravelDescriptor descriptor : fresh.mDescriptors) {
            tempMap.put(descriptor.id, descriptor);
        }
        // Order follows the lists: old [a, b] and fresh [b', c] give a, b' and c, so a next page
        // comes after the rows already shown.
        result.mDescriptors.addAll(tempMap.values());

        return result;
    }

    /**
     * Replaces the first descriptor with a matching id, keeping its position. With no match
     * nothing changes, and total is never touched.
     */
    public void editTravelDescriptor(final FellowTravelDescriptor descriptor) {
        int descriptorsSize = mDescriptors.size();
        for (int i = 0; i < descriptorsSize; i++) {
            FellowTravelDescriptor localDescriptor = mDescriptors.get(i);
            if (localDescriptor.id.equals(descriptor.id)) {
                mDescriptors.set(i, descriptor);
                break;
            }
        }
    }

    public void deleteTravelDescriptor(final FellowTravelDescriptor descriptor) {
        int descriptorsSize = mDescriptors.size();
        for (int i = 0; i < descriptorsSize; i++) {
            FellowTravelDescriptor localDescriptor = mDescriptors.get(i);
            if (localDescriptor.id.equals(descriptor.id)) {
                // The break is required: after remove, the list is one shorter than
                // descriptorsSize, so continuing the loop would read past its end.
                mDescriptors.remove(i);
                // total drops by one only when a request is actually removed, so 20 becomes 19. An
                // unknown id leaves both the list and total as they were.
                total--;
                break;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // skip takes part in the hash and in equals, so two lists with the same requests but
        // different skip values are not equal.
        result = prime * result + total;
        result = prime * result + skip;
        result = prime * result + mDescriptors.hashCode();
        result = prime * result + mUserInfoMap.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FellowTravelsList))
            return false;
        FellowTravelsList other = (FellowTravelsList) obj;

        boolean result = (this.total == other.total);
        result = result && (this.skip == other.skip);
        result = result && (this.mDescriptors.equals(other.mDescriptors));
        result = result && (this.mUserInfoMap.equals(other.mUserInfoMap));

        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [total=" + total + ", skip=" + skip
                + ", mDescriptors=" + mDescriptors + ", mUserInfoMap=" + mUserInfoMap + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeInt(skip);
        // Write order is total, skip, descriptors, user map, and createFromParcel reads them in
        // the same order. The map comes back as a HashMap whose entries are copied into
        // mUserInfoMap.
        dest.writeList(mDescriptors);
        dest.writeMap(mUserInfoMap);
    }

    public static final Parcelable.Creator<FellowTravelsList> CREATOR = new FellowTravelsListParcelableCreator();

    private static class FellowTravelsListParcelableCreator implements
            Parcelable.Creator<FellowTravelsList> {

        @Override
        public FellowTravelsList createFromParcel(Parcel source) {
            FellowTravelsList fellowTravels = new FellowTravelsList();
            ClassLoader loader = getClass().getClassLoader();
            fellowTravels.total = source.readInt();
            fellowTravels.skip = source.readInt();
            fellowTravels.mDescriptors.addAll(source.<FellowTravelDescriptor> readArrayList(loader));
            // Uses putAll into the existing map, because the field is final and cannot be
            // reassigned.
            fellowTravels.mUserInfoMap.putAll(source.<String, UserInfo> readHashMap(loader));

            return fellowTravels;
        }

        @Override
        public FellowTravelsList[] newArray(int size) {
            return new FellowTravelsList[size];
        }
    }
}

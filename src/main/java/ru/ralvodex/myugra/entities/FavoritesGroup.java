/*
 * Wraps a non-empty list of favorite entities as one display group and maps the group to a string
 * resource for its title. The title comes from the first entity alone, so the group is expected to
 * hold entities of a single type. Publications are further split by their Publication.Type.
 */
package ru.ralvodex.myugra.entities;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;

/**
 * Класс-контейнер для {@link IFavoriteType} для формирования их в группы.
 */
public final class FavoritesGroup {

    /**
     * A private copy made in the constructor and never changed afterwards, so it is never empty
     * and index 0 always exists.
     */
    private final List<? extends IFavoriteType> mEntities;

    public FavoritesGroup(List<? extends IFavoriteType> entites) {
        // Rejecting an empty list here is what lets getGroupNameResource read element 0 without a
        // check. A null list fails earlier, with a NullPointerException from isEmpty.
        if (entites.isEmpty()) {
            throw new IllegalArgumentException("Список сущностей для группы не может быть пуст");
        }
        // Copying detaches the group from the caller's list, so later additions or removals there
        // do not change the group.
        this.mEntities = new ArrayList<IFavoriteType>(entites);
    }

    /**
     * @return количество элементов группы.
     */
    public int size() {
        return mEntities.size();
    }

    /**
     * Возвращает сущность по позиции в списке {@code position}.
     * 
     * @param position позиция в списке
     * @return {@link IFavoriteType} по указанной позиции
     */
    public IFavoriteType getEntity(int position) {
        return mEntities.get(position);
    }

    /**
     * @return id ресурса с названием группы для отображения в приложении, которая состоит из
     *         объектов {@link IFavoriteType} принадлежащих одному типу.
     */
    public int getGroupNameResource() {
        // 0 is returned when the type string matches none of the branches, or for a publication
        // whose type is none of the five listed.
        int nameRes = 0;
        String favoriteType = mEntities.get(0).getEntityType();
        if (favoriteType.equals("card")) {
            nameRes = R.string.cards;
        } else if (favoriteType.equals("photoreport")) {
            nameRes = R.string.photoreports;
        } else if (favoriteType.equals("magazine")) {
            nameRes = R.string.magazine_CITY;
        } else if (favoriteType.equals("publication")) {
            // For the "publication" type the first entity is cast to Publication, so such a group
            // must hold Publication objects. For example, a first entity of type NEWS gives
            // R.string.news.
            Publication.Type type = ((Publication) mEntities.get(0)).type;
            if (type == Publication.Type.ACTION) {
                nameRes = R.string.actions;
            } else if (type == Publication.Type.ETHNIC) {
                nameRes = R.string.ethnotours;
            } else if (type == Publication.Type.EVENT) {
                nameRes = R.string.events;
            } else if (type == Publication.Type.NEWS) {
                nameRes = R.string.news;
            } else if (type == Publication.Type.TOUR) {
                nameRes = R.string.tours;
            }
        } else if (favoriteType.equals("estate")) {
            nameRes = R.string.real_estate;
        }
        return nameRes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mEntities.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FavoritesGroup))
            return false;
        FavoritesGroup other = (FavoritesGroup) obj;

        boolean result = this.mEntities.equals(other.mEntities);

        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [mEntities=" + mEntities + "]";
    }

}

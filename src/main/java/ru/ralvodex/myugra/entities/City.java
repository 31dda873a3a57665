/*
 * Holds one city's id, name, info text, map point and an ordered list of categories, and answers
 * lookups over that list. Each find/get method scans the categories in insertion order and returns
 * the first match or null. The sub-category and card lookups ask each category in turn. hashCode,
 * equals, toString, the parcel write/read pair and clone all cover the same fields, so a new field
 * has to be added to each of them, and the parcel read must follow the write order.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Представление города.
 * Данные модели города:
 * <ul>
 * <li>id - уникальный идентификатор
 * <li>name - название города
 * <li>info - текстовая информация о городе
 * <li>(geoPoint) - точка на карте, соответствующая городу
 * <li>mCategories - категории, относящиеся к городу
 * </ul>
 * Модель мутабельная.
 */
public final class City implements Parcelable, Cloneable {

    public String id;
    public String name;
    /** Информация о городе, представленная простым текстом. */
    public String info;
    public GeoPoint geoPoint;
    /**
     * Created in the constructor and never reassigned, so every method can use it without a null
     * check. Callers change it only through addCategory.
     */
    private List<Category> mCategories;

    public City() {
        mCategories = new ArrayList<Category>();
    }

    /**
     * Appends without checking for duplicates, so two categories with the same id can both be
     * present. The lookups below then return the one added first.
     */
    public void addCategory(Category category) {
        mCategories.add(category);
    }

    public int getCategoryCount() {
        return mCategories.size();
    }

    /**
     * position follows the order of addCategory calls. A value out of range makes the list throw
     * IndexOutOfBoundsException.
     */
    public Category getCategoryAt(int position) {
        return mCategories.get(position);
    }

    /**
     * Returns a new ArrayList holding the same Category objects. Adding to or removing from the
     * result leaves this city untouched, but changes made to a Category inside it are shared.
     */
    public List<Category> copyCategoriesList() {
        return new ArrayList<Category>(mCategories);
    }

    /**
     * Ищет категорию у которой префикс совпадает с заданным
     * @param prefix первые несколько букв префикса
     */
    public Category findCategoryByPrefixKey(String prefix) {
        // Returns the first match in insertion order: with keys "avia" then "avtobus", the prefix
        // "av" yields the "avia" category. An empty prefix matches any key, so it returns the
        // first category. A city with no categories gives null.
        Category searchResult = null;
        for (Category category : mCategories) {
            if (category.key.startsWith(prefix)) {
                searchResult = category;
                break;
            }
        }
        return searchResult;
    }

    /**
     * Exact, case-sensitive match through String.equals. The first match in insertion order wins,
     * and null is returned when nothing matches.
     */
    public Category findCategoryByName(String name) {
        Category searchResult = null;
        for (Category category : mCategories) {
            if (category.name.equals(name)) {
                searchResult = category;
                break;
            }
        }
        return searchResult;
    }

    /**
     * Возвращает первую попавшуюся категории с таким идентификатором.
     * Если таких категорий нет, то возвращается {@code null}.
     * @param categoryId идентификатор искомой категории
     */
    public Category getCategoryById(String categoryId) {
        Category searchResult = null;
        for (Category category : mCategories) {
            if (category.id.equals(categoryId)) {
                searchResult = category;
                break;
            }
        }
        return searchResult;
    }

    /**
     * Вернуть подкатегорию с заданным идентификатором или {@code null}
     * если такой подкатегории нет. Поиск происходит по всем категориям, принадлежащим
     * текущему городу.
     */
    public SubCategory getSubCategoryById(String sucCategoryId) {
        // searchResult is overwritten by each category's answer, and the break keeps the first
        // non-null one. When no category holds the id, the last answer is null, and a city with no
        // categories also returns null.
        SubCategory searchResult = null;
        for (Category category : mCategories) {
            searchResult = category.getSubCategoryById(sucCategoryId);
            if (searchResult != null) {
                break;
            }
        }
        return searchResult;
    }

    /**
     * Uses the same first-hit scan as getSubCategoryById, but asks each category through
     * getCardById.
     */
    public Card getCardById(String cardId) {
        Card searchResult = null;
        for (Category category : mCategories) {
            searchResult = category.getCardById(cardId);
            if (searchResult != null) {
                break;
            }
        }
        return searchResult;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields add 0 to the fold. mCategories is part of the hash, so the value changes
        // whenever a category is added. A City kept in a hash-based collection should not gain
        // categories while it is there.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        result = prime * result + ((geoPoint == null) ? 0 : geoPoint.hashCode());
        result = prime * result + mCategories.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class is final, so instanceof accepts only City objects and equals stays symmetric.
        if (!(obj instanceof City))
            return false;

        City other = (City) obj;
        boolean result = AppUtils.fieldEqualsCompat(id, other.id);
        result = result && AppUtils.fieldEqualsCompat(name, other.name);
        result = result && AppUtils.fieldEqualsCompat(info, other.info);
        result = result && AppUtils.fieldEqualsCompat(geoPoint, other.geoPoint);
        // List equality depends on order: the same categories added in a different order make two
        // cities unequal.
        result = result && mCategories.equals(other.mCategories);

        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", info=" + info
                + ", geoPoint=" + geoPoint + ", mCategories=" + mCategories + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(info);
        // geoPoint goes in as a nested Parcelable and the categories as a list. createFromParcel
        // reads them back with its own class loader, in exactly this order.
        dest.writeParcelable(geoPoint, 0);
        dest.writeList(mCategories);
    }

    @Override
    public City clone() {
        final City copy = new City();
        copy.id = this.id;
        copy.name = this.name;
        copy.info = this.info;
        if (this.geoPoint != null) {
            // geoPoint may be null. It is cloned only when present, so the copy gets its own point
            // instead of sharing this one.
            copy.geoPoint = this.geoPoint.clone();
        }

        for (Category category : mCategories) {
            // Each category is replaced by the result of its clone(), so the copy's list and its
            // entries are separate objects. The Strings above are immutable, so sharing them is
            // enough.
            copy.mCategories.add(category.clone());
        }

        return copy;
    }

    public static final Parcelable.Creator<City> CREATOR = new CityParcelableCreator();

    private static class CityParcelableCreator implements Parcelable.Creator<City> {
        @Override
        public City createFromParcel(Parcel source) {
            final City city = new City();
            // The loader of this creator's class is passed to readParcelable and readArrayList so
            // that the nested GeoPoint and Category objects can be instantiated.
            final ClassLoader loader = getClass().getClassLoader();

            city.id = source.readString();
            city.name = source.readString();
            city.info = source.readString();
            city.geoPoint = source.readParcelable(loader);
            // Adds into the list made by the constructor instead of replacing it, which keeps the
            // field non-null.
            city.mCategories.addAll(source.<Category> readArrayList(loader));

            return city;
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    }
}

/*
 * Groups a versioned set of cities with categories shared by all of them, and resolves ids across
 * both. Cities and common categories live in two lists created at construction. Callers fill them
 * through addCity and addCommonCategory and read them by position, by id or as copies.
 * Sub-category and card lookups search the common categories first and then fall back to each
 * city, while category lookup by id searches only the cities. hashCode, equals, the parcel pair
 * and clone all cover version and both lists.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Пачка городов c общими для них категориями.
 */
public final class CityPack implements Parcelable, Cloneable {
    public static final String KEY_COMMON_CATEGORY_AVIA = "avia";
    public static final String KEY_COMMON_CATEGORY_TOURS = "tourOperators";
    public static final String[] KEYS_COMMON_CATEGORIES = {KEY_COMMON_CATEGORY_AVIA,
        KEY_COMMON_CATEGORY_TOURS};

    /**
     * hashCode and equals use this field with no null check, so it must stay non-null. The
     * no-argument constructor starts it as an empty string.
     */
    public String version;

    private final List<City> mCities;
    /**
     * Категории, которые объединяют в себе все города.
     */
    private List<Category> mCommonCategories;

    public CityPack() {
        this.version = "";
        mCities = new ArrayList<City>();
        mCommonCategories = new ArrayList<Category>();
    }

    /**
     * clone and createFromParcel use this constructor so the new pack keeps the same version
     * string.
     */
    public CityPack(String version) {
        this.version = version;
        this.mCities = new ArrayList<City>();
        this.mCommonCategories = new ArrayList<Category>();
    }

    public void addCity(City city) {
        mCities.add(city);
    }

    public int getCityCount() {
        return mCities.size();
    }

    /**
     * Возвращает город по позиции
     */
    public City getCityAt(int position) {
        return mCities.get(position);
    }

    /**
     * Возвращает город по id или {@code null}, если такого нет.
     */
    public City findCityById(String id) {
        // Index loop over the cities in insertion order. The first city whose id equals the
        // argument wins, and an empty pack or no match gives null. Each stored city needs a
        // non-null id, because equals is called on it.
        City searchTarget = null;
        int citiesCount = mCities.size();
        for (int i = 0; i < citiesCount; i++) {
            City city = mCities.get(i);
            if (city.id.equals(id)) {
                searchTarget = city;
                break;
            }
        }
        return searchTarget;
    }

    /**
     * Возвращает копию списка городов.
     */
    public List<City> copyCitiesList() {
        return new ArrayList<City>(mCities);
    }

    /**
     * Возвращает первую попавшуюся категории с таким идентификатором.
     * Если таких категорий нет, то возвращается {@code null}.
     * @param categoryId идентификатор искомой категории
     */
    public Category getCategoryById(String categoryId) {
        // Searches only the cities' categories, not mCommonCategories. Cities are tried in
        // insertion order, and the first city that returns a category ends the loop.
        Category searchTarget = null;

        for (City city : mCities) {
            searchTarget = city.getCategoryById(categoryId);
            if (searchTarget != null) {
                break;
            }
        }

        return searchTarget;
    }

    /**
     * Если {@code subCategoryId = null}, тогда возвращает null
     * Ищет по всем категориям всех подкатегорий, если не находит, то возвращает {@code null}
     * Поиск сперва идет в общих категориях (общих для всех городов), затем в категориях городов.
     */
    public SubCategory getSubCategoryById(String subCategoryId) {
        SubCategory searchTarget = null;
        if (subCategoryId == null) {
            return null;
        }

        for (Category category : mCommonCategories) {
            searchTarget = category.getSubCategoryById(subCategoryId);
            if (searchTarget != null) {
                break;
            }
        }

        // Runs only when no common category had the id, so a common-category match wins over a
        // city match. If both a common category and the first city hold sub-category "s1", the
        // common one is returned.
        if (searchTarget == null) {
            for (City city : mCities) {
                searchTarget = city.getSubCategoryById(subCategoryId);
                if (searchTarget != null) {
                    break;
                }
            }
        }

        return searchTarget;
    }

    /**
     * Если {@code cardId = null}, тогда возвращает null
     * Ищет по всем категориям всех подкатегорий, если не находит, то возвращает {@code null}
     * Поиск сперва идет в общих категориях (общих для всех городов), затем в категориях городов.
     */
    public Card getCardById(String cardId) {
        Card searchTarget = null;
        if (cardId == null) {
            return null;
        }

        // Same two-stage order as getSubCategoryById: common categories first, then the cities,
        // returning the first hit.
        for (Category category : mCommonCategories) {
            searchTarget = category.getCardById(cardId);
            if (searchTarget != null) {
                break;
            }
        }

        if (searchTarget == null) {
            for (City city : mCities) {
                searchTarget = city.getCardById(cardId);
                if (searchTarget != null) {
                    break;
                }
            }
        }

        return searchTarget;
    }

    public void addCommonCategory(Category category) {
        mCommonCategories.add(category);
    }

    public int getCommonCategoryCount() {
        return mCommonCategories.size();
    }

    public Category getCommonCategoryAt(int position) {
        return mCommonCategories.get(position);
    }

    /**
     * Returns the first common category whose key starts with prefix, in insertion order. Once a
     * category keyed KEY_COMMON_CATEGORY_AVIA is added, the prefix "av" finds it. An empty prefix
     * returns the first common category.
     */
    public Category findCommonCategoryByPrefixKey(String prefix) {
        Category searchTarget = null;
        for (Category category : mCommonCategories) {
            if (category.key.startsWith(prefix)) {
                searchTarget = category;
                break;
            }
        }
        return searchTarget;
    }

    /**
     * Возвращает копию списка общих категорий для городов.
     */
    public List<Category> copyCommonCategories() {
        return new ArrayList<Category>(mCommonCategories);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // version is hashed without a null guard, unlike City's fields. Both lists take part, so
        // the hash changes as cities or categories are added.
        result = prime * result + version.hashCode();
        result = prime * result + mCities.hashCode();
        result = prime * result + mCommonCategories.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CityPack))
            return false;

        CityPack other = (CityPack) obj;
        boolean result = true;

        result = result && version.equals(other.version);
        // List equality depends on order, and each city is compared with City.equals, which in
        // turn compares every category.
        result = result && mCities.equals(other.mCities);
        result = result && mCommonCategories.equals(other.mCommonCategories);

        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [version=" + version + ", mCities=" + mCities
                + ", mCommonCategories=" + mCommonCategories + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is version, cities, common categories. createFromParcel reads in the same
        // sequence, so adding a field means changing both methods.
        dest.writeString(version);
        dest.writeList(mCities);
        dest.writeList(mCommonCategories);
    }

    @Override
    public CityPack clone() {
        // Each city and common category goes through its own clone(), so changing the copy's
        // contents leaves this pack as it was.
        final CityPack copy = new CityPack(this.version);

        for (City city : mCities) {
            copy.mCities.add(city.clone());
        }

        for (Category category : mCommonCategories) {
            copy.mCommonCategories.add(category.clone());
        }

        return copy;
    }

    public static final Parcelable.Creator<CityPack> CREATOR = new CityPackParcelableCreator();

    private static class CityPackParcelableCreator implements Parcelable.Creator<CityPack> {
        @Override
        public CityPack createFromParcel(Parcel source) {
            // The creator's class loader lets readArrayList instantiate the City and Category
            // entries.
            final ClassLoader loader = getClass().getClassLoader();
            final String version = source.readString();

            // Built with the version just read. Both lists are then filled in place, because the
            // fields are private and mCities is final.
            final CityPack cityPack = new CityPack(version);
            cityPack.mCities.addAll(source.<City> readArrayList(loader));
            cityPack.mCommonCategories.addAll(source.<Category> readArrayList(loader));

            return cityPack;
        }

        @Override
        public CityPack[] newArray(int size) {
            return new CityPack[size];
        }
    }
}

/*
 * Holds one catalog category: identifying strings, a sort order and an ordered list of
 * subcategories. The list is filled through addSubCategory and read by index, by linear search on
 * id, key prefix, case-insensitive name or city id, or flattened into cards. Each search returns
 * the first match in insertion order, or null when nothing matches. equals and hashCode cover the
 * strings and the subcategory list but not sortOrder, while parceling and clone carry sortOrder as
 * well.
 */
package ru.ralvodex.myugra.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Главный раздел для разделения каталогов
 */
public final class Category implements Parcelable, Cloneable {
    public String id;
    public String parentId;
    public String name;
    public String info;
    public String key;

    public int sortOrder;

    /**
     * Kept in insertion order; indexes, search results and equality all depend on that order.
     */
    private List<SubCategory> mSubCategories = new ArrayList<SubCategory>();

    public void addSubCategory(SubCategory subCategory) {
        mSubCategories.add(subCategory);
    }

    public int getSubCategoryCount() {
        return mSubCategories.size();
    }

    public SubCategory getSubCategoryAt(int position) {
        return mSubCategories.get(position);
    }

    /**
     * Поиск подкатегории по ее id.
     *
     * @param id Идентификатор подкатегории
     * @return Структуру подкатегории
     */
    public SubCategory getSubCategoryById(String id) {
        SubCategory result = null;
        for (SubCategory subCategory : mSubCategories) {
            // Each stored subcategory must have a non-null id; a null argument matches nothing, so
            // the method returns null.
            if (subCategory.id.equals(id)) {
                result = subCategory;
                break;
            }
        }
        return result;
    }

    /**
     * Получение подкатегории по префиксу ключа
     *
     * @param prefixKey Ключ подкатегории
     * @return Структуру с описанием подкатегории
     */
    public SubCategory getSubCategoryByPrefixKey(String prefixKey) {
        SubCategory result = null;
        for (SubCategory subCategory : mSubCategories) {
            // Both the stored keys and prefixKey must be non-null; an empty prefix matches the
            // first subcategory.
            if (subCategory.key.startsWith(prefixKey)) {
                result = subCategory;
                break;
            }
        }
        return result;
    }

    /**
     * Поиск подкатегории по имени.
     * Поиск происходит без учета регистра.
     *
     * @param name Наименование подкатегории
     * @return Структуру подкатегории
     */
    @SuppressLint("DefaultLocale")
    public SubCategory getSubCategoryByName(String name) {
        SubCategory result = null;
        for (SubCategory subCategory : mSubCategories) {
            // Both sides are lowercased in the default locale, so "Museums" and "museums" match; a
            // null name throws NullPointerException.
            if (subCategory.getName().toLowerCase().equals(name.toLowerCase())) {
                result = subCategory;
                break;
            }
        }
        return result;
    }

    /**
     * Get SubCategory by cityId
     * @param cityId city id
     * @return SubCategory object
     */
    public SubCategory getSubCategoryByCityId(String cityId) {
        SubCategory result = null;
        for (SubCategory subCategory : mSubCategories) {
            // cityId is the receiver of equals, so it must be non-null, while a subcategory's own
            // cityId may be null and then simply does not match.
            if (cityId.equals(subCategory.cityId)) {
                result = subCategory;
                break;
            }
        }

        return result;
    }

    public Card getCardById(String id) {
        Card result = null;
        for (SubCategory subCategory : mSubCategories) {
            // Asks each subcategory in turn and stops at the first non-null result, so an id
            // present in two subcategories resolves to the earlier one.
            result = subCategory.getCardById(id);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Возвращает копию списка подкатегорий.
     *
     * @return список подкатегорий
     */
    public List<SubCategory> copySubCategoriesList() {
        // Shallow copy: changing the returned list leaves this category unchanged, but the
        // SubCategory objects are shared.
        List<SubCategory> list =
                new ArrayList<SubCategory>(mSubCategories);

        return list;
    }


    /**
     * Get all cards of every subdvision independently.
     */
    public List<Card> getAllCards() {
        List<Card> result = new ArrayList<Card>();

        for (SubCategory subCategory : mSubCategories) {
            // Concatenates in subcategory order, adding whatever getCards returns for each one.
            result.addAll(subCategory.getCards());
        }

        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // sortOrder is left out here and in equals, so categories that differ only in sort order
        // are equal and hash alike.
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        result = prime * result + ((key != null) ? key.hashCode() : 0);
        result = prime * result + mSubCategories.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        final boolean result;

        if (this == obj) {
            result = true;
        } else if (obj == null || !(obj instanceof Category)) {
            result = false;
        } else {
            Category other = (Category) obj;

            result = AppUtils.fieldEqualsCompat(id, other.id)
                    && AppUtils.fieldEqualsCompat(parentId, other.parentId)
                    && AppUtils.fieldEqualsCompat(name, other.name)
                    && AppUtils.fieldEqualsCompat(info, other.info)
                    && AppUtils.fieldEqualsCompat(key, other.key)
                    && mSubCategories.equals(other.mSubCategories);
        }

        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", parentId=" + parentId + ", name="
                + name + ", info=" + info + ", key=" + key + ", mSubCategories=" + mSubCategories
                + "]";
    }

    private static class CategoryParcelableCreator implements Creator<Category> {

        @Override
        public Category createFromParcel(final Parcel source) {
            Category result = new Category();
            ClassLoader classLoader = getClass().getClassLoader();
            result.id = source.readString();
            result.parentId = source.readString();
            result.name = source.readString();
            result.info = source.readString();
            result.key = source.readString();
            result.sortOrder = source.readInt();
            // Reads in the same order writeToParcel writes. The class loader of this creator class
            // resolves the stored class of each subcategory.
            result.mSubCategories.addAll(source.readArrayList(classLoader));

            return result;
        }

        @Override
        public Category[] newArray(final int size) {
            return new Category[size];
        }
    }

    public static final Creator<Category> CREATOR = new CategoryParcelableCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(name);
        dest.writeString(info);
        dest.writeString(key);
        dest.writeInt(sortOrder);
        // writeList writes each element with writeValue, so each SubCategory must be a type a
        // Parcel can write.
        dest.writeList(mSubCategories);
    }

    @Override
    public Category clone() {
        Category category = new Category();
        category.id = id;
        category.parentId = parentId;
        category.name = name;
        category.info = info;
        category.key = key;
        category.sortOrder = sortOrder;

        // Each subcategory is cloned, so the copy's list and its elements are independent of this
        // category; strings are shared because they are immutable.
        for (SubCategory sc : mSubCategories) {
            category.mSubCategories.add(sc.clone());
        }

        return category;
    }
}

/*
 * Pairs a category with one of its subcategories to describe where an item sits in the catalog.
 * The factory methods build it from a category alone, leaving subCategory null; from a
 * subcategory, resolved to its parent category through a CityPack; or from a card, resolved first
 * to its subcategory and then to the category. equals and hashCode compare both fields.
 */
package ru.ralvodex.myugra.entities;

import ru.ralvodex.myugra.utils.AppUtils;

public final class CatalogHierarchy {
    public Category category;
    public SubCategory subCategory;

    @Override
    public int hashCode() {
        // Gives the same result as the usual 31-based hash seeded with 1; a null field contributes
        // 0.
        int result = 31 + ((category == null) ? 0 : category.hashCode());
        result = 31 * result + ((subCategory != null) ? subCategory.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if (this == obj) {
            result = true;
        } else if (obj == null || !(obj instanceof CatalogHierarchy)) {
            result = false;
        } else {
            CatalogHierarchy other = (CatalogHierarchy) obj;

            result = AppUtils.fieldEqualsCompat(category, other.category)
                    && AppUtils.fieldEqualsCompat(subCategory, other.subCategory);
        }

        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb;

        sb = new StringBuilder();

        sb.append("CatalogHierarchy [category=");

        if (category != null) {
            sb.append(category.name);
        }

        sb.append(", subCategories=");

        if (subCategory != null) {
            // Only the names are printed, not the full objects.
            sb.append(subCategory.getName());
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * Построить каталогный контейнер из категории.
     * Подкатегория устанавливается в <code>null</code>
     *
     * @param category
     * @return Каталогный контейнер
     */
    public static CatalogHierarchy fromCategory(Category category) {
        CatalogHierarchy hierarchy = new CatalogHierarchy();
        hierarchy.category = category;
        return hierarchy;
    }

    /**
     * subCategory and cityPack must be non-null. When no category matches subCategory.parentId, a
     * placeholder Category named after the subcategory is used, so the result's category is never
     * null.
     */
    public static CatalogHierarchy fromSubCategory(SubCategory subCategory, CityPack cityPack) {
        CatalogHierarchy hierarchy = new CatalogHierarchy();
        hierarchy.subCategory = subCategory;
        Category category = cityPack.getCategoryById(subCategory.parentId);

        if (category == null) {
            category = new Category();
            category.name = subCategory.getName();
        }

        hierarchy.category = category;

        return hierarchy;
    }

    /**
     * Построить каталогный контейнер, содержащий категорию и вложенную подкатегорию, в
     * которой находится переданная этой функции карточка
     *
     * @param card
     * @param cityPack
     * @return каталогный контейнер, содержащий категорию и вложенную подкатегорию, в
     * которой находится переданная этой функции карточка
     */
    public static CatalogHierarchy fromCard(Card card, CityPack cityPack) {
        SubCategory subCategory = cityPack.getSubCategoryById(card.parentId);

        // A card whose parentId matches no subcategory gets an empty SubCategory, which then goes
        // through the parent lookup in fromSubCategory.
        if (subCategory == null)
            subCategory = new SubCategory();

        return fromSubCategory(subCategory, cityPack);
    }
}

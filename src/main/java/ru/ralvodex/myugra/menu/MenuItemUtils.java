/*
 * Builds the ordered list of drawer menu entries and the navigation targets behind them. Each
 * option carries a FragmentConstructorArgs that names the fragment tag, the fragment class and the
 * argument bundle to open. The helper methods resolve category, subcategory or card ids, either
 * from a single City or from a category shared across a CityPack. The city-based helpers return
 * null when the city is null, and the pack-based ones return null when the pack or the city is
 * null. Two card helpers also return null when the subcategory has no cards.
 */
package ru.ralvodex.myugra.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.catalog.cards.CardsListFragment;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenFeaturedFragment;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenFragment;
import ru.ralvodex.myugra.catalog.categories.CityFragment;
import ru.ralvodex.myugra.catalog.subcategories.CategoryActivity;
import ru.ralvodex.myugra.catalog.subcategories.CategoryFragment;
import ru.ralvodex.myugra.contactus.ContactUsFragment;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.events.EventsCalendarFragment;
import ru.ralvodex.myugra.favorite.FavoritesListFragment;
import ru.ralvodex.myugra.fellow.FellowsTabsPageFragment;
import ru.ralvodex.myugra.magazine.MagazineListFragment;
import ru.ralvodex.myugra.map.MapCityFragment;
import ru.ralvodex.myugra.photoreport.PhotoReportListFragment;
import ru.ralvodex.myugra.picture.PictureOfTheDayFragment;
import ru.ralvodex.myugra.publication.PublicationsListFragment;
import ru.ralvodex.myugra.realty.types.EstateTypesFragment;
import ru.ralvodex.myugra.settings.SettingsFragment;

public class MenuItemUtils {

	/**
	 * Tags attached to three options in createItems; every other option is created without a tag.
	 */
	public static final String TAG_PICTURE_OF_DAY = "picture_of_day";
	public static final String TAG_FAVORITES = "favorites";
	public static final String TAG_FELLOW_TRAVELLERS = "fellow_travellers";

	/**
	 * Prefix keys handed to the category and subcategory lookups on City and Category.
	 */
	public static final String KEY_CATEGORY_HOTELS = "razmeshchenye";
	public static final String KEY_CATEGORY_FOOD = "eda";
	public static final String KEY_CATEGORY_ACTIVITY = "dosug";
	public static final String KEY_CATEGORY_TRANSPORT = "transport";
	public static final String KEY_CATEGORY_SHOPPING = "shoppyng";
	public static final String KEY_CATEGORY_REAL_ESTATE = "nedvyzhymost";
	public static final String KEY_CATEGORY_SIGHT_SEENS = "dostoprymechatelnosty";
	public static final String KEY_SUBCATEGORY_TAXI = "taksy";
	/**
	 * Tags passed to createCardFeaturedFragmentArgs by the taxi and air ticket options.
	 */
	public static final String KEY_TAG_FEATURED_TAKSI = "taxi";
	public static final String KEY_TAG_FEATURED_AVIAOFFICE = "aviaOffice";

	/**
	 * Returns the entries in display order: two tagged options first, then a header for each group
	 * followed by that group's options. currentCity must not be null, because its id is read
	 * directly for the all-categories entry. A null cityPack only leaves the tour agencies option
	 * with null arguments.
	 */
	public static List<DrawerMenuItem> createItems(Context context, CityPack cityPack, City currentCity) {
		final List<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();

		items.add(DrawerMenuItem.createOption(
				TAG_PICTURE_OF_DAY, R.drawable.menu_picture_of_day, R.string.picture_of_day,
				createFragmentArgs(PictureOfTheDayFragment.TAG, PictureOfTheDayFragment.class, null)));
		items.add(DrawerMenuItem.createOption(
				TAG_FAVORITES, R.drawable.menu_favorites, R.string.favorites,
				createFragmentArgs(FavoritesListFragment.TAG, FavoritesListFragment.class, null)));

		items.add(DrawerMenuItem.createHeader(R.string.catalog_capitalized));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_catalog, R.string.all_categories,
				createFragmentArgs(CityFragment.TAG, CityFragment.class, CityFragment.newArgs(currentCity.id))));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_real_estate, R.string.real_estate,
				createFragmentArgs(EstateTypesFragment.TAG, EstateTypesFragment.class, null)));
		// Resolved through the current city's own category tree, so the category opened depends on
		// currentCity.
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_sightseens, R.string.sightseens,
				createCategoryFragmentArgs(currentCity, KEY_CATEGORY_SIGHT_SEENS)
				));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_shopping, R.string.shopping,
				createCategoryFragmentArgs(currentCity, KEY_CATEGORY_SHOPPING)));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_map, R.string.map,
				createFragmentArgs(MapCityFragment.TAG, MapCityFragment.class, null)));

		items.add(DrawerMenuItem.createHeader(R.string.media));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_photoreports, R.string.photoreports,
				createFragmentArgs(PhotoReportListFragment.TAG, PhotoReportListFragment.class, null)));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_news, R.string.news,
				createPublicationsFragmentArgs(context, Publication.Type.NEWS)));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_action, R.string.actions,
				createPublicationsFragmentArgs(context, Publication.Type.ACTION)));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_magazine, R.string.magazine_CITY,
				createFragmentArgs(MagazineListFragment.TAG, MagazineListFragment.class, null)));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_events_calendar, R.string.event_calendar,
				createFragmentArgs(EventsCalendarFragment.TAG, EventsCalendarFragment.class, null)));

		items.add(DrawerMenuItem.createHeader(R.string.tourism));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_tours, R.string.tours,
				createPublicationsFragmentArgs(context, Publication.Type.TOUR)));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_ethnotours, R.string.ethnotours,
				createPublicationsFragmentArgs(context, Publication.Type.ETHNIC)));
		// Tour agencies come from a category shared by the whole pack; the city id picks which
		// subcategory's cards are listed.
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_tour_agencies, R.string.tour_agencies,
				createCommonCategoryFragmentArgs(context, cityPack, currentCity, "tourOperators", R.string.tour_agencies)));

		items.add(DrawerMenuItem.createHeader(R.string.transport));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_taxi, R.string.taxis,
				createCardFeaturedFragmentArgs(KEY_TAG_FEATURED_TAKSI)));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_avia, R.string.avia_tickets,
				createCardFeaturedFragmentArgs(KEY_TAG_FEATURED_AVIAOFFICE)));
		items.add(DrawerMenuItem.createOption(
				TAG_FELLOW_TRAVELLERS, R.drawable.menu_fellow_travellers, R.string.fellow_travellers,
				createFragmentArgs(FellowsTabsPageFragment.TAG, FellowsTabsPageFragment.class, null)));


		items.add(DrawerMenuItem.createHeader(R.string.more));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_settings, R.string.settings,
				createFragmentArgs(SettingsFragment.TAG, SettingsFragment.class, null)));
		items.add(DrawerMenuItem.createOption(
				R.drawable.menu_contacts, R.string.contacts,
				createFragmentArgs(ContactUsFragment.TAG, ContactUsFragment.class, null)));

		return items;
	}

	/**
	 * Returns null for a null city. Otherwise the key must match a category of the city, because
	 * the id of the lookup result is read without a check. The bundle from
	 * CategoryFragment.newArgs carries that category id.
	 */
	public static FragmentConstructorArgs createCategoryFragmentArgs(City city, String categoryKey) {
		FragmentConstructorArgs constructorArgs = null;

		if (city != null) {
			final Category category = city.findCategoryByPrefixKey(categoryKey);
			constructorArgs = createFragmentArgs(CategoryFragment.TAG, CategoryFragment.class, CategoryFragment.newArgs(category.id));
		}

		return constructorArgs;
	}

	/**
	 * Activity counterpart of createCategoryFragmentArgs, with the same null rule and the same
	 * lookup. Here the category id travels to CategoryActivity as an Intent extra under a fixed
	 * string key.
	 */
	public static Intent createCategoryIntent(Context context, City city, String categoryKey) {
		Intent intent = null;

		if (city != null) {
			intent = new Intent(context, CategoryActivity.class);
			intent.putExtra("ru.ralvodex.myugra.intent.extra.CATEGORY_ID", city.findCategoryByPrefixKey(categoryKey).id);
		}

		return intent;
	}

	/**
	 * Walks two levels, category then subcategory, both by prefix key, and opens the cards list of
	 * that subcategory. Returns null only when the city is null.
	 */
	public static FragmentConstructorArgs createSubCategoryFragmentArgs(City city,
	                                                                    String categoryPrefixKey,
	                                                                    String subCategoryPrefixKey) {
		FragmentConstructorArgs constructorArgs = null;

		if (city != null) {
			final Category category = city.findCategoryByPrefixKey(categoryPrefixKey);
			final SubCategory subCategory = category.getSubCategoryByPrefixKey(subCategoryPrefixKey);
			constructorArgs = createFragmentArgs(CardsListFragment.TAG, CardsListFragment.class,
					CardsListFragment.newArgs(subCategory.id));
		}

		return constructorArgs;
	}

	/**
	 * Needs no city: CardScreenFragment.newArgs builds the bundle from the tag alone, and
	 * CardScreenFeaturedFragment is opened with it.
	 */
	public static FragmentConstructorArgs createCardFeaturedFragmentArgs(String tag) {
		FragmentConstructorArgs constructorArgs =
				createFragmentArgs(CardScreenFeaturedFragment.TAG, CardScreenFeaturedFragment.class, CardScreenFragment.newArgs(tag));

		return constructorArgs;
	}

	/**
	 * Opens the first card of a subcategory directly. With getCardsCount() equal to 0 the result
	 * stays null; with 3 cards it opens the card at index 0 and passes both the card id and the
	 * subcategory id.
	 */
	public static FragmentConstructorArgs createCardFragmentArgs(City city,
	                                                             String categoryPrefixKey,
	                                                             String subCategoryPrefixKey) {
		FragmentConstructorArgs constructorArgs = null;

		if (city != null) {
			final Category category = city.findCategoryByPrefixKey(categoryPrefixKey);
			final SubCategory subCategory = category.getSubCategoryByPrefixKey(subCategoryPrefixKey);

			if (subCategory.getCardsCount() > 0) {
				final Card card = subCategory.getCardAt(0);
				constructorArgs = createFragmentArgs(CardScreenFragment.TAG, CardScreenFragment.class,
						CardScreenFragment.newArgs(card.id, subCategory.id));
			}
		}

		return constructorArgs;
	}

	/**
	 * Looks up a category shared by the pack, then the subcategory tied to city.id, and opens that
	 * subcategory's cards list. Returns null when either the pack or the city is null.
	 */
	public static FragmentConstructorArgs createCommonCategoryFragmentArgs(Context context,
	                                                                       CityPack cityPack,
	                                                                       City city,
	                                                                       String categoryKey,
	                                                                       int categoryResName) {
		FragmentConstructorArgs constructorArgs = null;

		if (cityPack != null && city != null) {
			final Category category = cityPack.findCommonCategoryByPrefixKey(categoryKey);
			// Writes the localized string into the category object held by the pack, so every
			// other holder of that object sees the new name after this call.
			category.name = context.getString(categoryResName);
			final SubCategory subCategory = category.getSubCategoryByCityId(city.id);

			constructorArgs = createFragmentArgs(CardsListFragment.TAG, CardsListFragment.class,
					CardsListFragment.newArgs(subCategory.id));
		}

		return constructorArgs;
	}

	/**
	 * Same steps as createCardFragmentArgs, but over a pack-wide category, with the subcategory
	 * chosen by city id. Returns null when the pack or the city is null, or when the subcategory
	 * has no cards.
	 */
	private static FragmentConstructorArgs createCommonCardFragmentArgs(CityPack cityPack,
	                                                                    City city,
	                                                                    String categoryPrefixKey) {
		FragmentConstructorArgs constructorArgs = null;

		if (cityPack != null && city != null) {
			final Category category = cityPack.findCommonCategoryByPrefixKey(categoryPrefixKey);
			final SubCategory subCategory = category.getSubCategoryByCityId(city.id);
			if (subCategory.getCardsCount() > 0) {
				final Card card = subCategory.getCardAt(0);
				constructorArgs = createFragmentArgs(CardScreenFragment.TAG, CardScreenFragment.class,
						CardScreenFragment.newArgs(card.id, subCategory.id));
			}
		}

		return constructorArgs;
	}

	/**
	 * The publications options differ only in the type passed to PublicationsListFragment.newArgs;
	 * the second argument is always 0 here.
	 */
	private static FragmentConstructorArgs createPublicationsFragmentArgs(Context context, Publication.Type type) {
		return createFragmentArgs(PublicationsListFragment.TAG,
						PublicationsListFragment.class, PublicationsListFragment.newArgs(type, 0));
	}

	/**
	 * Goes through the class-based FragmentConstructorArgs constructor, which stores the class's
	 * canonical name rather than the class itself.
	 */
	public static FragmentConstructorArgs createFragmentArgs(String fragmentTag, Class<?> fragmentClass,
			Bundle args) {
		return 
				new FragmentConstructorArgs(fragmentTag, fragmentClass, args);
	}

}

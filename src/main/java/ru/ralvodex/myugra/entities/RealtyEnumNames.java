/*
 * Pairs values of the realty enums with Android string resource ids, so that a list of localized
 * labels can be shown and a chosen position can be mapped back to its enum value. Each table is a
 * fixed-order array of EnumName entries. getStringArray turns a table into labels in the same
 * order, and getIndex finds an enum value's position in it, so a label index and a table index
 * name the same entry. Reordering a table therefore reorders both the labels and the positions
 * that getIndex returns.
 */
package ru.ralvodex.myugra.entities;

import android.content.Context;

import ru.ralvodex.myugra.R;

/**
 * Only static tables and helpers live here; the class is final and holds no per-instance state.
 */
public final class RealtyEnumNames {

    /**
     * One table entry: an enum constant and the resource id of its display name. The bound Enum<?>
     * lets entries of different enum types share the array type EnumName<?>[], which is the type
     * the helpers below accept.
     */
    public static class EnumName<T extends Enum<?>> {

        public final T value;
        public final int nameResId;

        public EnumName(T value, int nameResId) {
            this.value = value;
            this.nameResId = nameResId;
        }

        /**
         * Factory that infers T from the value argument, so the table initializers need not spell
         * out the enum type for each entry.
         */
        public static <T extends Enum<?>> EnumName<T> create(T value, int nameResId) {
            return new EnumName<T>(value, nameResId);
        }

    }

    /**
     * Empty table: getStringArray returns an empty array for it, and getIndex returns -1 for any
     * value.
     */
    public static final EnumName<?>[] SAMPLE = new EnumName[0];

    /**
     * Positions here fix the label order. For example, getIndex(ESTATE_TYPES, STEAD) is 2, and the
     * third label is the string of R.string.steads.
     */
    public static final EnumName<?>[] ESTATE_TYPES = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.EstateType.FLAT, R.string.flats),
            EnumName.create(RealEstateInfo.EstateType.COTTAGE, R.string.cottages_category),
            EnumName.create(RealEstateInfo.EstateType.STEAD, R.string.steads),
            EnumName.create(RealEstateInfo.EstateType.COMMERCE, R.string.commerce_realty_category),
            EnumName.create(RealEstateInfo.EstateType.GARAGE, R.string.garages_and_car_places),
    };

    public static final EnumName<?>[] DEAL_TYPES = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.DealType.SALE, R.string.sale),
            EnumName.create(RealEstateInfo.DealType.LEASE, R.string.lease),
    };

    public static final EnumName<?>[] FLAT_TYPES = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.FlatType.NEW_BUILDING, R.string.new_building),
            EnumName.create(RealEstateInfo.FlatType.OLD_BUILDING, R.string.old_building),
    };

    public static final EnumName<?>[] COTTAGE_TYPES = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.CottageType.HOUSE, R.string.house),
            EnumName.create(RealEstateInfo.CottageType.DACHA, R.string.dacha),
            EnumName.create(RealEstateInfo.CottageType.COTTAGE, R.string.cottage),
            EnumName.create(RealEstateInfo.CottageType.TOWN_HOUSE, R.string.town_house),
    };

    public static final EnumName<?>[] STEAD_TYPES = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.SteadType.LOCALITY, R.string.stead_type_locality),
            EnumName.create(RealEstateInfo.SteadType.DACHA, R.string.stead_type_dacha),
            EnumName.create(RealEstateInfo.SteadType.AGRICULTURE, R.string.stead_type_agriculture),
            EnumName.create(RealEstateInfo.SteadType.INDUSTRY, R.string.stead_type_industry),
    };

    public static final EnumName<?>[] GARAGE_TYPES = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.GarageType.GARAGE, R.string.garage),
            EnumName.create(RealEstateInfo.GarageType.CAR_PLACE, R.string.car_place),
    };

    public static final EnumName<?>[] CAR_PLACE_TYPES = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.CarPlaceType.MULTISTORE, R.string.multistore),
            EnumName.create(RealEstateInfo.CarPlaceType.UNDERGROUND, R.string.underground),
            EnumName.create(RealEstateInfo.CarPlaceType.COVERED, R.string.covered),
            EnumName.create(RealEstateInfo.CarPlaceType.OPEN_AIR, R.string.open_air),
    };

    public static final EnumName<?>[] COMMERCE_TYPES = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.CommerceType.HOTEL, R.string.commerce_type_hotel),
            EnumName.create(RealEstateInfo.CommerceType.OFFICE, R.string.commerce_type_office),
            EnumName.create(RealEstateInfo.CommerceType.FREE_ASSIGNMENT, R.string.commerce_type_free),
            EnumName.create(RealEstateInfo.CommerceType.PRODUCTION, R.string.commerce_type_production),
            EnumName.create(RealEstateInfo.CommerceType.WAREHOUSE, R.string.commerce_type_warehouse),
            EnumName.create(RealEstateInfo.CommerceType.COMMERCIAL, R.string.commerce_type_commercial),
    };

    public static final EnumName<?>[] LEASE_PERIODS = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.LeasePeriod.DAILY, R.string.lease_period_daily),
            EnumName.create(RealEstateInfo.LeasePeriod.LONG_TIME, R.string.lease_period_long_time),
    };

    /**
     * The adjective-form material strings here use the same resource ids as GARAGE_MATERIALS, so
     * editing one of those strings changes the label in both lists; COTTAGE_MATERIALS uses noun
     * forms instead, such as brick_noun.
     */
    public static final EnumName<?>[] FLAT_MATERIALS = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.FlatMaterial.BRICK, R.string.brick_adj),
            EnumName.create(RealEstateInfo.FlatMaterial.PANEL, R.string.panel_adj),
            EnumName.create(RealEstateInfo.FlatMaterial.BLOCK, R.string.block_adj),
            EnumName.create(RealEstateInfo.FlatMaterial.MONOLITE, R.string.monolite_adj),
            EnumName.create(RealEstateInfo.FlatMaterial.WOOD, R.string.wooden_adj),
    };

    public static final EnumName<?>[] COTTAGE_MATERIALS = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.CottageMaterial.BRICK, R.string.brick_noun),
            EnumName.create(RealEstateInfo.CottageMaterial.TIMBER, R.string.timber),
            EnumName.create(RealEstateInfo.CottageMaterial.BEAM, R.string.beam),
            EnumName.create(RealEstateInfo.CottageMaterial.CERAMSIT_BLOCK, R.string.ceramsit_block),
            EnumName.create(RealEstateInfo.CottageMaterial.POREVIT, R.string.porevit),
            EnumName.create(RealEstateInfo.CottageMaterial.GAS_BLOCK, R.string.gas_block),
            EnumName.create(RealEstateInfo.CottageMaterial.FOAM_BLOCK, R.string.foam_block),
            EnumName.create(RealEstateInfo.CottageMaterial.SANDWICH_PANEL, R.string.sandwich_panel),
            EnumName.create(RealEstateInfo.CottageMaterial.FERROCONCRETE, R.string.ferroconcrete),
            EnumName.create(RealEstateInfo.CottageMaterial.EXPERIMENTAL, R.string.experimental_materials),
    };

    public static final EnumName<?>[] GARAGE_MATERIALS = new EnumName<?>[] {
            EnumName.create(RealEstateInfo.GarageMaterial.BRICK, R.string.brick_adj),
            EnumName.create(RealEstateInfo.GarageMaterial.PANEL, R.string.panel_adj),
            EnumName.create(RealEstateInfo.GarageMaterial.BLOCK, R.string.block_adj),
            EnumName.create(RealEstateInfo.GarageMaterial.MONOLITE, R.string.monolite_adj),
            EnumName.create(RealEstateInfo.GarageMaterial.WOOD, R.string.wooden_adj),
            EnumName.create(RealEstateInfo.GarageMaterial.CLINKER, R.string.clinker_adj),
    };

    /**
     * Resolves each entry's nameResId through Context.getString and keeps table order, so label i
     * belongs to types[i]. An empty table gives an empty array, and a null element throws
     * NullPointerException.
     */
    public static String[] getStringArray(Context context, EnumName<?>[] types) {
        String[] names = new String[types.length];
        for (int i = 0, size = types.length; i < size; i++) {
            names[i] = context.getString(types[i].nameResId);
        }
        return names;
    }

    /**
     * Linear search by reference, which works because each enum constant exists once; the first
     * matching position is returned. A value absent from the table, null (no entry here holds
     * null), or a constant of another enum type gives -1. For example, getIndex(DEAL_TYPES, LEASE)
     * is 1, and getIndex(DEAL_TYPES, FlatType.NEW_BUILDING) is -1.
     */
    public static int getIndex(EnumName<?>[] typeNames, Enum<?> type) {
        int index = -1;
        for (int i = 0, size = typeNames.length; i < size; i++) {
            if (type == typeNames[i].value) {
                index = i;
                break;
            }
        }
        return index;
    }

}

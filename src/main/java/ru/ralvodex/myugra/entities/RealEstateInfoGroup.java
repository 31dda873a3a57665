package ru.ralvodex.myugra.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.RealEstateInfo.ApplicationState;

/**
 * Группа заявок на объявление по недвижимости с одинаковыми статусами
 */
public final class RealEstateInfoGroup {
    /**
     * This list is a private copy of the constructor argument. It is never empty and is never
     * modified after construction.
     */
    private final List<RealEstateInfo> mRealtyApplications;

    private static final Map<ApplicationState, Integer> sGroupNameResource = new HashMap<>();

    static {
        sGroupNameResource.put(ApplicationState.ACCEPTED, R.string.state_accepted);
        sGroupNameResource.put(ApplicationState.NEW, R.string.state_new);
        sGroupNameResource.put(ApplicationState.REVIEW, R.string.state_review);
        sGroupNameResource.put(ApplicationState.CHANGED, R.string.state_changed);
        sGroupNameResource.put(ApplicationState.REMOVE, R.string.state_remove);
    }

    /**
     * These are the states offered for grouping, in this order. REMOVE has a name resource but is
     * not listed here.
     */
    public static final ApplicationState[] STATES = new ApplicationState[] {
            ApplicationState.REVIEW,
            ApplicationState.ACCEPTED,
            ApplicationState.NEW,
            ApplicationState.CHANGED
    };

    /**
     * Создать группу.
     * @param realtyApplications список заявок, которые должны быть сгруппированы. Все заявки имеют
     *                           одинаковые статусы! Список не может быть пустым!
     * @throws IllegalArgumentException список заявок пуст
     */
    public RealEstateInfoGroup(List<RealEstateInfo> realtyApplications) {
        if (realtyApplications.isEmpty()) {
            throw new IllegalArgumentException("Список заявок для группы не может быть пуст");
        }
        // The list is copied so that later changes to the caller's list do not reach the group.
        // The entries are shared, not cloned. A null argument fails on isEmpty() above with
        // NullPointerException.
        mRealtyApplications = new ArrayList<>(realtyApplications);
    }

    /**
     * @return размер группы
     */
    public int size() {
        return mRealtyApplications.size();
    }

    /**
     * @param position позиция заявки в группе
     * @return заявка
     * @throws IndexOutOfBoundsException позиция вне границ
     */
    public RealEstateInfo getRealEstateInfo(int position) {
        return mRealtyApplications.get(position);
    }

    /**
     * @return Ресурс строки с наименованием группы
     */
    public int getGroupNameResource() {
        // The first entry's state stands for the whole group, which relies on all entries sharing
        // one state. A null state, or one absent from the map, makes get return null, and unboxing
        // it throws NullPointerException.
        final ApplicationState state = mRealtyApplications.get(0).applicationState;
        return sGroupNameResource.get(state);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Two groups hash and compare equal only if they hold equal entries in the same order.
        result = prime * result + mRealtyApplications.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (!(obj instanceof RealEstateInfoGroup))) {
            return false;
        }
        final RealEstateInfoGroup other = (RealEstateInfoGroup) obj;
        return mRealtyApplications.equals(other.mRealtyApplications);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [mRealtyApplications=" + mRealtyApplications + "]";
    }
}

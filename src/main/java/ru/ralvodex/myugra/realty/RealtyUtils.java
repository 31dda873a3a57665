/*
 * Static helpers for realty screens: turning the distance-to-town pairs into a name array, and
 * grouping realty applications by application state. Grouping collects applications per state in a
 * map, then emits groups in the fixed order of RealEstateInfoGroup.STATES.
 */
package ru.ralvodex.myugra.realty;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealEstateInfoGroup;
import ru.ralvodex.myugra.realty.form.FormRealtyFragment;

public class RealtyUtils {

    public static String[] distanceFromCityArray(Context context) {
        List<FormRealtyFragment.IntNamePair> distance = FormRealtyFragment.createDistanceToTownPairs(context);
        return intNamePairsListToArray(distance);
    }

    /**
     * Copies each pair's stringValue in list order; for example, pairs named "near" and "far" give
     * the array ["near", "far"], and an empty list gives an empty array.
     */
    public static String[] intNamePairsListToArray(List<FormRealtyFragment.IntNamePair> list) {
        int size = list.size();
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = list.get(i).stringValue;
        }
        return names;
    }

    /**
     * Builds one group per state that has applications, ordered by STATES; states with no
     * applications get no group, and states not listed in STATES are dropped. Each group keeps
     * input order: A(X), B(Y), C(X) with STATES [Y, X] gives [group[B], group[A, C]].
     */
    public static List<RealEstateInfoGroup> createRealEstateInfoGroupList(List<RealEstateInfo> estateList) {
        Map<RealEstateInfo.ApplicationState, List<RealEstateInfo>> estateMap = new HashMap<>();
        for (RealEstateInfo realty : estateList) {
            List<RealEstateInfo> estatesByStatus = estateMap.get(realty.applicationState);
            if (estatesByStatus == null) {
                estatesByStatus = new ArrayList<>();
                estateMap.put(realty.applicationState, estatesByStatus);
            }
            estatesByStatus.add(realty);
        }

        List<RealEstateInfoGroup> groupList = new ArrayList<>();
        for (RealEstateInfo.ApplicationState state : RealEstateInfoGroup.STATES) {
            List<RealEstateInfo> estatesByStatus = estateMap.get(state);
            if (estatesByStatus != null) {
                groupList.add(new RealEstateInfoGroup(estatesByStatus));
            }
        }
        return groupList;
    }
}

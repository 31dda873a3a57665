/*
 * Implemented by each tab page so the host can notify it when shown.
 */
package ru.ralvodex.myugra.fellow;

public interface IFellowsTabsPageChild {
    void onFragmentVisible();
}

/*
 * Declares the analytics callbacks for the fellow-travel screens: hooks run when a screen resumes,
 * and user actions such as contact, menu, filter and successful add. Where a proposal flag
 * appears, true means the proposal list and false means the request list.
 */
package ru.ralvodex.myugra.fellow;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;

public interface IFellowTravelsAnalyticsPlugin extends IAnalyticsPlugin {

    /**
     * Taken from a generated resource id, so it does not clash with the app's other ids.
     */
    int ID = R.id.fellow_travels_analytics_plugin;

    void onAddProposalResume();

    void onAddRequestResume();

    void onTravelsListResume(boolean proposal);

    void onMyTravelsListResume();

    void onFilterResume();

    void onFilterResultsResume();

    void onEditTravelResume();

    void onCallClick(boolean proposal);

    void onMyTravelsContextMenuShow();

    void onEditTravelMenuItemClick();

    void onDeleteTravelMenuItemClick();

    void onApplyFilter();

    void onRemoveFilter();

    void onAddTravelSuccess(FellowTravelDescriptor descriptor, boolean proposal);
}

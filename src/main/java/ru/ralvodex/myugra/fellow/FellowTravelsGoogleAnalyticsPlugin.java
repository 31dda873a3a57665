/*
 * Turns fellow-travel screen and user-action callbacks into analytics hits, using the trackScreen
 * and trackEvent calls inherited from GoogleAnalyticsPlugin with the tracker wrapper passed to the
 * constructor. Each screen name is built by buildFullScreenName as the FELLOW_TRAVELS prefix, " -
 * " and a screen constant. Each event uses FELLOW_TRAVELS as its category, with an action and
 * label that tell the cases apart. The class keeps no state of its own, so the callbacks can come
 * in any order.
 */
package ru.ralvodex.myugra.fellow;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;

public final class FellowTravelsGoogleAnalyticsPlugin extends GoogleAnalyticsPlugin implements IFellowTravelsAnalyticsPlugin {

    /**
     * Used twice: as the prefix of every screen name and as the category of every event, so
     * changing it regroups both kinds of report.
     */
    private static final String FELLOW_TRAVELS = "Попутчики";
    /**
     * PROPOSAL and REQUEST are picked by the proposal flag, both as list screen suffixes and as
     * labels of the contact event.
     */
    private static final String PROPOSAL = "Могу отвезти";
    private static final String REQUEST = "Хочу поехать";
    private static final String MY_TRAVELS = "Поездки";
    /**
     * Used both as a screen suffix and as the action of the apply and remove events.
     */
    private static final String FILTER = "Фильтр";
    private static final String FILTER_RESULTS = "Отфильтрованные";
    private static final String ADD_PROPOSAL = "Добавление поездки";
    private static final String ADD_REQUEST = "Добавление запроса";
    /**
     * Used both as a screen suffix and as the label of the edit menu event, so one change renames
     * both.
     */
    private static final String EDIT_TRAVEL = "Редактировать поездку";
    /**
     * Shared action for the menu-open, edit and delete events; only their labels tell them apart.
     */
    private static final String ACTION_MENU = "Меню";

    public FellowTravelsGoogleAnalyticsPlugin(GoogleTrackerWrapper trackerWrapper) {
        super(trackerWrapper);
    }

    @Override
    public void onTravelsListResume(boolean proposal) {
        // For example, proposal true gives "Попутчики - Могу отвезти", and false gives "Попутчики
        // - Хочу поехать".
        String screenName = buildFullScreenName(proposal ? PROPOSAL : REQUEST);
        trackScreen(screenName);
    }

    @Override
    public void onMyTravelsListResume() {
        String screenName = buildFullScreenName(MY_TRAVELS);
        trackScreen(screenName);
    }

    @Override
    public void onFilterResume() {
        String screenName = buildFullScreenName(FILTER);
        trackScreen(screenName);
    }

    @Override
    public void onFilterResultsResume() {
        String screenName = buildFullScreenName(FILTER_RESULTS);
        trackScreen(screenName);
    }

    @Override
    public void onAddProposalResume() {
        String screenName = buildFullScreenName(ADD_PROPOSAL);
        trackScreen(screenName);
    }

    @Override
    public void onAddRequestResume() {
        String screenName = buildFullScreenName(ADD_REQUEST);
        trackScreen(screenName);
    }

    @Override
    public void onEditTravelResume() {
        String screenName = buildFullScreenName(EDIT_TRAVEL);
        trackScreen(screenName);
    }

    @Override
    public void onCallClick(boolean proposal) {
        String category = FELLOW_TRAVELS;
        String action = "Связаться";
        String label = proposal ? PROPOSAL : REQUEST;

        trackEvent(category, action, label);
    }

    @Override
    public void onMyTravelsContextMenuShow() {
        String category = FELLOW_TRAVELS;
        String action = ACTION_MENU;
        String label = "Открыто";

        trackEvent(category, action, label);
    }

    @Override
    public void onEditTravelMenuItemClick() {
        String category = FELLOW_TRAVELS;
        String action = ACTION_MENU;
        String label = EDIT_TRAVEL;

        trackEvent(category, action, label);
    }

    @Override
    public void onDeleteTravelMenuItemClick() {
        String category = FELLOW_TRAVELS;
        String action = ACTION_MENU;
        String label = "Удалить поездку";

        trackEvent(category, action, label);
    }

    @Override
    public void onApplyFilter() {
        String category = FELLOW_TRAVELS;
        String action = FILTER;
        String label = "Применить";

        trackEvent(category, action, label);
    }

    @Override
    public void onRemoveFilter() {
        String category = FELLOW_TRAVELS;
        String action = FILTER;
        String label = "Убрать";

        trackEvent(category, action, label);
    }

    @Override
    public void onAddTravelSuccess(FellowTravelDescriptor descriptor, boolean proposal) {
        String category = FELLOW_TRAVELS;
        // The action records which kind of travel was added, and the label records the route and
        // seat count.
        String action = proposal ? "Добавлена поездка" : "Добавлен запрос";
        String label = buildLabelForTravel(descriptor);

        trackEvent(category, action, label);
    }

    /**
     * Joins the shared prefix and the given suffix with " - "; onFilterResume, for instance,
     * yields "Попутчики - Фильтр".
     */
    private static String buildFullScreenName(String screenName) {
        return new StringBuilder()
                .append(FELLOW_TRAVELS)
                .append(" - ")
                .append(screenName)
                .toString();
    }

    /**
     * Reads the descriptor's fields directly, so a null descriptor throws; start "A", destination
     * "B" and free places 3 give "A - B - 3".
     */
    private static String buildLabelForTravel(FellowTravelDescriptor descriptor) {
        return new StringBuilder()
                .append(descriptor.startPoint)
                .append(" - ")
                .append(descriptor.destination)
                .append(" - ")
                .append(descriptor.freePlaceCount)
                .toString();
    }
}

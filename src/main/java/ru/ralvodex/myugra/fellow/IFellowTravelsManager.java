package ru.ralvodex.myugra.fellow;

import hirondelle.date4j.DateTime;

import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.MyFellowTravelsList;
import ru.ralvodex.myugra.entities.OperationResult;

public interface IFellowTravelsManager {

    /**
     * These are the operationID values passed to OnOperationListener.
     */
    public static final int OPERATION_ADD = 1;
    public static final int OPERATION_EDIT = 2;
    public static final int OPERATION_DELETE = 3;

    /**
     * The synchronous calls return their result in an OperationResult.
     */
    OperationResult<FellowTravelsList> getFellowTravels(boolean asPoputchik, int page);
    OperationResult<MyFellowTravelsList> getMyFellowTravels();
    OperationResult<FellowTravelsList> getFilteredFellowTravels(boolean asPopustchik, String startPoint, String destination, DateTime departureDate);
    OperationResult<Boolean> addFellowTravel(boolean asPopustchik, FellowTravelDescriptor descriptor);
    OperationResult<Boolean> editFellowTravel(boolean asPopustchik, FellowTravelDescriptor descriptor);
    OperationResult<Boolean> deleteFellowTravel(boolean asPopustchik, FellowTravelDescriptor descriptor);

    /**
     * The Async variants return nothing. Their outcome reaches registered listeners as an
     * onOperationStart / onOperationFinish pair tagged with an OPERATION_ constant.
     */
    void addFellowTravelAsync(boolean asPopustchik, FellowTravelDescriptor descriptor);
    void editFellowTravelAsync(boolean asPopustchik, FellowTravelDescriptor descriptor);
    void deleteFellowTravelAsync(boolean asPopustchik, FellowTravelDescriptor descriptor);

    void registerOnOperationListener(OnOperationListener l);
    void unregisterOnOperationListener(OnOperationListener l);

    public static interface OnOperationListener {
        void onOperationStart(IFellowTravelsManager manager, int operationID, FellowTravelDescriptor descriptor, boolean asPopustchik);
        void onOperationFinish(IFellowTravelsManager manager, int operationID, FellowTravelDescriptor descriptor, boolean asPopustchik, OperationResult<Boolean> result);
    }
}

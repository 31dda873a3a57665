/*
 * Defines access to fellow travels: synchronous calls return an OperationResult, and the add, edit
 * and delete calls also have async variants. The async variants return nothing, so their outcome
 * reaches callers only through a registered OnOperationListener, tagged with one of the OPERATION_
 * ids.
 */
package ru.ralvodex.myugra.fellow;

import hirondelle.date4j.DateTime;

import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.MyFellowTravelsList;
import ru.ralvodex.myugra.entities.OperationResult;

public interface IFellowTravelsManager {

    /**
     * Sent as the operationID of listener callbacks, so a listener can tell add, edit and delete
     * apart.
     */
    public static final int OPERATION_ADD = 1;
    public static final int OPERATION_EDIT = 2;
    public static final int OPERATION_DELETE = 3;

    OperationResult<FellowTravelsList> getFellowTravels(boolean proposal, int skip);
    OperationResult<MyFellowTravelsList> getMyFellowTravels();
    OperationResult<FellowTravelsList> getFilteredFellowTravels(boolean proposal, String startPoint, String destination, DateTime departureDate);
    OperationResult<Boolean> addFellowTravel(boolean proposal, FellowTravelDescriptor descriptor);
    OperationResult<Boolean> editFellowTravel(boolean proposal, FellowTravelDescriptor descriptor);
    OperationResult<Boolean> deleteFellowTravel(boolean proposal, FellowTravelDescriptor descriptor);

    /**
     * These start the work and return at once; the result arrives only in onOperationFinish.
     */
    void addFellowTravelAsync(boolean proposal, FellowTravelDescriptor descriptor);
    void editFellowTravelAsync(boolean proposal, FellowTravelDescriptor descriptor);
    void deleteFellowTravelAsync(boolean proposal, FellowTravelDescriptor descriptor);

    void registerOnOperationListener(OnOperationListener l);
    void unregisterOnOperationListener(OnOperationListener l);

    /**
     * Receives the same operation id, descriptor and proposal flag at start and at finish, so a
     * start can be matched with its result.
     */
    public static interface OnOperationListener {
        void onOperationStart(IFellowTravelsManager manager, int operationID, FellowTravelDescriptor descriptor, boolean proposal);
        void onOperationFinish(IFellowTravelsManager manager, int operationID, FellowTravelDescriptor descriptor, boolean proposal, OperationResult<Boolean> result);
    }
}

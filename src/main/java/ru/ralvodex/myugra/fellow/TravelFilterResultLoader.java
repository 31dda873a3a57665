/*
 * Runs a single filtered fellow-travel search on a background thread through
 * IFellowTravelsManager, using the mode, points and date fixed at construction. The result,
 * success or failure, is wrapped in an OperationResult and delivered through the loader framework.
 */
package ru.ralvodex.myugra.fellow;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import hirondelle.date4j.DateTime;

import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.OperationResult;

public final class TravelFilterResultLoader extends AsyncTaskLoader<OperationResult<FellowTravelsList>> {

    private final IFellowTravelsManager mFellowTravelsManager;

    private boolean mProposal;
    private String mStartPoint;
    private String mDestinationPoint;
    private DateTime mDate;

    public TravelFilterResultLoader(Context context, IFellowTravelsManager travelsManager, boolean proposal,
                                    String startPoint, String destinationPoint, DateTime date) {
        super(context);
        mFellowTravelsManager = travelsManager;
        mProposal = proposal;
        mStartPoint = startPoint;
        mDestinationPoint = destinationPoint;
        mDate = date;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // forceLoad on every start means each start, including a restart, queries the manager
        // again instead of reusing a previous result.
        forceLoad();
    }

    @Override
    public OperationResult<FellowTravelsList> loadInBackground() {
        // Runs off the main thread; the manager call may block on network work and its
        // OperationResult carries either the list or an error code.
        return mFellowTravelsManager
            .getFilteredFellowTravels(mProposal, mStartPoint, mDestinationPoint, mDate);
    }
}

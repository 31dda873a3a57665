/*
 * Fetches one page of proposals or requests from the travels manager on a background thread. When
 * the fragment passes its current list, the loader merges the page into it before returning the
 * result.
 */
package ru.ralvodex.myugra.fellow;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.OperationResult;

public final class TravelsListLoader extends AsyncTaskLoader<OperationResult<FellowTravelsList>> {

    private final IFellowTravelsManager mFellowTravelsManager;
    private final int mSkip;
    private boolean mProposal;
    private FellowTravelsList mOriginalTravelsList;

    public TravelsListLoader(Context context, IFellowTravelsManager travelsManager, int skip, boolean proposal, FellowTravelsList originalTravelsList) {
        super(context);
        mFellowTravelsManager = travelsManager;
        mSkip = skip;
        mProposal = proposal;
        mOriginalTravelsList = originalTravelsList;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is cached, so every start runs a new fetch.
        forceLoad();
    }

    @Override
    public OperationResult<FellowTravelsList> loadInBackground() {
        OperationResult<FellowTravelsList> response = mFellowTravelsManager.getFellowTravels(mProposal, mSkip);
        FellowTravelsList fresh = response.resultObject;
        // Merging happens only when both the page and a prior list exist; otherwise the response
        // is returned as fetched.
        if (fresh != null) {
            if(mOriginalTravelsList != null) {
                response.resultObject = FellowTravelsList.merge(mOriginalTravelsList, fresh);
            }
        }
        return response;
    }
}

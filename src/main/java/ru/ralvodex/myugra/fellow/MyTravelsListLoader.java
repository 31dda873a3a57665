/*
 * Fetches the MyFellowTravelsList through IFellowTravelsManager.getMyFellowTravels on a background
 * thread. onStartLoading calls forceLoad, and no earlier result is kept, so every start runs a
 * fresh fetch.
 */
package ru.ralvodex.myugra.fellow;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.entities.MyFellowTravelsList;
import ru.ralvodex.myugra.entities.OperationResult;

public final class MyTravelsListLoader extends AsyncTaskLoader<OperationResult<MyFellowTravelsList>> {

	private final IFellowTravelsManager mFellowTravelsManager;

	public MyTravelsListLoader(Context context, IFellowTravelsManager travelsManager) {
		super(context);
		mFellowTravelsManager = travelsManager;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		forceLoad();
	}

	@Override
	public OperationResult<MyFellowTravelsList> loadInBackground() {
		return mFellowTravelsManager.getMyFellowTravels();
	}
}

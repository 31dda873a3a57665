package ru.ralvodex.myugra.base;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.entities.OperationResult;

/** This loader will try to load cache object firstly.
 *  If cache object can't be returned via loader's result, it will utilize network operation,
 *  and load something that would be returned by network.
 *  Result should contain cached or remote object.
 *
 * @param <T> loaded object class
 */
public abstract class BaseOptionalLoader<T> extends AsyncTaskLoader<OperationResult<T>> {

    public BaseOptionalLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Starts a load on every start, including restarts, because no earlier result is kept.
        forceLoad();
    }

    @Override
    public OperationResult<T> loadInBackground() {
        OperationResult<T> result;
        T object = getCachedObject();
        if (needToLoadFromNetwork(object)) {
            result = getNetworkOperationResult();
            // On network failure the cached object, possibly null, replaces the network object, so
            // callers still get cached data with the failed status.
            if (!result.isSuccess()) {
                result.resultObject = object;
            }
        } else {
            result = new OperationResult<>();
            result.resultObject = object;
        }

        // Runs on the background thread, and only when there is an object.
        if(result.resultObject != null){
            onObjectLoaded(result.resultObject);
        }

        return result;
    }

    /**
     * By default the network is used only on a cache miss. Override this to refresh stale cache.
     */
    protected boolean needToLoadFromNetwork(T cachedObject) {
        return cachedObject == null;
    }

    protected abstract T getCachedObject();

    protected abstract OperationResult<T> getNetworkOperationResult();

    protected abstract void onObjectLoaded(T object);
}

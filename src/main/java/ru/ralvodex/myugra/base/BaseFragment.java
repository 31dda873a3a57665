package ru.ralvodex.myugra.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.profile.IAuthErrorHandlerManager;
import ru.ralvodex.myugra.utils.ToastManager;

public abstract class BaseFragment extends Fragment {

    private BaseEventListener mBaseEventListener;

    private IAuthErrorHandlerManager mAuthErrorHandlerManager;

    protected ToastManager mToastManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A nested fragment reports to its parent fragment, otherwise to the activity. Either one
        // must implement BaseEventListener, or the cast throws ClassCastException on attach.
        if (getParentFragment() != null) {
            mBaseEventListener = (BaseEventListener) getParentFragment();
        } else {
            mBaseEventListener = (BaseEventListener) activity;
        }

        // The application object must implement IManagerFactory.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mAuthErrorHandlerManager = managerFactory.getAuthErrorHandlerManager();
        mToastManager = managerFactory.getToastManager();
    }

    /**
     * The listener is set only in onAttach, so these callbacks throw NullPointerException if
     * called before the fragment is attached.
     */
    protected void onFragmentReady() {
        mBaseEventListener.onFragmentReady(this);
    }

    protected void onUnrecoverableError() {
        mBaseEventListener.onUnrecoverableError(this);
    }

    protected void onOperationStart(boolean disableContent) {
        mBaseEventListener.onOperationStart(this, disableContent);
    }

    protected void onOperationFinish(boolean success, boolean finish) {
        mBaseEventListener.onOperationFinish(this, success, finish);
    }

    /**
     *
     * checks whether OperationResult serverCode equals the auth error code (2)
     * @param result that must be checked
     * @return false if result has the auth error code, else true
     */
    protected boolean checkAuthErrorFree(OperationResult<?> result) {
        boolean isFree = true;
        if (result.serverCode == ServerCodes.CODE_UNAUTHORIZED) {
            isFree = false;
            // Besides returning false, the auth error is passed to the handler along with the
            // current activity.
            mAuthErrorHandlerManager.onAuthError(getActivity());
        }
        return isFree;
    }

    public interface BaseEventListener {

        /**
         * should be called when fragment's main data was received(local or remote)
         * and shown to user
         */
        void onFragmentReady(BaseFragment sender);

        /**
         * should be called when unrecoverable error occured
         */
        void onUnrecoverableError(BaseFragment sender);

        void onOperationStart(BaseFragment sender, boolean disableContent);

        void onOperationFinish(BaseFragment sender, boolean success, boolean isFinal);
    }
}

/*
 * Hosts a two-step email change in one container: first the edit form, then the confirmation
 * screen. It relays each step's events to the hosting activity through its own OnEventListener. On
 * attach it asks the user info manager whether a confirmation is already pending and shows the
 * matching child. A successful edit swaps in the confirmation child, and a reset from that child
 * brings the edit form back. The activity must implement OnEventListener, and both children reach
 * this fragment as their listener because it is their parent.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;

public final class EditEmailCombineFragment extends BaseFragment
        implements BaseFragment.BaseEventListener, EditEmailFragment.OnEventListener, ProfileConfirmFragment.OnEventListener {

    public static final String TAG = EditEmailCombineFragment.class.getSimpleName();

    /**
     * Set from the activity in onAttach, and every forwarded event goes through it. The cast
     * throws ClassCastException if the activity does not implement OnEventListener.
     */
    private OnEventListener mOnEventListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mOnEventListener = (OnEventListener) activity;

        IUserInfoManager userInfoManager =
                ((IManagerFactory) activity.getApplication()).getUserInfoManager();

        Fragment fragment;
        String tag;

        // 6 is the edit email confirmation operation
        if (userInfoManager.isExpectingConfirmEditEmail()) {
            fragment = ProfileConfirmFragment.newInstance(IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL);
            tag = ProfileConfirmFragment.TAG;
        } else {
            fragment = new EditEmailFragment();
            tag = EditEmailFragment.TAG;
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace, not add, keeps a single child in the container even when onAttach runs again
        // for a recreated fragment.
        ft.replace(R.id.edit_email_combine_container, fragment, tag);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_email_combine_layout, container, false);
    }


    @Override
    public void onFragmentReady(BaseFragment sender) {

    }

    @Override
    public void onUnrecoverableError(BaseFragment sender) {

    }

    @Override
    public void onOperationStart(BaseFragment sender, boolean hideContent) {

    }

    @Override
    public void onOperationFinish(BaseFragment sender, boolean success, boolean canFinish) {

    }

    @Override
    public void onEditEmailStart(EditEmailFragment sender) {
        mOnEventListener.onEditEmailStart(this);
    }

    @Override
    public void onEditEmailFinish(EditEmailFragment sender, boolean success) {
        // The activity hears the outcome before any swap, on failure too. Only success moves on to
        // the confirmation child.
        mOnEventListener.onEditEmailFinish(this, success);

        if (success) {
            Fragment fragment = ProfileConfirmFragment.newInstance(IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL);
            String tag = ProfileConfirmFragment.TAG;

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.edit_email_combine_container, fragment, tag);
            // The finish event comes from an asynchronous operation and can arrive after the host
            // has saved its state, when commit() would throw IllegalStateException.
            // commitAllowingStateLoss avoids the exception, but the swap may be lost if the state
            // is restored.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfirmOperationStart(ProfileConfirmFragment sender, int operationType) {
        // The confirmation child reports operations by type, and only the email-confirmation type
        // is forwarded to the activity.
        if (operationType == IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL) {
            mOnEventListener.onConfirmEditEmaiStart(this);
        }
    }

    @Override
    public void onConfirmOperationFinish(ProfileConfirmFragment sender, int operationType, boolean success) {
        if (operationType == IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL) {

            if (success) {
                // The success toast is shown before the activity hears the result. A failed
                // confirmation produces no toast in this method.
                mToastManager.showToast(R.string.toast_edit_email_confirm_success, Toast.LENGTH_LONG);
            }

            mOnEventListener.onConfirmEditEmailFinish(this, success);
        }
    }

    @Override
    public void onReset(ProfileConfirmFragment sender, int operationType) {
        // A reset drops the pending confirmation and returns to a fresh edit form, then tells the
        // activity.
        Fragment fragment = new EditEmailFragment();
        String tag = EditEmailFragment.TAG;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.edit_email_combine_container, fragment, tag);
        ft.commit();

        mOnEventListener.onConfirmReset(this);
    }

    /**
     * Implemented by the hosting activity. Each method mirrors a child event, with this fragment
     * as the sender.
     */
    public interface OnEventListener {
        public void onEditEmailStart(EditEmailCombineFragment sender);

        public void onEditEmailFinish(EditEmailCombineFragment sender, boolean success);

        public void onConfirmEditEmaiStart(EditEmailCombineFragment sender);

        public void onConfirmEditEmailFinish(EditEmailCombineFragment sender, boolean success);

        public void onConfirmReset(EditEmailCombineFragment sender);
    }
}

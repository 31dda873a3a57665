/*
 * Shows a title-less dialog that fetches the user agreement through a loader and renders the
 * returned string as HTML in a WebView. The progress bar stays up until onLoadFinished, which then
 * swaps it for the WebView.
 */
package ru.ralvodex.myugra.profile;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.OperationResult;

public class AgreementDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<OperationResult<String>> {

    private ProgressBar mProgress;
    private WebView mWebView;

    public AgreementDialogFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null root, so the layout's root layout params are not
        // applied against a parent. The dialog's window hosts the view instead.
        View v = inflater.inflate(R.layout.agreement_dialog_view, null);
        mProgress = (ProgressBar) v.findViewById(R.id.agreement_progress);
        mWebView = (WebView) v.findViewById(R.id.agreement_webview);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title must be removed here, on the freshly created dialog, before any content view
        // is attached to its window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is the activity's framework LoaderManager, shared by the whole activity, so id 0
        // must not clash with another loader there. If a loader with id 0 already exists, it is
        // reused rather than recreated.
        getActivity().getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<OperationResult<String>> onCreateLoader(int id, Bundle args) {
        return new LoaderAgreement(getActivity());
    }

    @Override
    public void onLoaderReset(Loader<OperationResult<String>> loader) {

    }

    @Override
    public void onLoadFinished(Loader<OperationResult<String>> loader,
                               OperationResult<String> data) {
        mProgress.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        // The empty base URL leaves relative links in the HTML with no base to resolve against.
        // resultObject is used directly as the markup.
        mWebView.loadDataWithBaseURL("", data.resultObject, "text/html", "UTF-8", "");
    }
}

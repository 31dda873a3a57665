package ru.ralvodex.myugra.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.utils.ToastManager;

/**
 * Base of every activity of the application. Hosts {@link BaseFragment}s, so each subclass
 * answers their {@link BaseFragment.BaseEventListener} callbacks.
 */
public abstract class BaseActivity extends FragmentActivity
        implements BaseFragment.BaseEventListener {

    protected ToastManager mToastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must implement IManagerFactory.
        IManagerFactory managerFactory = (IManagerFactory) getApplication();
        mToastManager = managerFactory.getToastManager();
    }

    /**
     * The up button of the action bar closes the screen. Subclasses call this through super and
     * keep its result for the items they do not handle themselves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}

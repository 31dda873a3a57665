/*
 * Shows a web page for the link passed in the starting intent inside one tagged WebFragment. Back
 * presses go to the fragment's page history first, and page titles it reports become the activity
 * title.
 */
package ru.ralvodex.myugra.www;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;

/**
 * Активити, используемая для загрузки и отображения
 * веб-страницы по переданной ссылке.
 */

public final class WebActivity extends SingleFragmentActivity
        implements WebFragment.OnReceiveTitleListener {

    public static final String EXTRA_LINK =
            "ru.ralvodex.myugra.intent.extra.LINK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebFragment fragment =
                (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
        // The fragment is null only when none is registered under the tag. After recreation the
        // manager restores it, so adding another would stack a duplicate.
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // getStringExtra gives null when the extra is absent, and that null is passed on.
            String link = getIntent().getStringExtra(EXTRA_LINK);
            fragment = WebFragment.newInstance(link);
            // The tag must match the one used by the lookups in onCreate and onBackPressed.
            ft.add(mFragmentContainer.getId(), fragment, WebFragment.TAG);
            ft.commit();
        }
    }

    /**
     * Старается перейти на предыдущую страницу истории.
     * Если перейти не удалось, закрывает активити.
     */
    @Override
    public void onBackPressed() {
        WebFragment fragment =
                (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
        // The default back handling runs only when the fragment reports it could not go back.
        if (!fragment.goBackIfPossible()) super.onBackPressed();
    }

    @Override
    public void onReceivedTitle(WebFragment sender, String title) {
        setTitle(title);
    }
}

/*
 * Hosts the registration form and sends the user to the next screen once registration ends. On
 * create it first asks the user info manager whether a registration confirmation is pending. If
 * one is, it jumps straight to the confirm screen and closes without building the form. Otherwise
 * RegisterFragment reports start and finish through OnEventListener, and this activity toggles the
 * progress views and opens either the confirm screen or the login screen.
 */
package ru.ralvodex.myugra.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;

public final class RegisterActivity extends SingleFragmentActivity
        implements RegisterFragment.OnEventListener {

    private IUserInfoManager mUserInfoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NOTE Нужно проверить ожидается ли от нас подтверждение регистрации
        IManagerFactory managerFactory = (IManagerFactory) getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();
        if (mUserInfoManager.isExpectingConfirmRegister()) {
            startConfirmActivity();
            finish();
        } else {
            // NOTE Не ожидается -> стандартный порядок инициализации фрагметов
            RegisterFragment fragment = (RegisterFragment) getSupportFragmentManager()
                    .findFragmentByTag(RegisterFragment.TAG);
            // After recreation the fragment manager restores any existing RegisterFragment, so a
            // new one is added only when none is found by tag. Without this check a rotation would
            // stack a second form.
            if (fragment == null) {
                fragment = new RegisterFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(mFragmentContainer.getId(), fragment, RegisterFragment.TAG);
                transaction.commit();
            }
        }
    }

    @Override
    public void onRegisterStart(RegisterFragment sender) {
        showProgressOnViews();
    }

    @Override
    public void onRegisterFinish(RegisterFragment sender, boolean success, boolean shouldConfirm) {
        if (success) {
            if (shouldConfirm) {
                // NOTE Ожидаем подтверждения
                startConfirmActivity();
            } else {
                // NOTE Перейти в авторизация
                startLoginActivity();
            }
            // Both success paths close registration, so Back does not return to the form. On
            // failure the activity stays open with the progress removed.
            finish();
        } else {
            // NOTE Регистрация не удалась -> нужно убрать значек загрузки и оставить пользователя на экране
            hideProgressOnViews();
        }
    }

    private void startConfirmActivity() {
        Intent intent = new Intent(this, ProfileConfirmActivity.class);
        // Tells the confirm screen which operation it is confirming.
        intent.putExtra("ru.ralvodex.myugra.profile.intent.extra.EXPECTED_OPERATION", IUserInfoManager.OPERATION_CONFIRM_REGISTER);

        startActivity(intent);
    }

    private void startLoginActivity() {
        // The success toast is shown before the login screen opens.
        mToastManager.showToast(R.string.toast_registration_confirm_success,
                Toast.LENGTH_LONG);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}

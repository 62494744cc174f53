/*
 * A FutureTask whose own Callable just returns null, so the real outcome comes from the Response
 * callbacks. Those callbacks complete the future with set, setException or cancel. A subclass's
 * doWork sends the account request carrying mResponse, and callers read the result through the
 * AccountManagerFuture methods. An authenticator can ask for a retry, which re-runs doWork. It can
 * also return an intent, which launches an activity and leaves the future pending.
 */
package com.welrovex.chaos.plugin.stub;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountManagerResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * @Description: FutureTask获取结果
 */
public abstract class AmsTask extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
    /**
     * When this is null, a result bundle that carries KEY_INTENT is not launched. Instead it falls
     * through to the retry check or completes the future.
     */
    Activity mActivity;
    protected final IAccountManagerResponse mResponse;

    protected AmsTask() {
        super(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                return null;
            }
        });
        mResponse = new Response();
    }

    /**
     * Example: ERROR_CODE_NETWORK_ERROR becomes an IOException, and ERROR_CODE_BAD_ARGUMENTS
     * becomes an IllegalArgumentException. Any code not listed falls back to
     * AuthenticatorException.
     */
    private Exception convertErrorToException(int codeError, String message) {
        if (codeError == AccountManager.ERROR_CODE_NETWORK_ERROR) {
            return new IOException(message);
        }

        if (codeError == AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION) {
            return new UnsupportedOperationException(message);
        }

        if (codeError == AccountManager.ERROR_CODE_INVALID_RESPONSE) {
            return new AuthenticatorException(message);
        }

        if (codeError == AccountManager.ERROR_CODE_BAD_ARGUMENTS) {
            return new IllegalArgumentException(message);
        }

        return new AuthenticatorException(message);
    }

    /**
     * Called again from onResult whenever the result bundle has "retry" set to true.
     */
    public abstract void doWork() throws RemoteException;

    /**
     * FutureTask ignores this if the future is already done, cancelled or failed.
     */
    protected void set(Bundle bundle) {
        super.set(bundle);
    }

    private class Response extends IAccountManagerResponse.Stub {
        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && mActivity != null) {
                mActivity.startActivity(intent);
                // leave the Future running to wait for the real response to this request
            } else if (bundle.getBoolean("retry")) {
                try {
                    // onResult cannot declare RemoteException, so it is rethrown unchecked.
                    // Nothing sets the future in that case.
                    doWork();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            } else {
                AmsTask.this.set(bundle);
            }
        }

        @Override
        public void onError(int code, String message) {
            if (code == AccountManager.ERROR_CODE_CANCELED
                    || code == AccountManager.ERROR_CODE_USER_RESTRICTED
                    || code == AccountManager.ERROR_CODE_MANAGEMENT_DISABLED_FOR_ACCOUNT_TYPE) {
                // the authenticator indicated that this request was canceled or we were
                // forbidden to fulfill; cancel now
                AmsTask.this.cancel(true /* mayInterruptIfRunning */);
                return;
            }
            // get() then throws an ExecutionException that wraps the converted exception.
            AmsTask.this.setException(convertErrorToException(code, message));
        }
    }
}

/*
 * Attaches an OAuth bearer token to each HTTP request built with this initializer and retries once
 * after a 401. initialize gives every request its own TokenRetryHandler. Before each execution the
 * handler fetches a token, sets the Authorization header and remembers that token, and on the
 * first 401 it clears that token so the retry fetches a new one. Auth failures become IOException
 * subclasses so they fit the HTTP client's signatures: Play Services availability problems become
 * UnrecoverableAuthException, other user-recoverable ones RecoverableAuthException, and the rest
 * AuthIoException.
 */
package app.auth;

import android.accounts.AccountManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

public final class TokenCredential implements HttpRequestInitializer {

    /**
     * Passed as the second argument of GoogleAuthUtil.getToken, which is the account name, so it
     * selects the account whose token is fetched rather than holding a token itself.
     */
    public String token;

    public final Context context;
    public final String scope;

    public TokenCredential(FragmentActivity activityContext, String scope) {
        AccountManager.get(activityContext);
        this.context = activityContext;
        this.scope = scope;
    }

    public final String fetchToken() throws IOException, GoogleAuthException {
        while (true) {
            try {
                return GoogleAuthUtil.getToken(context, token, scope);
            } catch (IOException e) {
                // No retry: an I/O failure goes straight to the caller.
                throw e;
            }
        }
    }

    @Override
    public final void initialize(HttpRequest request) {
        // A fresh handler per request keeps retried and cachedToken per request, so every request
        // gets at most one 401 retry of its own.
        TokenRetryHandler handler = new TokenRetryHandler();
        request.setInterceptor(handler);
        request.setUnsuccessfulResponseHandler(handler);
    }

    public final class TokenRetryHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {
        public String cachedToken;
        public boolean retried;

        @Override
        public final boolean handleResponse(HttpRequest request, HttpResponse response, boolean firstAttempt) throws IOException {
            try {
                // On the first 401 the cached token is cleared and a retry is allowed.
                if (response.getStatusCode() != 401 || retried) {
                    return false;
                }
                retried = true;
                GoogleAuthUtil.clearToken(context, cachedToken);
                return true;
            } catch (GoogleAuthException e) {
                throw new AuthIoException(e);
            }
        }

        @Override
        public final void intercept(HttpRequest request) throws IOException {
            try {
                // Kept so a later 401 in handleResponse acts on the exact token sent with this request.
                cachedToken = fetchToken();
                request.getHeaders().setAuthorization("Bearer " + cachedToken);
            } catch (GooglePlayServicesAvailabilityException e) {
                throw new UnrecoverableAuthException(e);
            } catch (UserRecoverableAuthException e) {
                throw new RecoverableAuthException(e);
            } catch (GoogleAuthException e) {
                throw new AuthIoException(e);
            }
        }
    }
}

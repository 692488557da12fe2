package app.auth;

import android.accounts.AccountManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import u2.m_2;
import u2.q_2;
import u2.s_2;
import u2.t_2;
import u2.x_2;

/**
 * Adds a bearer token to each request and allows at most one retry after a 401 response.
 */
public final class TokenCredential implements s_2 {

    public String token;

    public final Context context;
    public final String scope;

    public TokenCredential(FragmentActivity activityContext, String scope) {
        AccountManager.get(activityContext);
        this.context = activityContext;
        this.scope = scope;
    }

    public final String fetchToken() throws IOException, q1.a_2 {
        // The loop never repeats: each pass either returns a token or throws.
        while (true) {
            try {
                return q1.b_2.i(context, token, scope);
            } catch (IOException e) {
                // No retry: an I/O failure goes straight to the caller.
                throw e;
            }
        }
    }

    @Override
    public final void e(q_2 request) {
        // A new handler per request, so the retry flag and cached token never carry over between
        // requests.
        TokenRetryHandler handler = new TokenRetryHandler();
        request.a = handler;
        request.n = handler;
    }

    public final class TokenRetryHandler implements m_2, x_2 {
        public String cachedToken;
        public boolean retried;

        @Override
        public final boolean a(q_2 request, t_2 response, boolean firstAttempt) throws IOException {
            try {
                // On the first 401 the cached token is cleared and a retry is allowed.
                if (response.f != 401 || retried) {
                    return false;
                }
                // Set before anything that can throw, so a second 401 on the retried request
                // returns false.
                retried = true;
                q1.b_2.h(context, cachedToken);
                return true;
            } catch (q1.a_2 e) {
                throw new AuthIoException(e);
            }
        }

        @Override
        public final void c(q_2 request) throws IOException {
            try {
                // Kept so a later 401 in a() acts on the exact token sent with this request.
                cachedToken = fetchToken();
                request.b.k("Bearer " + cachedToken);
            } catch (q1.c e) {
                throw new UnrecoverableAuthException(e);
            } catch (UserRecoverableAuthException e) {
                throw new RecoverableAuthException(e);
            } catch (q1.a_2 e) {
                throw new AuthIoException(e);
            }
        }
    }
}

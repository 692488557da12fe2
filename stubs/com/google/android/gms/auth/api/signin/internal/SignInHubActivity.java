/*
 * Stand-in for Google Play services' sign-in activity (not Google's code). It signs in the asked
 * account with the asked scopes without contacting anything, saves the sign-in and returns it as
 * Play services does ("googleSignInAccount", "googleSignInStatus").
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class SignInHubActivity extends Activity {
    public static final String EXTRA_ACCOUNT_NAME = "accountName";
    public static final String EXTRA_SCOPES = "scopes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        List<Scope> scopes = new ArrayList<>();
        for (String uri : getIntent().getStringArrayExtra(EXTRA_SCOPES)) {
            scopes.add(new Scope(1, uri));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(getIntent().getStringExtra(EXTRA_ACCOUNT_NAME), scopes);
        Storage.getInstance(this).saveAccount(account);
        result.putExtra("googleSignInAccount", account);
        result.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        setResult(RESULT_OK, result);
        finish();
    }
}

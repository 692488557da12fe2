/*
 * Stand-in for Google Play services' GoogleSignInAccount (not Google's code): the signed-in
 * account's email and its granted scopes.
 */
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class GoogleSignInAccount implements Parcelable {
    public final String email;
    public final List<Scope> grantedScopes;

    public GoogleSignInAccount(String email, Collection<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = new ArrayList<>(grantedScopes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the email and scope strings are parceled here, whereas the Play services class also
        // parcels other account fields such as the id and display name.
        dest.writeString(email);
        dest.writeInt(grantedScopes.size());
        for (Scope scope : grantedScopes) {
            dest.writeString(scope.uri);
        }
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel source) {
            String email = source.readString();
            List<Scope> scopes = new ArrayList<>();
            for (int n = source.readInt(); n > 0; n--) {
                scopes.add(new Scope(1, source.readString()));
            }
            return new GoogleSignInAccount(email, scopes);
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}

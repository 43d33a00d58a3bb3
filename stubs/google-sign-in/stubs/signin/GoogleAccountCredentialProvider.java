/*
 * Stand-in for Google's sign-in credential provider (Google Play services), which is not had here.
 * androidx.credentials falls back to it when there is no platform credential service: the app's
 * manifest names this class in a <service>'s meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY",
 * and Credential Manager creates it with its (Context) constructor.
 * getCredential answers the request's Sign in with Google option with a GoogleIdTokenCredential for
 * the first "com.google" account in AccountManager, and NoCredentialException when there is none.
 * It cannot sign tokens: the ID token it builds from the option's server client id, its nonce and the
 * account is an unsigned JWT ("alg": "none"). Clearing credential state succeeds; creating
 * credentials is not supported.
 */
package stubs.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountCredentialProvider implements CredentialProvider {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public GoogleAccountCredentialProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        GetSignInWithGoogleOption option = signInWithGoogleOption(request);
        if (accounts.length == 0 || option == null) {
            executor.execute(() -> callback.onError(new NoCredentialException()));
            return;
        }
        Account account = accounts[0];
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(account.name)
                .setIdToken(unsignedIdToken(option.getServerClientId(), option.getNonce(), account))
                .setDisplayName(displayName(account))
                .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    private static GetSignInWithGoogleOption signInWithGoogleOption(GetCredentialRequest request) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                return (GetSignInWithGoogleOption) option;
            }
        }
        return null;
    }

    /** header.payload. with an empty signature part: the token is not signed. */
    private static String unsignedIdToken(String clientId, String nonce, Account account) {
        try {
            JSONObject header = new JSONObject().put("alg", "none");
            JSONObject payload = new JSONObject()
                    .put("aud", clientId)
                    .put("nonce", nonce)
                    .put("email", account.name)
                    .put("sub", account.name);
            return base64Url(header) + "." + base64Url(payload) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** The part of the email before '@', or the whole account name when there is none. */
    private static String displayName(Account account) {
        int at = account.name.indexOf('@');
        return at > 0 ? account.name.substring(0, at) : account.name;
    }
}

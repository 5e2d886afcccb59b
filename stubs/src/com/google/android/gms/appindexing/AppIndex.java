// Stand-in for Google Play services' com.google.android.gms.appindexing.AppIndex: App Indexing is
// not served here (see the project notes, "Stand-ins"). Written from this project's callers only.
// API is a real play-services-base 8.4.0 Api, so GoogleApiClient.Builder.addApi takes it; its
// client connects to nothing and reports itself connected at once. (The Api.zza / Api.zzb /
// Api.zzc names are the client builder, client and client key of that obfuscated release.)
// AppIndexApi.start/end index nothing: they write the action to the log (tag "AppIndex") and
// answer with a success Status.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Tells the index which pages the user views.
 */
public final class AppIndex {

    /**
     * A client that needs no service: connecting succeeds at once, on the client's looper.
     */
    private static class IndexClient implements Api.zzb {

        private final Handler handler;
        private boolean connected;

        IndexClient(Looper looper) {
            handler = new Handler(looper);
        }

        @Override
        public void zza(final GoogleApiClient.zza callback) {
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.zza(new ConnectionResult(ConnectionResult.SUCCESS));
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public android.content.Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "AppIndex stand-in, connected=" + connected);
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }

    private static final Api.zzc<IndexClient> CLIENT_KEY = new Api.zzc<IndexClient>();

    private static final Api.zza<IndexClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.zza<IndexClient, Api.ApiOptions.NoOptions>() {
                @Override
                public IndexClient zza(Context context, Looper looper, zzf clientSettings,
                                       Api.ApiOptions.NoOptions options,
                                       GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                       GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                    return new IndexClient(looper);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API", CLIENT_BUILDER, CLIENT_KEY);

    private AppIndex() {
    }

    public static final class AppIndexApi {

        private AppIndexApi() {
        }

        public static PendingResult<Status> start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start " + action);
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }

        public static PendingResult<Status> end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end " + action);
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }
    }
}

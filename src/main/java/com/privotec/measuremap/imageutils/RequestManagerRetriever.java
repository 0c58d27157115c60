/*
 * Lazily creates one AddressWorker from the application context on the first get(Context) and
 * returns that same worker to every later caller. The overloads for activities and fragments all
 * lead to that call.
 */
package com.privotec.measuremap.imageutils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.privotec.measuremap.main.App;

/**
 * Hands out the application's one AddressWorker, whatever context asks for it.
 */
public class RequestManagerRetriever {
    private static final RequestManagerRetriever INSTANCE = new RequestManagerRetriever();
    private AddressWorker worker;

    public static RequestManagerRetriever get() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two threads asking at once still create only one worker; only the
     * application context is passed to it.
     */
    public synchronized AddressWorker get(Context context) {
        if (worker == null) {
            worker = new AddressWorker((App) context.getApplicationContext());
        }
        return worker;
    }

    public AddressWorker get(Activity activity) {
        return get((Context) activity);
    }

    public AddressWorker get(FragmentActivity activity) {
        return get((Context) activity);
    }

    public AddressWorker get(Fragment fragment) {
        // A fragment is served through its activity's context.
        return get(fragment.getActivity());
    }

    public AddressWorker get(android.support.v4.app.Fragment fragment) {
        return get(fragment.getActivity());
    }
}

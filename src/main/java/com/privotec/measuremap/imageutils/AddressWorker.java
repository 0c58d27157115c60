/*
 * Looks up street addresses for map points on AsyncTask background threads and writes them into
 * TextViews. load shows a cached address at once when there is one, then asks cancelPotentialWork
 * whether a new task is needed. A task for a different point on the same target is cancelled, and
 * one for the same point is left running. Plain LatLng tasks are bound to their view through the
 * view's tag, while AwesomePoint tasks are kept on the point itself, which also receives the
 * fetched address. Tasks hold their view weakly and show a searching message, then either the
 * address or a red no-address message.
 */
package com.privotec.measuremap.imageutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AddressGetter;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

public class AddressWorker {
    private static final String TAG = "AddressWorker";
    App app;

    /**
     * Instances come from RequestManagerRetriever, and each overload forwards its own context
     * type.
     */
    public static AddressWorker with(Context context) {
        return RequestManagerRetriever.get().get(context);
    }

    public static AddressWorker with(Activity activity) {
        return RequestManagerRetriever.get().get(activity);
    }

    public static AddressWorker with(FragmentActivity activity) {
        return RequestManagerRetriever.get().get(activity);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static AddressWorker with(Fragment fragment) {
        return RequestManagerRetriever.get().get(fragment);
    }

    public static AddressWorker with(android.support.v4.app.Fragment fragment) {
        return RequestManagerRetriever.get().get(fragment);
    }

    protected AddressWorker(App app) {
        this.app = app;
    }


    /**
     * A cached address is shown at once, but a lookup still starts unless the same point is
     * already loading for this view. That lookup's searching message replaces the cached text
     * until the lookup finishes.
     */
    public void load(LatLng point, TextView textView) {
        if (point != null && textView != null) {
            String address = AddressGetter.getAddressFromCache(point);
            if (address != null) {
                textView.setText(address);
            }

            if (cancelPotentialWork(point, textView)) {
                // create and run task
                AddressGetterTask task = new AddressGetterTask(app, textView);
                // The tag is the only link between the view and its task. After a success the tag
                // becomes the address string, so a later load on this view finds no task and
                // always starts a new one.
                textView.setTag(task);
                task.execute(point);
            }
        }
    }

    public void load(LatLng point, AddressCallback callback) {

    }

    /**
     * An address already stored on the point wins, and no lookup runs. The running task is kept on
     * the point, not the view, so duplicate work is detected per point and view.
     */
    public void load(AwesomePoint point, TextView textView) {
        if (point != null && textView != null) {
            if (point.address != null) {
                textView.setText(point.address);
            } else {
                String address = AddressGetter.getAddressFromCache(point);
                if (address != null) {
                    point.address = address;
                    textView.setText(address);
                }

                if (cancelPotentialWork(point, textView)) {
                    // create and run task
                    AwesomeAddressGetterTask task = new AwesomeAddressGetterTask(app, textView);
                    point.addressWorker = task;
                    task.execute(point);
                }
            }
        }
    }

    /**
     * Returns true when a new task should start. Example: if a view is loading point A and is
     * asked for point B, the old task is cancelled and true is returned; if it is asked for A
     * again, false is returned. Because data is set only inside doInBackground, a task that is
     * still queued has null data and is cancelled even for the same point.
     */
    private static boolean cancelPotentialWork(LatLng data, TextView textView) {
        boolean result = true;
        AddressGetterTask task = getAddressGetterTask(textView);
        if (task != null) {
            LatLng foundData = task.data;
            // If data is not yet set or it differs from the new data
            if (foundData == null || !foundData.equals(data)) {
                // Cancel previous task
                task.cancel(true);
            } else {
                // The same work is already in progress
                result = false;
            }
        }

        return result;
    }


    /**
     * Follows the same rule as the LatLng version, but the task is read from the point and
     * compared with AwesomePoint.equals.
     */
    private static boolean cancelPotentialWork(AwesomePoint data, TextView textView) {
        boolean result = true;
        AwesomeAddressGetterTask task = getAddressWorkerTask(data);
        // A finished task, or one that writes into another view, leaves the lookup to a new task.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && task.getAttachedTextView() == textView) {
            AwesomePoint foundData = task.data;
            // If data is not yet set or it differs from the new data
            if (foundData == null || !foundData.equals(data)) {
                // Cancel previous task
                task.cancel(true);
            } else {
                // The same work is already in progress
                result = false;
            }
        }

        return result;
    }


    /**
     * Returns null when the tag holds anything other than a task, such as the address string left
     * after a success.
     */
    private static AddressGetterTask getAddressGetterTask(TextView textView) {
        if (textView != null) {
            final Object task = textView.getTag();
            if (task instanceof AddressGetterTask) {
                return (AddressGetterTask) task;
            }
        }

        return null;
    }

    private static AwesomeAddressGetterTask getAddressWorkerTask(AwesomePoint point) {
        return (point != null) ? point.addressWorker : null;
    }

    public interface AddressCallback {
        void onAddressResponse(String address);
    }


    /**
     * Delivers the address to an AddressCallback instead of a view. The callback runs on the main
     * thread and is skipped when the task was cancelled or the lookup gave null.
     */
    public static class AddressTaskCallback extends AsyncTask<LatLng, Integer, String> {

        private AddressCallback mCallback;
        private final App app;

        public AddressTaskCallback(App app, AddressCallback callback) {
            this.app = app;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(LatLng... params) {
            // Any exception from the lookup is printed and leaves the result null.
            String addresses = null;

            if (!isCancelled() && params != null) {

                try {

                    // Only the first point is looked up, and any further arguments are ignored.
                    LatLng point = params[0];
                    addresses = AddressGetter.getAddress(point.latitude, point.longitude, App.currentLocale);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(String addresses) {
            super.onPostExecute(addresses);

            if (!isCancelled() && addresses != null) {
                mCallback.onAddressResponse(addresses);
            }
        }
    }


    public static class AwesomeAddressGetterTask extends AsyncTask<AwesomePoint, Integer, String> {
        private AwesomePoint data;
        private final App app;

        /**
         * The weak reference lets a view that is gone be collected. Each UI step then finds null
         * and skips.
         */
        public final WeakReference<TextView> textViewWeakReference;

        public AwesomeAddressGetterTask(App app, TextView textView) {
            this.app = app;
            textViewWeakReference = new WeakReference<>(textView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the lookup and replaces the view's text with the
            // searching message in the theme color.
            TextView textView = getAttachedTextView();

            if (textView != null) {
                textView.setTextColor(app.themeColor);
                textView.setText(app.getString(R.string.searching_address));
            }
        }

        @Override
        protected String doInBackground(AwesomePoint... params) {
            String addresses = null;

            if (!isCancelled() && params != null) {

                // Stored so that cancelPotentialWork can compare a running task's point with a new
                // request.
                data = params[0];

                try {

                    if (data != null) {
                        addresses = AddressGetter.getAddress(data.latitude, data.longitude, App.currentLocale);
                        // The point's address is written from the background thread. It is set to
                        // null when the lookup returns none, so the next load on this point looks
                        // it up again.
                        data.address = addresses;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(String addresses) {
            super.onPostExecute(addresses);

            TextView textView = getAttachedTextView();

            if (textView != null) {
                // Cancellation and a null address both produce the red no-address text.
                if (!isCancelled() && addresses != null) {
                    textView.setTextColor(app.themeColor);
                    textView.setText(addresses);
                } else {
                    textView.setTextColor(Color.RED);
                    textView.setText(app.getString(R.string.no_address));
                }
            }

        }

        private TextView getAttachedTextView() {
            return textViewWeakReference.get();
        }
    }

    /**
     * Works like AwesomeAddressGetterTask but for bare LatLng values, which have no field to keep
     * the address, so the view's tag carries the state.
     */
    public static class AddressGetterTask extends AsyncTask<LatLng, Integer, String> {
        private LatLng data;
        private App app;

        public final WeakReference<TextView> textViewWeakReference;

        public AddressGetterTask(App app, TextView textView) {
            this.app = app;
            textViewWeakReference = new WeakReference<>(textView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            TextView textView = getAttachedTextView();

            if (textView != null) {
                textView.setTextColor(app.themeColor);
                textView.setText(app.getString(R.string.searching_address));
            }
        }

        @Override
        protected String doInBackground(LatLng... params) {
            String addresses = null;

            if (!isCancelled() && params != null) {

                data = params[0];

                try {

                    if (data != null) {
                        addresses = AddressGetter.getAddress(data.latitude, data.longitude, App.currentLocale);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(String addresses) {
            super.onPostExecute(addresses);

            TextView textView = getAttachedTextView();

            if (textView != null) {
                if (!isCancelled() && addresses != null) {
                    textView.setTextColor(app.themeColor);
                    textView.setText(addresses);
                    textView.setTag(addresses);
                } else {
                    textView.setTextColor(Color.RED);
                    textView.setText(app.getString(R.string.no_address));
                    // Unbinds the failed task too, so the next load for this view looks again.
                    textView.setTag(null);
                }
            }

        }

        private TextView getAttachedTextView() {
            return textViewWeakReference.get();
        }
    }


}

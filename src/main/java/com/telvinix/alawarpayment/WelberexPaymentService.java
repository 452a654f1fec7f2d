/*
 * Tracks one pending payment at a time through static state and reports its outcome. onStart
 * stores the context and main-thread callback once, onStartPayment records the active payment, and
 * then either onPaymentSuccess or the next onResume completes it with true or false and clears it.
 * Every call is ignored until onStart has run, because a null context means the service was not
 * started.
 */
package com.telvinix.alawarpayment;

import android.content.Context;

import com.telvinix.diag.Log;

public final class WelberexPaymentService
{
    public interface WelberexPaymentCallback
    {
        public void postToMainThread(Runnable runnable);
    }

    private static final String LOG_TAG = "TelvinixWelberexPaymentService";

    /**
     * A non-null value doubles as the started flag that every other method checks; onStart never
     * replaces it once it is set.
     */
    private static Context context;
    private static WelberexPaymentCallback callback;
    private static WelberexPayment currentPayment;

    public static void onStart(Context context, WelberexPaymentCallback callback)
    {
        if (WelberexPaymentService.context != null)
        {
            Log.e(LOG_TAG, "Payment service already started");
        }
        else
        {
            WelberexPaymentService.context = context;
            WelberexPaymentService.callback = callback;
        }
    }

    public static void onResume()
    {
        if (WelberexPaymentService.context != null)
        {
            // Coming back to the foreground while a payment is still recorded reports it as not
            // completed, so a success must arrive through onPaymentSuccess before the next resume.
            if (currentPayment != null)
            {
                currentPayment.onPaymentComplete(false);
                currentPayment = null;
            }
        }
    }

    public static void onPaymentSuccess(int gid)
    {
        if (WelberexPaymentService.context != null)
        {
            if (currentPayment != null)
            {
                currentPayment.onPaymentComplete(true);
                currentPayment = null;
            }
        }
    }

    /**
     * WelberexPayment calls this method to acknowledge that it started
     * 
     * @param payment
     *            WelberexPayment instance
     */
    public static void onStartPayment(WelberexPayment payment)
    {
        if (WelberexPaymentService.context != null)
        {
            currentPayment = payment;
        }
    }

    /**
     * Returns application context
     * 
     * @return Returns application context
     */
    public static Context getApplicationContext()
    {
        return context;
    }

    /**
     * Posts callback to message queue
     * 
     * @param runnable
     *            Callback to call on main thread
     */
    public static void post(Runnable runnable)
    {
        if (context == null)
        {
            Log.e(LOG_TAG, "post: service not started");
        }
        else
        {
            // callback was stored in the same onStart call that set context.
            callback.postToMainThread(runnable);
        }
    }
}

/*
 * Shows a blocking "no internet" dialog over MainActivity when the activity is created offline,
 * and rotates quotes inside it until a connection returns. handleCreate checks connectivity and,
 * if offline, showNoInternetDialog waits 2000 ms and checks again before it shows the dialog and
 * starts cycleQuote. cycleQuote chains CountDownTimers (zero delay, a 6000 ms hold, a 1500 ms
 * exit) that slide a quote and its author in, hold them, slide them out, advance the index and
 * call cycleQuote again, which re-checks the network each round. The four timer fields and the
 * dialog are shared so that handleStop can cancel and dismiss whatever is running.
 */
package com.dravelor.ui.view.lightcycle.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.ui.view.activity.MainActivity;

/**
 * The lifecycle callbacks onCreate, onStart and onStop are routed through the public handle*
 * methods, which also call the matching super implementation.
 */
public class NoInternetLightCycle extends DefaultActivityLightCycle<MainActivity> {
    /**
     * Set in handleCreate, and every other method dereferences it, so none of them may run before
     * onCreate.
     */
    private MainActivity activity;
    private AlertDialog noInternetDialog;
    /**
     * Each timer field holds only the most recently started instance, and handleStop cancels these
     * four references.
     */
    private CountDownTimer introTimer;
    private CountDownTimer quoteTimer;
    private CountDownTimer holdTimer;
    private CountDownTimer exitTimer;

    /**
     * Paired by index with authors, so quotes[i] is shown with authors[i] and both arrays need the
     * same length (five here).
     */
    private String[] quotes = new String[]{" \"Einst lebten wir auf dem Land, dann in St" +
            "ädten und von jetzt an im Netz.\"",
            "\"Internet ist nur ein Hype.\"","\"Die Schaltflächen auf dem Bildschirm sehen so gut aus, dass Sie daran lecken wollen.\"","\"Das Internet ist für uns alle Neuland.\"",
            "\"Was Orte zum Sterben anbelangt, ist der Mars keine schlechte Wahl\""};
    private String[] authors = new String[]{"- Mark Zuckerberg", "- Bill Gates", "- Steve Jobs","- Angela Merkel", "- Elon Musk"};
    /**
     * Index into quotes and authors of the entry on screen. It wraps to 0 after the last entry and
     * is kept from one cycle to the next.
     */
    private int quoteIndex = 0;

    private void showNoInternetDialog() {
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_no_internet, null);
        noInternetDialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .create();
        // A transparent window background lets the dialog layout's own shape show in place of the
        // default dialog frame.
        noInternetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noInternetDialog.setCanceledOnTouchOutside(false);
        // Every key event is consumed by returning true, so keys cannot dismiss the dialog. Back
        // is forwarded to the activity only on release, so one press and release calls
        // onBackPressed once.
        noInternetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        activity.onBackPressed();
                    }
                    return true;
                } else {
                    return true;
                }
            }
        });

        // The dialog is shown only if the connection is still missing after this delay, so a short
        // drop during start-up shows nothing.
        int timeToWait = 2000;
        // initiate delay, and run code once timer is over
        introTimer = new CountDownTimer(timeToWait, 1000) {
            public void onTick(long millisUntilFinished) {
                //Timer tick
            }

            // Run code once timer is over
            public void onFinish() {
                if (!isNetworkAvailable()) {
                    noInternetDialog.show();
                    // Quote cycling starts only together with the shown dialog. If the network
                    // came back during the delay, the dialog is created but never shown.
                    cycleQuote(dialogView, noInternetDialog);
                }
            }
        }.start();
    }

    private void cycleQuote(final View dialogView, final AlertDialog dialog) {
        // Checked once per cycle, roughly every 7.5 s (the 6000 ms hold plus the 1500 ms exit).
        // When online, the dialog is closed and the activity recreated.
        if (isNetworkAvailable()) {
            dialog.dismiss();
            activity.recreate();
        }
        // With a duration of 0 the timer finishes at once, so the first quote appears without
        // delay.
        quoteTimer = new CountDownTimer(0, 1000) {
            public void onTick(long millisUntilFinished) {
                //Timer tick
            }

            public void onFinish() {
                final TextView quoteView = dialogView.findViewById(R.id.no_internet_quote);
                quoteView.setVisibility(View.GONE);
                quoteView.setText(quotes[quoteIndex]);
                final TextView authorView = dialogView.findViewById(R.id.no_internet_author);
                authorView.setVisibility(View.GONE);
                authorView.setText(authors[quoteIndex]);
                // Slides in from 1000 px right of the view's place to its place. The author takes
                // 1850 ms against 1500 ms for the quote, so it arrives later.
                TranslateAnimation moveIn1 = new TranslateAnimation(Animation.ABSOLUTE, 1000, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                moveIn1.setDuration(1500);
                quoteView.startAnimation(moveIn1);
                quoteView.setVisibility(View.VISIBLE);
                TranslateAnimation moveIn2 = new TranslateAnimation(Animation.ABSOLUTE, 1000, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                moveIn2.setDuration(1850);
                authorView.startAnimation(moveIn2);
                authorView.setVisibility(View.VISIBLE);


                // How long a quote stays still before it slides out.
                int timeToWait = 6000;
                holdTimer = new CountDownTimer(timeToWait, 1000) {
                    public void onTick(long millisUntilFinished) {
                        //Timer tick
                    }

                    // Run code once timer is over
                    public void onFinish() {
                        // Slides both views 1000 px to the left, the quote in 1500 ms and the
                        // author in 1850 ms.
                        TranslateAnimation moveOut1 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -1000, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                        moveOut1.setDuration(1500);
                        quoteView.startAnimation(moveOut1);

                        TranslateAnimation moveOut2 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -1000, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                        moveOut2.setDuration(1850);
                        authorView.startAnimation(moveOut2);

                        // Matches the quote's slide-out duration before the next quote is set up.
                        int timeToWait = 1500;

                        exitTimer = new CountDownTimer(timeToWait, 1000) {
                            public void onTick(long millisUntilFinished) {
                                //Timer tick
                            }

                            // Run code once timer is over
                            public void onFinish() {
                                // Wraps after the last entry: with five quotes, index 4 becomes 5,
                                // which is reset to 0.
                                quoteIndex++;
                                if (quoteIndex >= quotes.length) {
                                    quoteIndex = 0;
                                }
                                quoteView.setText(quotes[quoteIndex]);
                                authorView.setText(authors[quoteIndex]);
                                // The recursion continues the rotation and repeats the network
                                // check. The chain runs until handleStop cancels its timers.
                                cycleQuote(dialogView, dialog);
                            }
                        }.start();
                    }
                }.start();
            }
        }.start();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline, and a connection that is still being set up counts
        // as online.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void handleStart(MainActivity activity) {
        // Only forwards to super, so the dialog is not shown again here after a stop.
        super.onStart(activity);
    }

    public void handleCreate(MainActivity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // Must be stored before isNetworkAvailable runs, because it reads the system service
        // through this activity.
        this.activity = activity;

        if (!isNetworkAvailable()) {
            showNoInternetDialog();
        }
    }

    public void handleStop(MainActivity activity) {
        super.onStop(activity);
        // Cancels all four timers and dismisses the dialog. The null checks cover a stop before
        // any timer or the dialog was created, for example when the activity was created online.
        if (introTimer != null) {introTimer.cancel();}
        if (quoteTimer != null) {quoteTimer.cancel();}
        if (holdTimer != null) {holdTimer.cancel();}
        if (exitTimer != null) {exitTimer.cancel();}
        if (noInternetDialog != null) {noInternetDialog.dismiss();}
    }

    @Override
    public void onCreate(MainActivity activity, Bundle bundle) {
        handleCreate(activity, bundle);
    }

    @Override
    public void onStart(MainActivity activity) {
        handleStart(activity);
    }

    @Override
    public void onStop(MainActivity activity) {
        handleStop(activity);
    }
}

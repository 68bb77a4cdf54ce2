package com.dravelor.ui.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dravelor.R;
import com.dravelor.utils.kinvey.KinveyManager;

/**
 * App settings: push notifications on or off ("Settings" / "SETTINGS_NOTIFICATIONS", read at
 * app start) and the support dialog.
 */
public class AppSettingsActivity extends AppCompatActivity {

    private static final String SUPPORT_MAIL = "support@trading-app.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        final SharedPreferences settings = getSharedPreferences("Settings", 0);
        CheckBox notifications = (CheckBox) findViewById(R.id.settings_notifications);
        // A missing preference counts as enabled, as at app start.
        notifications.setChecked(settings.getBoolean("SETTINGS_NOTIFICATIONS", true));
        notifications.setOnCheckedChangeListener((button, checked) -> {
            settings.edit().putBoolean("SETTINGS_NOTIFICATIONS", checked).apply();
            KinveyManager.getInstance().updatePushRegistration(getApplication(), checked);
        });

        findViewById(R.id.settings_support).setOnClickListener(v ->
                showSupportDialog(this, (ViewGroup) findViewById(android.R.id.content)));
    }

    /**
     * A message to the support, sent by mail. root is the calling screen's content, the parent
     * the dialog's layout is inflated against.
     */
    public static void showSupportDialog(final Activity activity, ViewGroup root) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_support, root, false);
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(layout);

        layout.findViewById(R.id.support_cancel).setOnClickListener(v -> dialog.dismiss());
        layout.findViewById(R.id.support_send).setOnClickListener(v -> {
            String text = ((EditText) layout.findViewById(R.id.support_text)).getText().toString();
            // An empty message keeps the dialog open and sends nothing.
            if (text.trim().isEmpty()) {
                Toast.makeText(activity, "Bitte Text eingeben.", Toast.LENGTH_SHORT).show();
                return;
            }
            sendSupportMail(activity, SUPPORT_MAIL, text, "Support Anfrage");
            dialog.dismiss();
            Toast.makeText(activity, R.string.thanks_for_your_message, Toast.LENGTH_SHORT).show();
        });

        dialog.show();
    }

    /**
     * Hands the mail to the phone's mail app, addressed to recipient with subject and text.
     */
    public static void sendSupportMail(Context context, String recipient, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, subject));
    }
}

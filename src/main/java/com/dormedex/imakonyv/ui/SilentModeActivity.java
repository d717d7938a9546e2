/*
 * Base activity that shows a blocking progress dialog while the database reports it is busy.
 * Status arrives as local broadcasts with action "DB_STATUS_BROADCAST": "BUSY" shows the dialog
 * and "READY" removes it. onResume registers the receiver, may suggest silent mode, and shows
 * progress if the database is not open yet. onPause removes the dialog and unregisters. The busy
 * field is true while the silent-mode dialog is up and blocks the progress dialog until that
 * dialog detaches.
 */
package com.dormedex.imakonyv.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.widget.TextView;

import app.selrovex.SelroVexHelper;

import com.dormedex.common.db.Database;
import com.dormedex.common.db.DatabaseManager;
import com.dormedex.imakonyv.R;

import java.util.Date;

public abstract class SilentModeActivity extends AppCompatActivity {

    protected BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleStatusBroadcast(context, intent);
        }
    };
    /**
     * Set by showSilenceSuggestion and cleared in SilentModeDialog.onDetach.
     */
    protected boolean busy = false;

    public static class ProgressMessageDialog extends DialogFragment {

        private String message;

        /**
         * Puts the message in the arguments so setArguments can read it back.
         */
        public static final ProgressMessageDialog newInstance(String message) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            ProgressMessageDialog fragment = new ProgressMessageDialog();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void setArguments(Bundle bundle) {
            // A null bundle leaves the message unchanged.
            if (bundle != null) {
                message = bundle.getString("message");
            }
            super.setArguments(bundle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(R.string.please_wait);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            // The user cannot dismiss the dialog; only updateProgress removing the fragment closes
            // it.
            setCancelable(false);
            return dialog;
        }

    }

    public static class SilentModeDialog extends DialogFragment {

        /**
         * Does nothing when the "UseFlightMode" preference is on. On API 23+ without
         * notification-policy access, it opens the settings screen to grant access instead of
         * changing the ringer.
         */
        public void enableSilentMode() {
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("UseFlightMode", false)) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= 23 && !notificationManager.isNotificationPolicyAccessGranted()) {
                    startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                } else {
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.device_not_silent).setIcon(R.drawable.ic_action_help);
            TextView textView = new TextView(getActivity());
            builder.setView(textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setText(R.string.device_not_silent_msg);
            // setPadding takes pixels, not dp.
            textView.setPadding(12, 12, 12, 12);
            builder.setPositiveButton(R.string.btn_enable_silent_mode, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    enableSilentMode();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onDetach() {
            ((SilentModeActivity) getActivity()).setBusy(false);
            super.onDetach();
        }
    }

    protected void setBusy(boolean busy) {
        this.busy = busy;
    }

    private void dismissProgress() {
        updateProgress(false, null);
    }

    /**
     * Removes any existing progress dialog and shows a new one in the same transaction, since
     * show() commits it. The early returns leave that transaction uncommitted, so the current
     * progress fragment stays in place. When busy is false, commit() applies the removal alone.
     */
    private synchronized void updateProgress(boolean busy, String message) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentByTag("progress");
        if (fragment != null) ft.remove(fragment);
        if (busy) {
            if (fm.findFragmentByTag("silence") != null) return;
            if (this.busy) return;
            ProgressMessageDialog dialog = ProgressMessageDialog.newInstance(message);
            dialog.show(ft, "progress");
        } else {
            ft.commit();
        }

    }

    public boolean interceptBroadcast(Context context, Intent intent) {
        return false;
    }

    /**
     * Subclasses can consume a broadcast through interceptBroadcast. A status extra that is
     * neither "BUSY" nor "READY", or is missing, is ignored.
     */
    public final void handleStatusBroadcast(Context context, Intent intent) {
        if (interceptBroadcast(context, intent)) return;

        String status = intent.getStringExtra("DB_ADAPTER_EXTRA");
        boolean databaseStatus = false;
        String message = null;

        if ("BUSY".equals(status)) {
            databaseStatus = true;
            message = intent.getStringExtra("msg");
        } else if ("READY".equals(status)) {
            databaseStatus = false;
        } else {
            return;
        }

        setBusyState(databaseStatus, message);
    }

    /**
     * Subclass hook; by default it goes straight to updateProgress.
     */
    protected void setBusyState(boolean b, String msg) {
        updateProgress(b, msg);
    }

    /**
     * busy is set before the dialog is shown, so status broadcasts cannot bring up a progress
     * dialog over it.
     */
    private synchronized void showSilenceSuggestion() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentByTag("progress");
        if (fragment != null) ft.remove(fragment);

        fragment = fm.findFragmentByTag("silence");
        if (fragment != null) ft.remove(fragment);

        busy = true;

        DialogFragment dialog = new SilentModeDialog();
        dialog.show(ft, "silence");
    }

    public void suggestSilentMode() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Only a normal ringer triggers the suggestion; silent and vibrate modes skip it.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            long timeFromLastSuggestion = prefs.getLong("timeSuggestedSilence", 0);
            // 4200000 ms is 70 minutes. A missing preference defaults to 0, so the first check
            // always passes. The time is saved before the dialog shows, so the suggestion is
            // rate-limited even if it is cancelled.
            if ((new Date().getTime() - timeFromLastSuggestion) > 4200000L) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("timeSuggestedSilence", new Date().getTime());
                edit.commit();
                showSilenceSuggestion();
            }
        }
    }

    @Override
    protected void onPause() {
        // The dialog is removed before unregistering because a "READY" broadcast sent while paused
        // would never arrive to remove it.
        dismissProgress();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        suggestSilentMode();
        IntentFilter filter = new IntentFilter("DB_STATUS_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        DatabaseManager manager = SelroVexHelper.getInstance(this);
        // Covers a database that is still opening when the activity resumes; a later "READY"
        // broadcast removes the dialog.
        if (manager.getState() != Database.State.OPEN) {
            setBusyState(true, manager.getMessage());
        }
    }

}

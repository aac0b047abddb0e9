/*
 * Holds the app behind a timed splash and a storage permission check. When the enable_obb resource
 * flag is set, the app also waits until an expansion file is present and mounted. onResume posts a
 * delayed check that does one of three things: it opens LaunchActivity, waits for the mount
 * result, or asks to download the file. The expansion downloader service's callbacks drive a
 * progress dialog; on completion they install the file and schedule the same mount check. The
 * installer listener writes mObbState and the posted runnables read it. Download and mount
 * failures end in a dialog whose button finishes the activity.
 */
package com.calnotor.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.utils.ActivityUtil;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ObbDownloaderService;
import com.calnotor.utils.ObbInstaller;

import java.lang.ref.WeakReference;

public class SplashActivity extends CalnoTorBaseActivity implements IDownloaderClient{
    private static Logger LOG = new Logger(SplashActivity.class.getSimpleName());

    /**
     * Delay in milliseconds between a successful permission check in onResume and the start,
     * download or mount decision.
     */
    private int SPLASH_DURATION = 2000;
    /**
     * Milliseconds given to the installer to report a mount result before mRunnableForObb decides.
     * With the splash delay, an existing but unmounted file is judged about 2000 + 3000 = 5000 ms
     * after resume.
     */
    private int MOUNT_AWAIT_DURATION = 3000;
    private Handler mHandler;
    private ProgressDialog mDialog;
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    /**
     * Set once the download confirmation dialog has been built; it is never cleared here, so later
     * splash checks cannot stack a second dialog.
     */
    private boolean isDialogShowing = false;
    private Toast permissionToast;
    private Runnable mRunnable;
    private Runnable mRunnableForObb;
    /**
     * True only between onRequestPermissionsResult and the next onResume, which then skips its own
     * permission check once and clears the flag.
     */
    private boolean mIsCheckPermission;
    private PendingIntent pendingIntent;
    private boolean mEnableObb;
    /**
     * Starts as NOT_MOUNT and changes only in the installObb listener, to MOUNTED or MOUNT_ERROR.
     */
    private ObbState mObbState = ObbState.NOT_MOUNT;

    private enum ObbState {
        NOT_MOUNT,
        MOUNTED,
        MOUNT_ERROR
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.i("onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // In China a dedicated splash image is shown.
        if (LocalizationUtil.isChina()) {
            changeSplashImageToCn();
        }

        mEnableObb = getApplicationContext().getResources().getBoolean(R.bool.enable_obb);
        mHandler = new Handler();
        // Runs after MOUNT_AWAIT_DURATION. Any state other than MOUNTED at that moment, including
        // a still pending NOT_MOUNT, is treated as a failed mount.
        mRunnableForObb = new Runnable() {
            @Override
            public void run() {
                startActivity(ObbState.MOUNTED.equals(mObbState));
            }
        };

        mIsCheckPermission = false;

        // The downloader's notification reopens this activity through this intent; CLEAR_TOP with
        // NEW_TASK brings an existing instance forward instead of stacking a new one.
        Intent notifyIntent = new Intent(this, SplashActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void prepareDownloader(PendingIntent pendingIntent){
        LOG.i("prepareDownloader()");
        // Only starts the service when the file is missing. If the library reports
        // NO_DOWNLOAD_REQUIRED, no stub is created, so no downloader callbacks arrive and the
        // progress dialog stays indeterminate.
        if (!existsObb()) {
            LOG.d("expansionFile is not delivered");

            try {
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent,
                        ObbDownloaderService.class);
                LOG.d("startResult = " + startResult);
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // The stub is what receives onServiceConnected, state and progress callbacks;
                    // onResume and onStop reconnect and disconnect it across visibility changes.
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                            ObbDownloaderService.class);
                    mDownloaderClientStub.connect(this);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOG.d("prepareDownloader: ", e);
            }
        }
    }

    private void initDownloadUI() {
        LOG.i("initDownloadUI()");
        WeakReference<SplashActivity> context = new WeakReference<>(this);
        isDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm))
                .setMessage(LocalizationUtil.getLocalizedResource(R.string.check_download))
                .setPositiveButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The downloader is started before the progress dialog is
                                        // shown, so an immediate progress callback may find
                                        // mDialog still null and be ignored.
                                        prepareDownloader(pendingIntent);
                                        progressDownload();
                                    }
                                });
                            }
                        })
                .setCancelable(false)
                .setNegativeButton(R.string.common_dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the download goes straight to the incomplete dialog, which
                        // closes the activity.
                        cancelDownloadObbFile();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void progressDownload(){

        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mDialog.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.downloading_obb)));

        // Indeterminate until the first progress callback switches it to a 0 to 100 percentage.
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        // A null number format hides the "x/100" text under the bar, leaving only the percentage.
        mDialog.setProgressNumberFormat(null);
        mDialog.setMax(100);
        mDialog.setProgress(0);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                (DialogInterface.OnClickListener) null);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Swallow back and search keys while downloading
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // Returning true consumes the key, so back cannot dismiss the dialog or leave
                    // the activity mid-download.
                    return true;
                }

                return false;
            }
        });
        mDialog.show();
        // The button exists only after show(), which is why the listener is attached here. A View
        // listener set this way replaces the dialog's own dismiss-on-click, so cancelSaveTask
        // dismisses it itself.
        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mRemoteService != null ) {
                    mRemoteService.requestPauseDownload();
                }
                cancelSaveTask();
            }
        });

    }

    /**
     * Clearing mDialog makes a repeated tap a no-op, so the cancel confirmation is shown at most
     * once per progress dialog.
     */
    private void cancelSaveTask(){
        // Close the dialog if it is showing.
        if (mDialog != null){
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
            cancelDownloadObbFile();
        }
    }

    /**
     * On the first launch ever, the "Launched" flag is written synchronously with commit. Later
     * launches skip the write and instead send a "startup_self" event. Either way LaunchActivity
     * opens and the splash finishes, so back does not return here.
     */
    private void startActivity() {
        LOG.i("startActivity()");
        SharedPreferences settings = getSharedPreferences("Preference Name", MODE_PRIVATE);
        boolean hasLaunched = settings.getBoolean("Launched", false);
        if (!hasLaunched) {
            SharedPreferences.Editor mEdit = settings.edit();
            mEdit.putBoolean("Launched", true);
            mEdit.commit();
        } else {
            FAUtil.sendEvent("startup_self");
        }
        Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
        startActivity(intent);
        finish();
    }

    private void startActivity(boolean mountedObb) {
        LOG.i("startActivity(" + mountedObb + ")");
        if(mountedObb) {
            startActivity();
        }else{
            incompleteMountObb();
        }
    }

    @Override
    protected void onResume(){
        // Reconnects the stub that onStop disconnected, so a download begun earlier resumes
        // reporting to this instance.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(this);
        }

        super.onResume();

        LOG.i("onResume()");
        // Installing on every resume when the file exists lets mObbState be settled by the time
        // the delayed check runs.
        if(existsObb()){
            installObb();
        }
        if (!mIsCheckPermission) {
            // When permission is missing this returns false and, presumably, triggers a request
            // whose answer arrives in onRequestPermissionsResult; no delayed check is posted in
            // that case.
            boolean isPermissionOk = ActivityUtil.checkStoragePermission(this, 0);
            if (isPermissionOk) {
                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                }
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // With the OBB feature off, the splash simply waits SPLASH_DURATION and
                        // moves on.
                        if (mEnableObb) {
                            if(existsObb()){
                                LOG.d("onResume: " + mObbState);
                                switch (mObbState) {
                                    case NOT_MOUNT:
                                        // Mount result still pending: wait once more, then
                                        // mRunnableForObb decides.
                                        mHandler.postDelayed(mRunnableForObb, MOUNT_AWAIT_DURATION);
                                        break;
                                    case MOUNTED:
                                        startActivity();
                                        break;
                                    case MOUNT_ERROR:
                                        incompleteMountObb();
                                        break;
                                    default:
                                        break;
                                }
                            }else{
                                if (!isDialogShowing){
                                    initDownloadUI();
                                }
                            }
                        } else {
                            startActivity();
                        }
                    }
                };
                // Every run of this branch replaces the previous runnable, so only one check is
                // pending at a time.
                mHandler.postDelayed(mRunnable, SPLASH_DURATION);
            }
        }else{
            mIsCheckPermission = false;
        }
    }

    /**
     * Logs the close event, stops any download and shows the dialog that finishes the activity.
     */
    private void incompleteMountObb() {
        FAUtil.sendEvent("close_app");
        cancelDownloadObbFile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.i("onPause()");
    }

    @Override
    protected void onStop() {
        // Disconnected here rather than in onPause, so callbacks keep arriving while a dialog
        // covers the activity.
        if ( mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LOG.i(String.format("onRequestPermissionsResult(request: %d, permissions:%s, grantResults:%s)",
                requestCode, permissions, grantResults));
        // An empty grantResults array skips the loop and counts as granted.
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            if(mEnableObb){
                if(!existsObb()){
                    initDownloadUI();
                }else{
                    installObb();
                    // Mirrors the resume path: install, then judge the mount after
                    // MOUNT_AWAIT_DURATION.
                    mHandler.postDelayed(mRunnableForObb, MOUNT_AWAIT_DURATION);
                }
            }else{
                startActivity();
            }
        } else {
            showPermissionToast();
        }
        // Set after handling so the onResume that follows the permission dialog does not post a
        // second check.
        mIsCheckPermission = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showPermissionToast() {
        LOG.i("showPermissionToast");
        // Cancelling the previous toast keeps repeated denials from queueing several long toasts.
        if (permissionToast != null) {
            permissionToast.cancel();
        }

        permissionToast = Toast.makeText(getApplicationContext(),
                LocalizationUtil.getLocalizedResource(R.string.check_permissions),
                Toast.LENGTH_LONG);
        permissionToast.show();
    }

    private void changeSplashImageToCn() {
        LOG.i("changeSplashImageToCn()");
        ImageView imageView = (ImageView) findViewById(R.id.splash_image);
        imageView.setImageResource(R.mipmap.splash_cn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.i("onDestroy()");
        if (mDialog != null){
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        // Removes pending runnables so a delayed check cannot start LaunchActivity or show a
        // dialog after destruction.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mHandler != null && mRunnableForObb != null) {
            mHandler.removeCallbacks(mRunnableForObb);
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        LOG.i("onServiceConnected");
        // The stub may already be cleared by clearService; without it there is no messenger to
        // register with the service.
        if (mDownloaderClientStub == null) {
            return;
        }
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Hands the service this client's messenger so state and progress callbacks reach the
        // stub.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        LOG.i("onDownloadStateChanged " + newState);
        // A network pause is treated like a failure here: the service is stopped and the activity
        // offers only to close.
        switch (newState) {
            case IDownloaderClient.STATE_COMPLETED:
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                installObb();
                // Completion follows the same install then timed mount check as an already present
                // file.
                mHandler.postDelayed(mRunnableForObb, MOUNT_AWAIT_DURATION);
                break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                cancelDownloadObbFile();
                break;
        }
    }

    private void cancelDownloadObbFile() {
        clearService();
        // Showing a dialog on a destroyed activity fails, so only the service cleanup runs in that
        // case.
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_dialog_confirm)
                .setMessage(LocalizationUtil.getLocalizedResource(R.string.download_obb_incompleted))
                .setPositiveButton(R.string.common_dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });

                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void clearService(){
        stopService(new Intent(getApplicationContext(), ObbDownloaderService.class ));
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        // Nulling the stub stops onResume reconnecting and makes onServiceConnected return early.
        mDownloaderClientStub = null;
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        if (progress != null && mDialog != null) {
            mDialog.setIndeterminate(false);
            // Overall bytes scaled to a percentage, e.g. 30 of 120 units gives 30 * 100 / 120 =
            // 25.
            int percent = (int) (progress.mOverallProgress * 100 / progress.mOverallTotal);
            mDialog.setProgress(percent);
        }
    }

    private ObbInstaller getObbInstaller() {
        // Requires the manifest's application class to be CalnoTorApplication; any other class
        // makes this cast throw.
        return ((CalnoTorApplication) getApplication()).getObbInstaller();
    }

    private boolean existsObb() {
        LOG.i("existsObb");
        return getObbInstaller().expansionFileDelivered();
    }

    private void installObb() {
        LOG.i("installObb");
        // mObbState is changed only by this listener's result. The posted runnables read it after
        // a delay rather than right after this call returns.
        getObbInstaller().install(new ObbInstaller.OnInstalledListener() {
            @Override
            public void onInstalled(boolean result) {
                LOG.i("onInstalled: " + result);
                if (result) {
                    mObbState = ObbState.MOUNTED;
                } else {
                    mObbState = ObbState.MOUNT_ERROR;
                }
            }
        });
    }

}

/*
 * Drives an in-app update in three steps. showDownloadDialog shows a non-cancelable progress
 * dialog and starts a worker thread; download streams the APK to the file apkFile names while
 * posting percent progress to the UI thread; a final UI-thread step dismisses the dialog and
 * either installs or reports failure. cancelUpdate is the only state the dialog's cancel button
 * and the worker share, and it is volatile so the worker's loop sees the change. installApk hands
 * the file to the package installer through a FileProvider URI.
 */
package com.obtavo.zainaerne.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads the new APK into LocApplication.updateApkPath/updateApkName with a progress dialog,
 * then installs it: without the "install unknown apps" right (API 26+) it asks for it with request
 * code 10021, and MapShowActivity.onActivityResult starts the install.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";

	public HashMap<String, String> mHashMap;
	private final Context mContext;
	private final Activity mActivity;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * Once set it stays set, so one manager serves a single download.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
	}

	public void showDownloadDialog(final String url) {
		Log.i(TAG, "showDownloadDialog " + url);
		// The bar is made anew on each call and read by the worker's progress posts, so it must
		// exist before the thread starts, as it does here.
		mProgress = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
		builder.setTitle("正在下载新版本");
		builder.setContentView(mProgress);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelUpdate = true;
				dialog.dismiss();
			}
		});
		mDownloadDialog = builder.create();
		// Without back-key cancel, the cancel button is the only way out, so every stop goes
		// through cancelUpdate.
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url);
			}
		}).start();
	}

	private File apkFile() {
		LocApplication app = (LocApplication) mContext.getApplicationContext();
		return new File(app.updateApkPath, app.updateApkName);
	}

	private void download(String url) {
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// -1 when the server sends no length; the progress then stays at 0 for the whole
			// download.
			int length = conn.getContentLength();
			File apk = apkFile();
			// The folder is made if needed; if it cannot be, opening the output stream throws and
			// ends in the catch.
			apk.getParentFile().mkdirs();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
				byte[] buf = new byte[8192];
				long count = 0;
				int n;
				// The flag is checked before each read, so a cancel stops after the current chunk
				// of up to 8 KB; the partial file stays on disk.
				while (!cancelUpdate && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					count += n;
					// count is a long so count * 100 does not overflow for large files; e.g.
					// 4,096,000 of 8,192,000 bytes gives 50.
					final int percent = length > 0 ? (int) (count * 100 / length) : 0;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgress.setProgress(percent);
						}
					});
				}
			}
			// Done only when the loop reached end of stream rather than a cancel; an exception
			// skips this and leaves done false.
			done = !cancelUpdate;
			Log.i(TAG, "downloaded " + apk.length() + " bytes to " + apk);
		} catch (Exception e) {
			Log.i(TAG, "download failed: " + e);
		}
		final boolean ok = done;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDownloadDialog.dismiss();
				// A cancelled download shows nothing; only a failure that was not a cancel shows
				// the toast.
				if (ok)
					installApk();
				else if (!cancelUpdate)
					BamToast.show(mContext, "下载失败，请稍后重试", 4);
			}
		});
	}

	private void installApk() {
		// On API 26+ the install waits for the user to grant the right; the settings screen is
		// opened for this package only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mContext.getPackageManager().canRequestPackageInstalls()) {
			Log.i(TAG, "ask for the install-unknown-apps right");
			mActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + mContext.getPackageName())), 10021);
			return;
		}
		Uri fileUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", apkFile());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK and the read grant let the installer, another app, open the file through the
		// provider URI, whose authority must match the provider registered as packageName +
		// ".fileprovider".
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
		mActivity.startActivity(intent);
	}
}

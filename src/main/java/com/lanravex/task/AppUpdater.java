/*
 * Checks a server for a newer app version and, if the user agrees, downloads and installs it.
 * versionCheck runs FetchLastVersionTask, and its listener compares the installed version name
 * with the server's through compareVersions. When the server's is newer, a dialog's confirm button
 * starts a DownloadFileTask that writes to mCacheFileName. mDownloadListener drives the progress
 * dialog from the task's progress messages, checks the archive's package name and signatures
 * against the installed app, then hands it to the system installer. mProgressDlg is created in the
 * confirm handler before the download starts, because every download callback uses it.
 */
package com.lanravex.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.lanravex.MyApplication;
import com.lanravex.entity.VersionInfo;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskAdapter;
import com.lanravex.task.framework.TaskListener;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;
import com.lanravex.util.Tools;
import com.lanravex.widget.Loading;

import java.io.File;
import java.util.Arrays;

/**
 * [客户端更新]
 * 
 */
public class AppUpdater {

	private Context mContext = null;
	private Loading mLoading = null;
	private ProgressDialog mProgressDlg = null;
	/**
	 * The download task writes to this one fixed path and the install step reads from it, so each
	 * new download overwrites the previous file.
	 */
	private String mCacheFileName = Environment.getExternalStorageDirectory().getPath()+"/update.apk";
	
	/**
	 * When true the check runs silently: no loading indicator, no "up to date" toast and no error
	 * toast. The update dialog still appears when a newer version exists.
	 */
	private boolean mInBackground = false;

	public AppUpdater(Context context, boolean inBackground) {
		mContext = context;
		mInBackground = inBackground;
		// One Loading indicator is built per updater and reused by each check.
		mLoading = new Loading(context);
		mLoading.init();
	}
	
	/**
	 * 版本检查
	 */
	public void versionCheck() {
		FetchLastVersionTask task = new FetchLastVersionTask(mContext);
		task.setListener(new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				if( !mInBackground ) {
					mLoading.start("正在检查版本...");
				}
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				// Uses the same flag test as onPreExecute, so done is called only when start was.
				if( !mInBackground ) {
					mLoading.done();
				}
				
				// The cast holds because this listener is attached only to the
				// FetchLastVersionTask created above.
				FetchLastVersionTask myTask = (FetchLastVersionTask) task;
				if (result == TaskResult.OK) {
					String localVersion = Tools.getVersionName(mContext);
					VersionInfo info = myTask.getData();
					// Offer the update only when the local version is below the server's, compared
					// part by part as numbers, for example "1.9" before "1.10".
					if( compareVersions(localVersion, info.getVersion())<0){
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle( info.getTitle());		
						builder.setMessage(info.getContent());
						builder.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog is built before execute because mDownloadListener's
								// onPreExecute shows it, and its other callbacks update and
								// dismiss it.
								mProgressDlg = new ProgressDialog(mContext);
								mProgressDlg.setTitle("新版本更新");
								mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								DownloadFileTask t = new DownloadFileTask(mContext);
								TaskParams param = new TaskParams();
								// DownloadFileTask reads these two values by the keys "URL" and
								// "cacheFilename".
								param.put("URL", MyApplication.SERVICE_HOST + "/system/download/");
								param.put("cacheFilename", mCacheFileName);
								t.setListener(mDownloadListener);
								t.execute(param);
							}
						});
						// A null listener only closes the dialog and downloads nothing; the next
						// versionCheck offers the update again.
						builder.setNegativeButton("稍后更新", null);
						AlertDialog dialog = builder.create();
						dialog.show();								
					}else{
						if (!mInBackground) {
							Toast.makeText(mContext, "您使用的已经是最新版本！", Toast.LENGTH_LONG)
									.show();
						}
					}
				} else {
					if (!mInBackground) {
						Toast.makeText(mContext, myTask.getErrorMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
				
			}
			
		});
		task.execute();
	}

	private TaskListener mDownloadListener = new TaskListener(){
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Dismissed first, so the dialog closes whether the download succeeded or failed.
			mProgressDlg.dismiss();
			DownloadFileTask myTask = (DownloadFileTask)task;
			if (result == TaskResult.OK) {
				File file = new File(mCacheFileName);
				// A mismatched archive is deleted rather than installed, so it never reaches the
				// installer.
				if (!isSignedAsInstalledApp(file)) {
					if (file.isFile()) {
						file.delete();
					}
					Toast.makeText(mContext, "更新包签名与当前应用不一致，无法安装", Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// After the installer is launched the activity finishes, so mContext must be an
				// Activity on this path.
				mContext.startActivity(intent);
				((Activity) mContext).finish();						
			} else {
				Toast.makeText(mContext, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
		@Override
		public void onPreExecute(GenericTask task) {
			mProgressDlg.show();
		}
		@Override
		public void onProgressUpdate(GenericTask task, Object... param) {
			// Each message is (code, value). MSG_FILE_LENGTH resets progress and sets the maximum;
			// MSG_PROGRESS sets the running byte count. For example, with a length of 8192,
			// progress reads 4096 after the first 4 KB read and 8192 after the second.
			if( param[0].equals(DownloadFileTask.MSG_FILE_LENGTH) ){
				mProgressDlg.setProgress(0);
				mProgressDlg.setMax(((Number)param[1]).intValue() );
			}else if( param[0].equals(DownloadFileTask.MSG_PROGRESS) ){
				mProgressDlg.setProgress(((Number)param[1]).intValue());
			} 
		}
		@Override
		public void onCancelled(GenericTask task) {
			mProgressDlg.dismiss();
		}
	};

	/**
	 * Below, equal to or above 0 as version a is before, the same as or after b. Dotted parts are
	 * compared as numbers: the longer run of digits is the larger, else the text decides. A
	 * missing part counts as "0".
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Example: "10" against "9" gives length 2 minus 1 = 1 without looking at the text,
			// and "2.0" against "2.0.1" reaches the third part as "0" against "1", where compareTo
			// is negative.
			int diff = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
			if (diff != 0) return diff;
		}
		return 0;
	}

	private boolean isSignedAsInstalledApp(File file) {
		PackageManager pm = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		// An unreadable archive, one with no signatures, or one whose package name differs from
		// this app's all fail the check.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !packageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element, so both packages must list the same
			// signatures in the same order. A failed lookup of the installed package also counts
			// as no match.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

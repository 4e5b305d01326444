/*
 * Runs the app's network features against a local WebService on port 18765, started before each
 * test with a version string and a 20000-byte update package. Screens are driven through
 * Robolectric: the launcher is built, the main looper drained and buttons clicked, with
 * StandInTest.waitFor polling until a toast or dialog from background work appears. Besides the
 * feedback and update flows, it covers sign-in, a download with no announced length, the offline
 * check, and how api.Base turns non-success answers into HttpException, APIException or
 * ServerException.
 */
package com.lanravex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lanravex.MyApplication;
import com.lanravex.exception.APIException;
import com.lanravex.exception.AuthFailureException;
import com.lanravex.exception.HttpException;
import com.lanravex.exception.ServerException;
import com.lanravex.radish.DeviceActivity;
import com.lanravex.radish.FeedbackActivity;
import com.lanravex.radish.R;
import com.lanravex.radish.StandInTest;
import com.lanravex.task.DownloadFileTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.WebService;

/**
 * Feedback, the update check and sign-in against the web service stand-in, and api.Base's answer
 * handling.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private WebService mService;
	private File mPackage;

	@Before
	public void startService() throws Exception {
		// A zeroed 20000-byte temporary file serves as the update package; the update test expects
		// that size in the offer message and in the progress dialog.
		mPackage = File.createTempFile("update", ".apk");
		FileOutputStream out = new FileOutputStream(mPackage);
		out.write(new byte[20000]);
		out.close();
		// Every test begins with the service reporting version 1.1.0.
		start("1.1.0");
	}

	private void start(String version) throws Exception {
		// The two user:password pairs are the accounts the service accepts; the second pair signs
		// in with id 2.
		mService = new WebService(version, mPackage, "alice:secret", "bob:pw");
		mService.start(18765);
	}

	@After
	public void stopService() {
		// Stopping frees port 18765 for the next test; tests that stop the service themselves
		// start it again before returning.
		mService.stop();
		mPackage.delete();
	}

	private static void waitForToast() throws Exception {
		// Reset first so a toast from an earlier step cannot end the wait.
		ShadowToast.reset();
		StandInTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
	}

	private static DeviceActivity launcher() throws Exception {
		DeviceActivity launcher = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		// The pause gives background work started in onCreate time to post back, and idling the
		// looper then runs what it posted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		return launcher;
	}

	private static FeedbackActivity feedbackScreen() throws Exception {
		DeviceActivity launcher = launcher();
		launcher.findViewById(R.id.btn_feedback).performClick();
		// Under Robolectric the click only records the intent, so the feedback screen is built
		// from it by hand.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
	}

	@Test
	public void feedbackReachesTheServiceWithItsType() throws Exception {
		FeedbackActivity feedback = feedbackScreen();
		// The first two submits hit the guards in order: no type selected, then a type with empty
		// content.
		feedback.submitFeedback(null);
		assertEquals("请选择类别！", ShadowToast.getTextOfLatestToast());
		RadioGroup type = (RadioGroup) feedback.findViewById(R.id.type);
		type.check(type.getChildAt(0).getId());
		feedback.submitFeedback(null);
		assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
		// Neither guarded submit reached the service.
		assertTrue(mService.feedback.isEmpty());

		((EditText) feedback.findViewById(R.id.content)).setText("Works well");
		feedback.submitFeedback(null);
		waitForToast();
		assertEquals("建议反馈成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		// The service records type and content; the first radio button is sent as type 1.
		assertEquals(Arrays.asList("1: Works well"), mService.feedback);
	}

	@Test
	public void updateDownloadsWithProgressAndRefusesAnUnsignedPackage() throws Exception {
		launcher().findViewById(R.id.btn_update).performClick();
		StandInTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer shows the service's version and the package size, 20000 bytes.
		assertEquals("新版本 1.1.0", shadowOf(offer).getTitle().toString());
		assertTrue(shadowOf(offer).getMessage().toString().contains("20000"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast();
		// The zeroed package is not signed like the app, so installation is refused after the full
		// download, and no update.apk is left in external storage.
		assertEquals("更新包签名与当前应用不一致，无法安装", ShadowToast.getTextOfLatestToast());
		ProgressDialog progress = null;
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog) progress = (ProgressDialog) shown;
		}
		// The progress dialog counted up to the full length, 20000 bytes.
		assertEquals(20000, progress.getMax());
		assertEquals(20000, progress.getProgress());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "update.apk").exists());

		mService.stop();
		// With the service on 1.0.0, the same button reports that no newer version exists.
		start("1.0.0");
		launcher().findViewById(R.id.btn_update).performClick();
		waitForToast();
		assertEquals("您使用的已经是最新版本！", ShadowToast.getTextOfLatestToast());

		mService.stop();
		// 1.10.0 against an installed 1.9.0 must count as newer, so parts compare as numbers, not
		// as text, where "1.10" sorts before "1.9".
		start("1.10.0");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.lanravex.radish").versionName = "1.9.0";
		ShadowAlertDialog.reset();
		// Just building the launcher shows the offer, from the check run in onCreate.
		launcher();
		StandInTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals("新版本 1.10.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void downloadWithoutALengthReadsToTheEnd() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A length of 0 makes HttpServer send the body chunked with no Content-Length, so
				// DownloadFileTask has to read until the stream ends.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(new byte[20000]);
				exchange.close();
			}
		});
		server.start();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download");
		DownloadFileTask task = new DownloadFileTask(RuntimeEnvironment.getApplication());
		TaskParams params = new TaskParams();
		params.put("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		params.put("cacheFilename", file.getPath());
		task.execute(params);
		assertEquals(TaskResult.OK, task.get(10, TimeUnit.SECONDS));
		server.stop(0);
		// All 20000 bytes arrive although no length was announced.
		assertEquals(20000, file.length());
	}

	@Test
	public void networkWithoutAMobileRadioIsOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the mobile network info alone is enough for isNetworkEnabled to report offline.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(MyApplication.getInstance().isNetworkEnabled());
	}

	@Test
	public void signInGivesTheUserOrAuthFailure() throws Exception {
		// A matching password yields the user with the id the service gave; a wrong password
		// throws AuthFailureException.
		assertEquals(2, new Account().auth("bob", "pw").getId());
		try {
			new Account().auth("bob", "secret");
			fail();
		} catch (AuthFailureException e) {
			// refused
		}
	}

	@Test
	public void answersThatAreNotSuccessRaise() throws Exception {
		Base api = new Base();
		try {
			// A 404 status surfaces as HttpException.
			api.getRequest("/missing/");
			fail();
		} catch (HttpException e) {
			// status 404
		}
		try {
			// The download path answers with a body that is not JSON, which becomes APIException.
			api.getRequest("/system/download/");
			fail();
		} catch (APIException e) {
			// not JSON
		}
		try {
			// Empty feedback content gets "success" false, and the service's "errors" text becomes
			// the ServerException message.
			api.postRequest("/system/feedback/", new JSONObject("{\"type\": 1, \"content\": \"\"}"));
			fail();
		} catch (ServerException e) {
			assertEquals("反馈内容不能为空", e.getMessage());
		}
	}

	@Test
	public void stoppedServiceGivesErrorToasts() throws Exception {
		// With nothing listening, feedback toasts APIException's message, the update check toasts
		// HttpException's, and sign-in throws APIException.
		mService.stop();
		FeedbackActivity feedback = feedbackScreen();
		RadioGroup type = (RadioGroup) feedback.findViewById(R.id.type);
		type.check(type.getChildAt(1).getId());
		((EditText) feedback.findViewById(R.id.content)).setText("Hello");
		feedback.submitFeedback(null);
		waitForToast();
		assertEquals(new APIException().getMessage(), ShadowToast.getTextOfLatestToast());
		// A failed send keeps the feedback screen open.
		assertFalse(feedback.isFinishing());

		launcher().findViewById(R.id.btn_update).performClick();
		waitForToast();
		assertEquals(new HttpException().getMessage(), ShadowToast.getTextOfLatestToast());
		try {
			new Account().auth("bob", "pw");
			fail();
		} catch (APIException e) {
			// no answer
		}
		// Started again so stopService has a running service to stop.
		start("1.1.0");
	}
}

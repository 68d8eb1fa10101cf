/*
 * Tests FacebookInterface and MFSocial against the Facebook SDK with no network. The Sent shadow
 * replaces GraphRequest.executeAsync so that each request is queued in a static list. answer()
 * then pops the oldest request, checks its path and feeds its callback a GraphResponse built from
 * JSON. Logins are observed as the FacebookActivity intent the activity started for a result, and
 * package-private LoginClient members are reached by reflection to read the requested permissions
 * and to build the result FacebookActivity returns. The @Before method clears the token, profile,
 * engine log and queue, so every test starts logged out with nothing pending.
 */
package com.nordemex.myhorse.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.nordemex.myhorse.Device;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.engine.EngineStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

// FacebookInterface on the served SDK. No server here: each Graph request the SDK is asked to send is held, and
// the test hands its callback the response a server would give.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook.GraphRequest", shadows = FacebookTest.Sent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decoding as on a device: a file that cannot be read gives no bitmap
public class FacebookTest
{
	@Implements(GraphRequest.class)
	public static class Sent
	{
		static final List<GraphRequest> requests = new ArrayList<>();
		@RealObject GraphRequest request;

		@Implementation
		public GraphRequestAsyncTask executeAsync()
		{
			// The request is held and no task is returned, so nothing happens until answer() calls
			// its callback.
			requests.add(request);
			return null;
		}
	}

	MyHorseAndroidActivity act;

	@Before
	public void launch()
	{
		// An executor that drops every task keeps the SDK's background work from running during
		// the tests.
		FacebookSdk.setExecutor(r -> { });
		act = Device.launch(new Intent());
		// These are cleared after the launch, so each test begins logged out whatever the launch
		// did.
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
		EngineStub.clear();
		Sent.requests.clear();
	}

	static AccessToken token(String... permissions)
	{
		// Token "t" for user "42" under the app's own id, granting only the listed permissions.
		// The remaining six constructor arguments are null.
		return new AccessToken("t", FacebookSdk.getApplicationId(), "42", Arrays.asList(permissions), null, null, null, null, null, null);
	}

	// The FacebookActivity intent the SDK started for a login.
	Intent startedLogin()
	{
		// Fails unless the next activity started for a result is FacebookActivity, so another
		// started screen can't pass as a login.
		IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	// A member the SDK keeps to its package: the request's permissions, or the result FacebookActivity returns.
	static Object hidden(String cls, String name, Object on, Object... args) throws Exception
	{
		// Finds the method by name among the declared methods of the nested LoginClient class,
		// taking the first match whatever its parameters. Pass null for on when the method is
		// static.
		for (Method m : Class.forName("com.facebook.login.LoginClient$" + cls).getDeclaredMethods())
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(on, args);
			}
		// Thrown when no declared method has that name.
		throw new NoSuchMethodException(name);
	}

	static Parcelable request(Intent login)
	{
		// The login request travels as a parcelable under this bundle key, and asks() reads its
		// permissions through the hidden getPermissions.
		return login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
	}

	static boolean asks(Intent login, String permission) throws Exception
	{
		return ((Set<?>) hidden("Request", "getPermissions", request(login))).contains(permission);
	}

	@Test
	public void loginTellsEngineAndPostAsksForPublishPermission() throws Exception
	{
		assertFalse(FacebookInterface.IsLoggedIn());
		FacebookInterface.LogInFacebook();
		Intent login = startedLogin();
		// A plain login asks for no publish permission.
		assertFalse(asks(login, "publish_actions"));

		// FacebookActivity answers with the token the server granted.
		Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) hidden("Result", "createTokenResult", null, request(login), token("public_profile")));
		shadowOf(act).receiveResult(login, Activity.RESULT_OK, data);
		// The engine hears of the login, yet IsLoggedIn stays false with a token alone. In the
		// user-info test it turns true only once a Profile is set.
		assertEquals("FacebookLogin()", EngineStub.calls());
		assertFalse(FacebookInterface.IsLoggedIn());

		// Posting while holding only public_profile starts a new login that asks for
		// publish_actions.
		FacebookInterface.Post(new String[] { "Hi", "caption" });
		assertTrue(asks(startedLogin(), "publish_actions"));
	}

	// Hands the held request (for path) the server's JSON answer through the SDK's callback.
	static void answer(String path, String json) throws Exception
	{
		// Idling first lets requests posted to the main thread reach the queue. remove(0) answers
		// them in the order they were sent and throws if none is waiting.
		shadowOf(Looper.getMainLooper()).idle();
		GraphRequest request = Sent.requests.remove(0);
		assertEquals(path, request.getGraphPath());
		request.getCallback().onCompleted(new GraphResponse(request, null, json, new JSONObject(json)));
	}

	@Test
	public void userInfoFriendsAndPhotoGoThroughGraph() throws Exception
	{
		AccessToken.setCurrentAccessToken(token("public_profile"));
		// Without user_friends, GetFriends reports a back press to the engine and starts a login
		// asking for that permission.
		FacebookInterface.GetFriends();
		assertEquals("BackButtonPressed()", EngineStub.calls());
		assertTrue(asks(startedLogin(), "user_friends"));

		AccessToken.setCurrentAccessToken(token("user_friends"));
		EngineStub.clear();
		FacebookInterface.GetUserInfo();
		answer("me", "{\"id\":\"42\"}");
		FacebookInterface.GetFriends();
		answer("me/friends", "{\"data\":[]}");
		// The engine receives each response body unchanged, in the order the requests were
		// answered.
		assertEquals("ParseUserInfo({\"id\":\"42\"}, 11)\nParseFriends({\"data\":[]}, 11)", EngineStub.calls());

		Profile.setCurrentProfile(new Profile("42", null, null, null, "Ann", null));
		assertTrue(FacebookInterface.IsLoggedIn());
		// Cleared so that index 0 below is the photo upload, with nothing queued ahead of it.
		Sent.requests.clear();
		FacebookInterface.PostPhoto(new byte[] { 1, 2 });
		GraphRequest photo = Sent.requests.get(0);
		// The upload goes to the profile id's photos edge as a POST, with the bytes under
		// "source": two bytes in gives length 2.
		assertEquals("/42/photos " + HttpMethod.POST + " 2", photo.getGraphPath() + " " + photo.getHttpMethod() + " " + photo.getParameters().getByteArray("source").length);
	}

	@Test
	public void imageShareUploadsOnceIntoTheMyHorseAlbum() throws Exception
	{
		// With publish_actions granted, the share first lists the user's albums. The answer names
		// a "My Horse" album with id 9002, so the photo is sent to /9002/photos.
		AccessToken.setCurrentAccessToken(token("publish_actions"));
		File png = new File(act.getFilesDir(), "shot.png");
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		MFSocial.ShareImageOnFacebook(png.getPath());
		answer("/me/albums", "{\"data\":[{\"name\":\"My Horse\",\"id\":\"9002\"}]}");
		answer("/9002/photos", "{\"id\":\"1\"}");
		// An empty queue after the two answers shows that nothing else was sent, and the toast
		// reports success.
		assertEquals("[] Photo uploaded successfully", Sent.requests + " " + ShadowToast.getTextOfLatestToast());

		// For a file that can't be read, the album lookup still runs, but no upload is queued and
		// the error toast is shown.
		MFSocial.ShareImageOnFacebook(new File(act.getFilesDir(), "gone.png").getPath()); // a file that cannot be opened
		answer("/me/albums", "{\"data\":[{\"name\":\"My Horse\",\"id\":\"9002\"}]}");
		assertEquals("[] Error uploading photo. Please try again later", Sent.requests + " " + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newProfilePictureIsDownloadedAndTurnedIntoPng() throws Exception
	{
		// Setting a profile makes the app enqueue a download of that id's normal-size picture.
		// Idling lets the profile change be handled first.
		Profile.setCurrentProfile(new Profile("7", null, null, null, "Bo", null));
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager dm = (DownloadManager) act.getSystemService("download");
		assertEquals("http://graph.facebook.com/7/picture?type=normal", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		File dir = act.getExternalFilesDir(null);
		// The JPEG written here is the downloaded picture the app later converts.
		Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(new File(dir, "facebook_7.jpg")));

		// A completion for download id 99 leaves the JPEG in place.
		act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(dir, "facebook_7.jpg").exists());
		// The latest download: the profile tracker of each earlier test's launch enqueued one too.
		act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(dm).getRequestCount() - 1L));
		shadowOf(Looper.getMainLooper()).idle();
		// After the matching completion, only the PNG is left under that prefix, so the JPEG was
		// converted and removed.
		assertEquals("[facebook_7.png]", Arrays.toString(dir.list((d, n) -> n.startsWith("facebook_"))));
	}
}

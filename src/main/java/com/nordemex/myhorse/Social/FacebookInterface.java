/*
 * Connects native game code to the Facebook SDK. Native methods receive login, friends and
 * user-info results, and static methods start login, logout, sharing, photo upload, friend and
 * profile requests. An instance's init must run first: it creates the CallbackManager, the share
 * dialog that Post uses, and the profile tracker that calls SaveProfilePicture whenever a profile
 * becomes current. Photo upload looks for an album named My Horse, creates it if it is absent,
 * then uploads the image re-encoded as PNG. Profile pictures are fetched through DownloadManager,
 * and mReceiver converts the finished JPEG to PNG using the shared download id and picture id
 * fields.
 */
package com.nordemex.myhorse.Social;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.MyHorseLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookInterface {
    /**
     * UploadPhoto and Post check the current token for this permission; when it is missing they
     * request it instead of acting.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Created in init, and both the login callback and the share callback are registered on it.
     */
    public CallbackManager callbackManager = null;
    private static ShareDialog shareDialog = null;
    private static ProfileTracker profileTracker = null;
    /**
     * Id returned by DownloadManager.enqueue for the latest profile picture request, and -1 until
     * one is queued. mReceiver ignores completions carrying any other id.
     */
    private static long profilePicDownloadID = -1;
    /**
     * Profile id of the pending picture. transformProfilePicture builds its file names from this
     * id and clears it once the PNG output stream is open.
     */
    private static String facebookIDPicture = "";

    public static native void FacebookLogin();

    public static native String GetFacebookAppID();

    /**
     * Receives the friends JSON text and its length from GetFriends.
     */
    public static native void ParseFriends(String friends, int length);

    /**
     * Receives the user's own profile JSON text and its length from GetUserInfo.
     */
    public static native void ParseUserInfo(String info, int length);

    public static native void RequestDidLoad(String str, String str2);

    /**
     * Reads facebook_<id>.jpg from the app's external files dir and writes it as facebook_<id>.png
     * through makeAlpha at quality 100. The path is built before facebookIDPicture is cleared, so
     * both the write and the later delete use the downloaded id. A decode or write failure is
     * printed, and the JPEG is deleted either way.
     */
    private static void transformProfilePicture() {
        String rootPathFile = MyHorseAndroidActivity.gGlobalActivity.getApplicationContext().getExternalFilesDir(null).getPath() + File.separator + "facebook_" + facebookIDPicture;
        try {
            File fl = new File(rootPathFile + ".jpg");
            FileInputStream in = new FileInputStream(fl);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            try (FileOutputStream out = new FileOutputStream(rootPathFile + ".png")) {
                facebookIDPicture = "";
                makeAlpha(bmp).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File fl2 = new File(rootPathFile + ".jpg");
        if (fl2.exists()) {
            fl2.delete();
        }
        Log.d("[MF_LOG_JAVA]", "Facebook - Success transforming profile picture to png");
    }

    // Copies the pixels into a new ARGB_8888 bitmap so the result carries an alpha channel.
    private static Bitmap makeAlpha(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap bmpEx = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] allpixels = new int[bmpEx.getHeight() * bmpEx.getWidth()];
        // Reads rows with a stride equal to the width, so allpixels holds width times height
        // entries; a 100x100 picture gives 10000.
        bmp.getPixels(allpixels, 0, bmpEx.getWidth(), 0, 0, bmpEx.getWidth(), bmpEx.getHeight());
        bmpEx.setPixels(allpixels, 0, width, 0, 0, width, height);
        return bmpEx;
    }

    public static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DownloadManager broadcasts completion for every download, so only the id stored by
            // SaveProfilePicture is acted on.
            long idDownloaded = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            if (FacebookInterface.profilePicDownloadID == idDownloaded) {
                Log.d("[MF_LOG_JAVA]", "Facebook - Profile picture has downloaded");
                // An empty id means the JPEG name cannot be rebuilt, so the file is left
                // unconverted and the receiver stays registered.
                if (FacebookInterface.facebookIDPicture != "") {
                    // Registered again by each SaveProfilePicture; one unregister drops them all.
                    context.unregisterReceiver(this);
                    FacebookInterface.transformProfilePicture();
                } else {
                    Log.e("[MF_LOG_JAVA]", "Facebook - Profile picture has no ID set for bmp transform");
                }
            }
        }
    };

    /**
     * Must run before login, sharing or profile tracking can report back. The hosting activity has
     * to forward its activity results to callbackManager, or none of the callbacks below fire.
     */
    public void init(Activity activity) {
        Log.d("[MF_LOG_JAVA]", "Facebook - Init");
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("[MF_LOG_JAVA]", "Facebook - Login Success");
                // Only notifies the native side; the token stays inside the SDK, where IsLoggedIn
                // and the request methods read it.
                FacebookInterface.FacebookLogin();
            }

            @Override
            public void onCancel() {
                Log.d("[MF_LOG_JAVA]", "Facebook - Login Cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                // Only authorization failures are logged; other login errors pass without any
                // output.
                if (exception instanceof FacebookAuthorizationException) {
                    Log.d("[MF_LOG_JAVA]", "Facebook - Login Error");
                }
            }
        });
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(this.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d("[MF_LOG_JAVA]", "Facebook - Share Success");
            }

            @Override
            public void onCancel() {
                Log.d("HelloFacebook", "Canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("[MF_LOG_JAVA]", "Facebook - Share Error: " + error.getMessage());
            }
        });
        // A ProfileTracker starts tracking when it is constructed. Each change to a non-null
        // profile downloads that user's picture; a logout passes null and is skipped.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if (currentProfile != null) {
                    FacebookInterface.SaveProfilePicture(currentProfile.getId());
                }
            }
        };
    }

    /**
     * Asks for publish_actions.
     */
    private static void RequestPublishPermissions() {
        LoginManager.getInstance().logInWithPublishPermissions(MyHorseAndroidActivity.gGlobalActivity, PERMISSIONS);
    }

    public static void LogInFacebook() {
        Log.d("[MF_LOG_JAVA]", "Facebook - Login");
        // Without the activity there is nothing from which to launch the login screen.
        if (MyHorseAndroidActivity.gGlobalActivity == null) {
            Log.e("[MF_LOG_JAVA]", "Facebook - Activity reference is null");
            return;
        }
        LoginManager.getInstance().logInWithReadPermissions(MyHorseAndroidActivity.gGlobalActivity, Arrays.asList("public_profile"));
    }

    public static void LogOutFacebook() {
        Log.d("[MF_LOG_JAVA]", "Facebook - Logout");
        LoginManager.getInstance().logOut();
    }

    public static void PostPhoto(byte[] image) {
        Bundle postParams = new Bundle();
        postParams.putByteArray("source", image);
        // Posts directly to the user's photos edge with no callback, so the outcome is never seen.
        // getCurrentProfile must be non-null when this is called.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + Profile.getCurrentProfile().getId() + "/photos", postParams, HttpMethod.POST, null).executeAsync();
    }

    /**
     * Runs on the UI thread. The photo is posted to the photos edge of the album id. The result is
     * shown to the user as a toast.
     */
    private static void UploadFileToFacebook(final String title, final String id) {
        Log.d("[MF_LOG_JAVA]", "Facebook - Posting photo " + title + " to album (ID) " + id);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                FileInputStream fis = null;
                try {
                    File newImg = new File(title);
                    fis = new FileInputStream(newImg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Bitmap b = BitmapFactory.decodeStream(fis);
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // A file that cannot be opened or decoded is reported as a failed upload.
                if (b == null) {
                    Toast.makeText(MyHorseAndroidActivity.gGlobalActivity.getApplicationContext(), "Error uploading photo. Please try again later", Toast.LENGTH_LONG).show();
                    return;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Every image is re-encoded as lossless PNG before upload, whatever format the
                // file had.
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byte_arr = stream.toByteArray();
                Bundle postParams = new Bundle();
                postParams.putByteArray("source", byte_arr);
                // The callback runs when the async request finishes and shows the success toast
                // only when the response carries no error.
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + id + "/photos", postParams, HttpMethod.POST, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response == null) {
                            Log.d("[MF_LOG_JAVA]", "Facebook - Upload photo response is null");
                            return;
                        }
                        Log.d("[MF_LOG_JAVA]", "Facebook - UploadPhoto Server Response: " + response.getRawResponse());
                        FacebookRequestError error = response.getError();
                        String toastMsg = "";
                        if (error == null) {
                            toastMsg = "Photo uploaded successfully";
                        } else {
                            Log.e("[MF_LOG_JAVA]", "Facebook - UploadPhoto error: " + error.getErrorMessage());
                            toastMsg = "Error uploading photo. Please try again later";
                        }
                        Toast.makeText(MyHorseAndroidActivity.gGlobalActivity.getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
                    }
                }).executeAsync();
            }
        };
        MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(r);
    }

    /**
     * Needs publish_actions; without it, this requests the permission and returns, so the caller
     * must call again once it is granted. With it, the album lookup is posted to the main looper
     * and the upload continues through nested async callbacks.
     */
    public static void UploadPhoto(final String title) {
        Log.d("[MF_LOG_JAVA]", "Facebook - UploadPhoto");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && accessToken.getPermissions().contains("publish_actions")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/albums", null, HttpMethod.GET, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response == null) {
                                Log.d("[MF_LOG_JAVA]", "Facebook - Album response is null");
                                return;
                            }
                            Log.d("[MF_LOG_JAVA]", "Facebook - User albums response: " + response.toString());
                            JSONObject albums = response.getJSONObject();
                            boolean foundMyHorseAlbum = false;
                            String foundMyHorseAlbumID = null;
                            if (albums != null) {
                                try {
                                    // Only the albums in this response's data array are scanned.
                                    JSONArray json = albums.getJSONArray("data");
                                    int numAlbums = json.length();
                                    for (int i = 0; i < numAlbums; i++) {
                                        JSONObject album_data = json.getJSONObject(i);
                                        String name = album_data.getString("name");
                                        // The match is by exact name, and the first album named My
                                        // Horse wins.
                                        if (name.equals("My Horse")) {
                                            foundMyHorseAlbum = true;
                                            foundMyHorseAlbumID = album_data.getString("id");
                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                Log.d("[MF_LOG_JAVA]", "Facebook - Error getting user albums");
                            }
                            // When no album matched, this creates one named My Horse and uploads
                            // once its id comes back. The return keeps the found-album path below
                            // from also uploading.
                            if (!foundMyHorseAlbum) {
                                Bundle params = new Bundle();
                                params.putString("name", "My Horse");
                                GraphRequest request2 = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/albums", params, HttpMethod.POST, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response2) {
                                        if (response2 != null) {
                                            try {
                                                JSONObject object = response2.getJSONObject();
                                                // A response without an id throws here and the catch
                                                // swallows it, so no upload happens.
                                                String albumID = object.getString("id");
                                                Log.d("[MF_LOG_JAVA]", "Facebook - UploadPhoto: My Horse album created (ID) " + albumID);
                                                FacebookInterface.UploadFileToFacebook(title, albumID);
                                            } catch (Exception ex2) {
                                                ex2.printStackTrace();
                                            }
                                        } else {
                                            Log.d("[MF_LOG_JAVA]", "Facebook - Failed to create album: null response");
                                        }
                                    }
                                });
                                request2.executeAsync();
                                return;
                            }
                            Log.d("[MF_LOG_JAVA]", "Facebook - UploadPhoto: My Horse album found (ID): " + foundMyHorseAlbumID);
                            FacebookInterface.UploadFileToFacebook(title, foundMyHorseAlbumID);
                        }
                    });
                    request.executeAsync();
                }
            };
            // Posting to the main looper runs the request setup on the main thread, whichever
            // thread called UploadPhoto.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(r);
            return;
        }
        Log.d("[MF_LOG_JAVA]", "Facebook - Requesting publish permissions");
        RequestPublishPermissions();
    }

    public static boolean IsLoggedIn() {
        // Requires both a token and a cached profile; a token alone does not count as logged in.
        return (AccessToken.getCurrentAccessToken() == null || Profile.getCurrentProfile() == null) ? false : true;
    }

    /**
     * Needs publish_actions, as UploadPhoto does. The parameters array must have even length, or
     * the last pair reads past its end. For example, {"A","name","B","caption"} gives name=A and
     * caption=B, so the title becomes B.
     */
    public static void Post(String[] parameters) {
        Log.d("[MF_LOG_JAVA]", "Facebook - Post");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || !accessToken.getPermissions().contains("publish_actions")) {
            RequestPublishPermissions();
            return;
        }
        // Parameters arrive as value/key pairs.
        Bundle params = new Bundle();
        for (int i = 0; i < parameters.length; i += 2) {
            params.putString(parameters[i + 1], parameters[i]);
            Log.d("[MF_LOG_JAVA]", "Facebook Posting: " + parameters[i + 1] + " " + parameters[i]);
        }
        // When caption is present it overrides name as the share title.
        String caption = params.getString("caption");
        String title = params.getString("name");
        if (caption != null) {
            title = caption;
        }
        // link and picture are passed straight to Uri.parse with no presence check, so callers are
        // expected to supply both keys.
        ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(title).setContentDescription(params.getString("description")).setContentUrl(Uri.parse(params.getString("link"))).setImageUrl(Uri.parse(params.getString("picture"))).build();
        Log.d("[MF_LOG_JAVA]", "Facebook - Presenting Share Dialog");
        // shareDialog is created in init, so Post cannot run before init has.
        shareDialog.show(content);
    }

    /**
     * Downloads the profile picture as facebook_<id>.jpg. Each call registers mReceiver, which
     * unregisters once its download completes, and overwrites the pending download ID, so only the
     * latest request gets converted to PNG.
     */
    public static void SaveProfilePicture(String id) {
        Context context = MyHorseAndroidActivity.gGlobalActivity.getApplicationContext();
        DownloadManager downloadManager = (DownloadManager) MyHorseAndroidActivity.gGlobalActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        String profile_pic_path = "facebook_" + id + ".jpg";
        String exturl = "http://graph.facebook.com/" + id + "/picture?type=normal";
        Uri Download_Uri = Uri.parse(exturl);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(true).setTitle("Getting Facebook Info").setDescription("Downloading Facebook Profile Picture")
                .setDestinationInExternalFilesDir(context, null, profile_pic_path);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(mReceiver, filter);
        profilePicDownloadID = downloadManager.enqueue(request);
        facebookIDPicture = id;
        Log.d("[MF_LOG_JAVA]", "Facebook - SaveProfilePicture: " + exturl);
    }

    public static void GetFriends() {
        Log.d("[MF_LOG_JAVA]", "Facebook - GetFriends");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without user_friends, this requests that read permission and sends a back press to the
        // native side instead of fetching.
        if (accessToken == null || !accessToken.getPermissions().contains("user_friends")) {
            Log.d("[MF_LOG_JAVA]", "Facebook - Requesting friends list permissions");
            LoginManager.getInstance().logInWithReadPermissions(MyHorseAndroidActivity.gGlobalActivity, Arrays.asList("user_friends"));
            // The back press is sent right away, before the permission dialog returns, so the
            // friends list is only fetched on a later call.
            MyHorseLib.BackButtonPressed();
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // newMyFriendsRequest lists the user's friends that the SDK returns, and the
                // fields parameter adds installed and picture to each entry.
                GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray array, GraphResponse response) {
                        if (response == null) {
                            Log.d("[MF_LOG_JAVA]", "Facebook - Get friends response is null");
                            return;
                        }
                        Log.d("[MF_LOG_JAVA]", "Facebook - User friends response: " + response.toString());
                        if (array != null) {
                            String friends = "";
                            // The whole response object, not just the array, is serialized for
                            // ParseFriends, so the native side gets the data wrapper as text.
                            JSONObject friendList = response.getJSONObject();
                            if (friendList != null) {
                                friends = friendList.toString();
                                FacebookInterface.ParseFriends(friends, friends.length());
                                return;
                            }
                            Log.e("[MF_LOG_JAVA]", "Facebook - User has no FB friends playing My Horse");
                            return;
                        }
                        // Reached when the SDK passes no array, which this treats the same as
                        // having no friends.
                        Log.e("[MF_LOG_JAVA]", "Facebook - User has no friends");
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, name, installed, picture");
                request.setParameters(parameters);
                request.executeAsync();
            }
        };
        // Posted to the main looper so the request is built and started on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }

    /**
     * Fetches the user's own profile through the me request on the UI thread and passes its JSON
     * text to ParseUserInfo. A null object, as on failure, is dropped without notice. The closing
     * log line runs before the request finishes, because only the posting of the runnable happens
     * here.
     */
    public static void GetUserInfo() {
        Log.e("[MF_LOG_JAVA]", "E GetUserInfo");
        Log.d("[MF_LOG_JAVA]", "GetUserInfo");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object != null) {
                            String info = object.toString();
                            FacebookInterface.ParseUserInfo(info, info.length());
                        }
                    }
                }).executeAsync();
            }
        };
        MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(r);
        Log.e("[MF_LOG_JAVA]", "X GetUserInfo");
    }
}

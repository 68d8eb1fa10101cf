/*
 * Plain stand-in for the game's native engine (libmyhorse.so). It renders and simulates nothing:
 * every JNI call the Java layer makes is recorded as one text line, e.g.
 * "OnMarketNotification(sku1, null, null, sig)", in an in-memory log (read and cleared through
 * com.nordemex.myhorse.engine.EngineStub) and printed to stderr. Values the engine owns are plain
 * answers that a test may set: BackButtonPressed false, GetPlayerId 0, video ad spaces "energy"
 * and "gems", video ad watch limit 3, Facebook app id "0".
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *log_text;
static size_t log_len, log_cap;

static jboolean back_pressed = JNI_FALSE;
static jint player_id = 0;
static jint watch_limit = 3;
static char *energy_space = "energy", *gems_space = "gems", *facebook_app_id = "0";

static void append(char **buf, size_t *len, size_t *cap, const char *text)
{
	size_t n = strlen(text);
	if (*len + n + 1 > *cap)
	{
		*cap = (*len + n + 1) * 2;
		*buf = realloc(*buf, *cap);
	}
	memcpy(*buf + *len, text, n + 1);
	*len += n;
}

/* types: s String, i int, f float, d double, z boolean (one char per argument) */
static void record(JNIEnv *env, const char *name, const char *types, ...)
{
	char *line = NULL, num[64];
	size_t len = 0, cap = 0;
	va_list ap;
	va_start(ap, types);
	append(&line, &len, &cap, name);
	append(&line, &len, &cap, "(");
	for (const char *t = types; *t; t++)
	{
		if (t != types)
			append(&line, &len, &cap, ", ");
		if (*t == 's')
		{
			jstring s = va_arg(ap, jstring);
			const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
			append(&line, &len, &cap, c ? c : "null");
			if (c)
				(*env)->ReleaseStringUTFChars(env, s, c);
			continue;
		}
		if (*t == 'i')
			snprintf(num, sizeof num, "%d", (int)va_arg(ap, jint));
		else if (*t == 'z')
			snprintf(num, sizeof num, "%s", va_arg(ap, int) ? "true" : "false");
		else
			snprintf(num, sizeof num, "%g", va_arg(ap, double));
		append(&line, &len, &cap, num);
	}
	append(&line, &len, &cap, ")");
	va_end(ap);

	fprintf(stderr, "%s\n", line);
	pthread_mutex_lock(&lock);
	if (log_len)
		append(&log_text, &log_len, &log_cap, "\n");
	append(&log_text, &log_len, &log_cap, line);
	pthread_mutex_unlock(&lock);
	free(line);
}

/* The answer a test sets is kept for the life of the process (the old one is not freed). */
static void set_text(JNIEnv *env, char **dst, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	*dst = c ? strdup(c) : NULL;
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring answer(JNIEnv *env, const char *value)
{
	return value ? (*env)->NewStringUTF(env, value) : NULL;
}

#define LIB(ret, name) JNIEXPORT ret JNICALL Java_com_nordemex_myhorse_MyHorseLib_##name
#define CALL(cls, ret, name) JNIEXPORT ret JNICALL Java_com_nordemex_myhorse_##cls##_##name
#define ARGS JNIEnv *env, jclass cls
#define VOID0(name) LIB(void, name)(ARGS) { record(env, #name, ""); }

LIB(void, init)(ARGS, jint width, jint height) { record(env, "init", "ii", width, height); }
VOID0(step)
LIB(void, onTouch)(ARGS, jfloat x, jfloat y, jint actionType, jint touchID) { record(env, "onTouch", "ffii", x, y, actionType, touchID); }
VOID0(OnSurfaceCreated)
VOID0(OnSurfaceLost)
LIB(void, SetBaseDir)(ARGS, jstring base_dir) { record(env, "SetBaseDir", "s", base_dir); }
LIB(jboolean, BackButtonPressed)(ARGS) { record(env, "BackButtonPressed", ""); return back_pressed; }
LIB(void, SetDeviceInfo)(ARGS, jstring model, jstring manufacturer, jstring version, jboolean is_one_x) { record(env, "SetDeviceInfo", "sssz", model, manufacturer, version, is_one_x); }
LIB(void, SetPushToken)(ARGS, jstring pushToken) { record(env, "SetPushToken", "s", pushToken); }
LIB(void, SetStatusBarInfo)(ARGS, jfloat width, jfloat height) { record(env, "SetStatusBarInfo", "ff", width, height); }
VOID0(StartProfileTimer)
VOID0(EndProfileTimer)
LIB(void, TapJoyGiveReward)(ARGS, jint amount) { record(env, "TapJoyGiveReward", "i", amount); }
VOID0(TapJoyContentReceived)
VOID0(TapJoyContentDismissed)
VOID0(ChartBoostContentReceived)
VOID0(ChartBoostContentDismissed)
VOID0(ChartBoostInterstitialFailed)
VOID0(BurstlyContentReceived)
VOID0(BurstlyContentDismissed)
VOID0(IronSourceContentReceived)
VOID0(IronSourceOfferContentReceived)
VOID0(IronSourceContentDismissed)
VOID0(IronSourceOfferContentDismissed)
VOID0(IronSourceInterstitialFailed)
LIB(void, IronSourceOfferGiveReward)(ARGS, jint amount) { record(env, "IronSourceOfferGiveReward", "i", amount); }
VOID0(PlayHavenContentReceived)
VOID0(PlayHavenContentDismissed)
LIB(jint, GetPlayerId)(ARGS) { record(env, "GetPlayerId", ""); return player_id; }
VOID0(onKeyboardHiding)
VOID0(AarkiContentReceived)
VOID0(AarkiContentDismissed)
LIB(void, AarkiGiveReward)(ARGS, jint amount) { record(env, "AarkiGiveReward", "i", amount); }
LIB(void, updateGPS)(ARGS, jdouble cur_lat, jdouble cur_long, jfloat accuracy, jdouble altitude, jboolean gps_enabled, jboolean loc_changed) { record(env, "updateGPS", "ddfdzz", cur_lat, cur_long, accuracy, altitude, gps_enabled, loc_changed); }
LIB(void, updateCompass)(ARGS, jfloat azimuth, jfloat pitch, jfloat roll, jfloat rot_rate) { record(env, "updateCompass", "ffff", azimuth, pitch, roll, rot_rate); }
LIB(void, HandleGameURL)(ARGS, jstring url) { record(env, "HandleGameURL", "s", url); }
LIB(void, OnSkuDetail)(ARGS, jstring sku, jstring title, jstring description, jstring price, jstring productID) { record(env, "OnSkuDetail", "sssss", sku, title, description, price, productID); }
VOID0(DismissedWebPopup)
LIB(void, OnMarketNotification)(ARGS, jstring sku, jstring message, jstring paramsJson, jstring signature) { record(env, "OnMarketNotification", "ssss", sku, message, paramsJson, signature); }
LIB(void, onScoresRetrieved)(ARGS, jstring scores) { record(env, "onScoresRetrieved", "s", scores); }

#define VIDEO_ADS(cls) \
CALL(cls, jstring, NativeVideoAdEnergyAdSpace)(ARGS) { record(env, "NativeVideoAdEnergyAdSpace", ""); return answer(env, energy_space); } \
CALL(cls, jstring, NativeVideoAdGemsAdSpace)(ARGS) { record(env, "NativeVideoAdGemsAdSpace", ""); return answer(env, gems_space); } \
CALL(cls, jint, NativeVideoAdWatchLimit)(ARGS) { record(env, "NativeVideoAdWatchLimit", ""); return watch_limit; } \
CALL(cls, void, NativeVideoAdCompleted)(ARGS, jstring adSpace) { record(env, "NativeVideoAdCompleted", "s", adSpace); }
VIDEO_ADS(Marketing_MfIronSource)
VIDEO_ADS(Marketing_MfVideoAds)

CALL(Social_FacebookInterface, void, FacebookLogin)(ARGS) { record(env, "FacebookLogin", ""); }
CALL(Social_FacebookInterface, jstring, GetFacebookAppID)(ARGS) { record(env, "GetFacebookAppID", ""); return answer(env, facebook_app_id); }
CALL(Social_FacebookInterface, void, ParseFriends)(ARGS, jstring str, jint i) { record(env, "ParseFriends", "si", str, i); }
CALL(Social_FacebookInterface, void, ParseUserInfo)(ARGS, jstring str, jint i) { record(env, "ParseUserInfo", "si", str, i); }
CALL(Social_FacebookInterface, void, RequestDidLoad)(ARGS, jstring str, jstring str2) { record(env, "RequestDidLoad", "ss", str, str2); }

/* com.nordemex.myhorse.engine.EngineStub: the log and the answers, for tests */
CALL(engine_EngineStub, jstring, calls)(ARGS)
{
	pthread_mutex_lock(&lock);
	jstring s = (*env)->NewStringUTF(env, log_text ? log_text : "");
	pthread_mutex_unlock(&lock);
	return s;
}
CALL(engine_EngineStub, void, clear)(ARGS)
{
	pthread_mutex_lock(&lock);
	log_len = 0;
	if (log_text)
		log_text[0] = '\0';
	pthread_mutex_unlock(&lock);
}
CALL(engine_EngineStub, void, setBackButtonPressed)(ARGS, jboolean pressed) { back_pressed = pressed; }
CALL(engine_EngineStub, void, setPlayerId)(ARGS, jint id) { player_id = id; }
CALL(engine_EngineStub, void, setVideoAdSpaces)(ARGS, jstring energy, jstring gems) { set_text(env, &energy_space, energy); set_text(env, &gems_space, gems); }
CALL(engine_EngineStub, void, setVideoAdWatchLimit)(ARGS, jint limit) { watch_limit = limit; }
CALL(engine_EngineStub, void, setFacebookAppID)(ARGS, jstring id) { set_text(env, &facebook_app_id, id); }

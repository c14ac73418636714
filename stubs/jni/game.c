/* Stand-in for the game's native library "game" (not the game): each native method of
 * com.dx.xtol.event.MainEventHandler appends one line to the file that XTOL_GAME_EVENTS names
 * (standard error when it is unset): the event's name, then its arguments as received. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *open_events(void)
{
	const char *path = getenv("XTOL_GAME_EVENTS");
	return path ? fopen(path, "a") : stderr;
}

static void close_events(FILE *out)
{
	if (out != stderr)
		fclose(out);
	else
		fflush(out);
}

static void put_bytes(JNIEnv *env, FILE *out, jbyteArray bytes)
{
	jsize len = (*env)->GetArrayLength(env, bytes);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	fputc(' ', out);
	fwrite(data, 1, len, out);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

static void put_event(JNIEnv *env, const char *name, jbyteArray a, jbyteArray b, jbyteArray c,
		int has_number, jint number)
{
	FILE *out = open_events();
	if (!out)
		return;
	fputs(name, out);
	if (a)
		put_bytes(env, out, a);
	if (b)
		put_bytes(env, out, b);
	if (c)
		put_bytes(env, out, c);
	if (has_number)
		fprintf(out, " %d", (int) number);
	fputc('\n', out);
	close_events(out);
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativeDownloadEndEvent(
		JNIEnv *env, jclass cls, jbyteArray filePath, jint type)
{
	put_event(env, "nativeDownloadEndEvent", filePath, NULL, NULL, 1, type);
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativeLogin(
		JNIEnv *env, jclass cls, jbyteArray account, jbyteArray oid, jbyteArray sid)
{
	put_event(env, "nativeLogin", account, oid, sid, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativePaySuccess(
		JNIEnv *env, jclass cls, jbyteArray userId, jint amount)
{
	put_event(env, "nativePaySuccess", userId, NULL, NULL, 1, amount);
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativeClearToken(
		JNIEnv *env, jclass cls)
{
	put_event(env, "nativeClearToken", NULL, NULL, NULL, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativeShowAutoLoginLayerScene(
		JNIEnv *env, jclass cls)
{
	put_event(env, "nativeShowAutoLoginLayerScene", NULL, NULL, NULL, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dx_xtol_event_MainEventHandler_nativeUpdateResPath(
		JNIEnv *env, jclass cls, jbyteArray filePath)
{
	put_event(env, "nativeUpdateResPath", filePath, NULL, NULL, 0, 0);
}

/*
 * Monochrome: image filters on ARGB pixel arrays (0xAARRGGBB), for AppMain's native methods.
 * Each filter changes the array in place.
 */
#include <jni.h>

#define FN(name) Java_jp_co_melvinor_android_gs123hdjpgoogleplay_AppMain_##name

#define A(p) (((p) >> 24) & 0xff)
#define R(p) (((p) >> 16) & 0xff)
#define G(p) (((p) >> 8) & 0xff)
#define B(p) ((p) & 0xff)
#define ARGB(a, r, g, b) ((jint)(((unsigned)(a) << 24) | ((r) << 16) | ((g) << 8) | (b)))

/* grey from the colour's luminance (ITU-R BT.601 weights) */
static int grey(jint p)
{
	return (R(p) * 299 + G(p) * 587 + B(p) * 114) / 1000;
}

typedef jint (*filter)(jint p);

static void apply(JNIEnv *env, jintArray data, jint width, jint height, filter f)
{
	jsize len = (*env)->GetArrayLength(env, data);
	jsize n = width * height < len ? width * height : len;
	jint *px = (*env)->GetIntArrayElements(env, data, NULL);
	for (jsize i = 0; i < n; i++) {
		px[i] = f(px[i]);
	}
	(*env)->ReleaseIntArrayElements(env, data, px, 0);
}

static jint mono(jint p)
{
	int y = grey(p);
	return ARGB(A(p), y, y, y);
}

/* the grey toned brown: full in red, 80% in green, 60% in blue */
static jint sepia(jint p)
{
	int y = grey(p);
	return ARGB(A(p), y, y * 4 / 5, y * 3 / 5);
}

/* the grey in the red channel alone */
static jint red(jint p)
{
	return ARGB(A(p), grey(p), 0, 0);
}

static jint negaposi(jint p)
{
	return ARGB(A(p), 255 - R(p), 255 - G(p), 255 - B(p));
}

static jint half_alpha(jint p)
{
	return ARGB(A(p) / 2, R(p), G(p), B(p));
}

JNIEXPORT void JNICALL FN(jnisetMonochrome)(JNIEnv *env, jclass cls, jintArray data, jint w, jint h)
{
	apply(env, data, w, h, mono);
}

JNIEXPORT void JNICALL FN(jnisetSepiaMonochrome)(JNIEnv *env, jclass cls, jintArray data, jint w, jint h)
{
	apply(env, data, w, h, sepia);
}

JNIEXPORT void JNICALL FN(jniredMonochrome)(JNIEnv *env, jclass cls, jintArray data, jint w, jint h)
{
	apply(env, data, w, h, red);
}

JNIEXPORT void JNICALL FN(jnisetnegaPosi)(JNIEnv *env, jclass cls, jintArray data, jint w, jint h)
{
	apply(env, data, w, h, negaposi);
}

JNIEXPORT void JNICALL FN(jnisetAlpha)(JNIEnv *env, jclass cls, jintArray data, jint w, jint h)
{
	/* alpha: halves each pixel's alpha, so the image is half as opaque; the colour stays */
	apply(env, data, w, h, half_alpha);
}

JNIEXPORT jstring JNICALL FN(stringFromJNI)(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, "Monochrome");
}

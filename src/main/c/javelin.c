/*
 * The app's native library: the .drmz block scramble behind Encryption.scrambleData.
 * Each byte is XORed with a key byte that depends on its position in the block, then its bits
 * are rotated left by three; unscrambling undoes the two steps in reverse order.
 */
#include <jni.h>
#include "com_fennotia_academy147pro_Encryption.h"

static unsigned char key_at(jsize i)
{
	unsigned int x = (unsigned int)i * 2654435761u + 0x9e3779b9u;
	x ^= x >> 15;
	return (unsigned char)(x ^ (x >> 8));
}

JNIEXPORT jbyteArray JNICALL Java_com_fennotia_academy147pro_Encryption_scrambleData(JNIEnv *env, jclass cls, jbyteArray data, jint mode)
{
	if (data == NULL)
		return NULL;

	jsize n = (*env)->GetArrayLength(env, data);
	jbyteArray result = (*env)->NewByteArray(env, n);
	if (result == NULL)
		return NULL;

	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
	for (jsize i = 0; i < n; i++)
	{
		unsigned char b = (unsigned char)in[i];
		if (mode == 0)
		{
			b ^= key_at(i);
			b = (unsigned char)((b << 3) | (b >> 5));
		}
		else
		{
			b = (unsigned char)((b >> 3) | (b << 5));
			b ^= key_at(i);
		}
		out[i] = (jbyte)b;
	}
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, result, out, 0);
	return result;
}

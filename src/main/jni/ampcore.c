/*
 * Native core of Amplifier: decodes an MP3 with libmpg123, multiplies each sample by the scale with
 * clipping to 16 bits, and encodes the result with libmp3lame at a constant bitrate. Amplifiers run
 * one at a time, so one state serves.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>
#include <mpg123.h>

static mpg123_handle *mh = NULL;
static lame_global_flags *lame = NULL;
static FILE *out = NULL;
static float gain = 1;
static int channels = 2;
static long written = 0;
static short pcm[16384];
static unsigned char mp3[16384 * 5 / 4 + 7200];

/* Opens the file for 16-bit decoding and reads up to its first frame; NULL when it holds none. */
static mpg123_handle *openInput(JNIEnv *env, jstring file, long *rate, int *ch)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	const long *rates;
	size_t n, i;
	int enc;
	mpg123_handle *h;

	mpg123_init();
	h = mpg123_new(NULL, NULL);
	if (h) {
		mpg123_param(h, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
		mpg123_rates(&rates, &n);
		mpg123_format_none(h);
		for (i = 0; i < n; i++)
			mpg123_format(h, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
		if (mpg123_open(h, path) != MPG123_OK || mpg123_getformat(h, rate, ch, &enc) != MPG123_OK) {
			mpg123_delete(h);
			h = NULL;
		}
	}
	(*env)->ReleaseStringUTFChars(env, file, path);
	return h;
}

static void writeOut(int bytes)
{
	if (bytes > 0) {
		fwrite(mp3, 1, bytes, out);
		/* What getWritePos reports is on disk, so the file can be read while still open. */
		fflush(out);
		written += bytes;
	}
}

JNIEXPORT void JNICALL Java_com_garralio_mp3amplifier_Amplifier_initConv(JNIEnv *env, jobject self,
		jstring infile, jstring outfile, jfloat scale, jint kbps, jint sampleRate, jint quick)
{
	long rate = 0;
	const char *path;

	gain = scale;
	written = 0;
	mh = openInput(env, infile, &rate, &channels);
	path = (*env)->GetStringUTFChars(env, outfile, NULL);
	out = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, outfile, path);
	if (!mh || !out)
		return;

	lame = lame_init();
	lame_set_num_channels(lame, channels);
	lame_set_in_samplerate(lame, rate);
	/* 0 means the header could not be read: the decoder's rate is kept. */
	lame_set_out_samplerate(lame, sampleRate ? sampleRate : rate);
	lame_set_mode(lame, channels == 1 ? MONO : JOINT_STEREO);
	lame_set_VBR(lame, vbr_off);
	lame_set_brate(lame, kbps);
	/* Quick mode trades quality for speed. */
	lame_set_quality(lame, quick == 1 ? 7 : 2);
	lame_set_bWriteVbrTag(lame, 0);
	if (lame_init_params(lame) < 0) {
		lame_close(lame);
		lame = NULL;
	}
}

/* > 0 while input remains; 0 at the end, with the output flushed and closed; < 0 on an error. */
JNIEXPORT jint JNICALL Java_com_garralio_mp3amplifier_Amplifier_procChunk(JNIEnv *env, jobject self)
{
	size_t done = 0, i;
	int ret, bytes;

	if (!mh || !out || !lame)
		return -1;
	ret = mpg123_read(mh, (unsigned char *) pcm, sizeof(pcm), &done);
	if (ret != MPG123_OK && ret != MPG123_DONE && ret != MPG123_NEW_FORMAT)
		return -1;

	for (i = 0; i < done / 2; i++) {
		float v = pcm[i] * gain;
		pcm[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short) v;
	}
	if (channels == 2)
		bytes = lame_encode_buffer_interleaved(lame, pcm, done / 4, mp3, sizeof(mp3));
	else
		bytes = lame_encode_buffer(lame, pcm, pcm, done / 2, mp3, sizeof(mp3));
	if (bytes < 0)
		return -1;
	writeOut(bytes);

	if (ret == MPG123_DONE) {
		writeOut(lame_encode_flush(lame, mp3, sizeof(mp3)));
		fclose(out);
		out = NULL;
		return 0;
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_com_garralio_mp3amplifier_Amplifier_getProcPos(JNIEnv *env, jobject self)
{
	return mh ? (jint) mpg123_tell_stream(mh) : 0;
}

JNIEXPORT jint JNICALL Java_com_garralio_mp3amplifier_Amplifier_getWritePos(JNIEnv *env, jobject self)
{
	return (jint) written;
}

JNIEXPORT jint JNICALL Java_com_garralio_mp3amplifier_Amplifier_looksLikeMP3(JNIEnv *env, jobject self,
		jstring filename)
{
	long rate;
	int ch;
	mpg123_handle *h = openInput(env, filename, &rate, &ch);

	if (!h)
		return 0;
	mpg123_delete(h);
	return 1;
}

/* Frees decoder and encoder; an output still open is closed with nothing more written. */
JNIEXPORT void JNICALL Java_com_garralio_mp3amplifier_Amplifier_cleanUp(JNIEnv *env, jobject self)
{
	if (mh)
		mpg123_delete(mh);
	if (lame)
		lame_close(lame);
	if (out)
		fclose(out);
	mh = NULL;
	lame = NULL;
	out = NULL;
}

/*
 * JNI for com.taldelor.jni.Native: thin calls into libopus and libspeexdsp. A handle is the native
 * object's address as a jlong; every destroy ignores 0. Java arrays are pinned for the call and
 * copied back; a null array or packet is passed on as NULL.
 */
#include <stdint.h>
#include <jni.h>
#include <opus/opus.h>
#include <speex/speex_jitter.h>
#include <speex/speex_preprocess.h>
#include <speex/speex_resampler.h>

#include "com_taldelor_jni_Native.h"

#define PTR(handle) ((void *) (intptr_t) (handle))
#define HANDLE(ptr) ((jlong) (intptr_t) (ptr))

#define PIN(type, array) ((array) ? (*env)->Get##type##ArrayElements(env, array, NULL) : NULL)
#define UNPIN(type, array, elems, mode) \
   do { if (array) (*env)->Release##type##ArrayElements(env, array, elems, mode); } while (0)

/* Opus */

JNIEXPORT jlong JNICALL Java_com_taldelor_jni_Native_ailiaoEncoderCreate(JNIEnv *env, jclass cls, jint rate, jint channels, jint application)
{
   int err;
   return HANDLE(opus_encoder_create(rate, channels, application, &err));
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiaoEncoderCtl(JNIEnv *env, jclass cls, jlong encoder, jint request, jint value)
{
   return opus_encoder_ctl(PTR(encoder), request, (opus_int32) value);
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiaoEncode(JNIEnv *env, jclass cls, jlong encoder, jshortArray pcm, jint frameSize, jbyteArray out, jint maxBytes)
{
   jsize capacity = (*env)->GetArrayLength(env, out);
   jshort *in = PIN(Short, pcm);
   jbyte *data = PIN(Byte, out);
   int n = opus_encode(PTR(encoder), in, frameSize, (unsigned char *) data, maxBytes < capacity ? maxBytes : capacity);
   UNPIN(Byte, out, data, 0);
   UNPIN(Short, pcm, in, JNI_ABORT);
   return n;
}

JNIEXPORT void JNICALL Java_com_taldelor_jni_Native_ailiaoEncoderDestroy(JNIEnv *env, jclass cls, jlong encoder)
{
   if (encoder)
      opus_encoder_destroy(PTR(encoder));
}

JNIEXPORT jlong JNICALL Java_com_taldelor_jni_Native_ailiaoDecoderCreate(JNIEnv *env, jclass cls, jint rate, jint channels)
{
   int err;
   return HANDLE(opus_decoder_create(rate, channels, &err));
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiaoDecodeFloat(JNIEnv *env, jclass cls, jlong decoder, jbyteArray data, jint length, jfloatArray pcm, jint frameSize, jint decodeFec)
{
   jbyte *in = PIN(Byte, data);
   jfloat *out = PIN(Float, pcm);
   int n = opus_decode_float(PTR(decoder), (unsigned char *) in, in ? length : 0, out, frameSize, decodeFec);
   UNPIN(Float, pcm, out, 0);
   UNPIN(Byte, data, in, JNI_ABORT);
   if (n < 0)
      (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), opus_strerror(n));
   return n;
}

JNIEXPORT void JNICALL Java_com_taldelor_jni_Native_ailiaoDecoderDestroy(JNIEnv *env, jclass cls, jlong decoder)
{
   if (decoder)
      opus_decoder_destroy(PTR(decoder));
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiaoPacketGetFrames(JNIEnv *env, jclass cls, jbyteArray data, jint length)
{
   jbyte *in = PIN(Byte, data);
   int n = opus_packet_get_nb_frames((unsigned char *) in, length);
   UNPIN(Byte, data, in, JNI_ABORT);
   return n;
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiaoPacketGetSamplesPerFrame(JNIEnv *env, jclass cls, jbyteArray data, jint rate)
{
   jbyte *in = PIN(Byte, data);
   int n = opus_packet_get_samples_per_frame((unsigned char *) in, rate);
   UNPIN(Byte, data, in, JNI_ABORT);
   return n;
}

/* Speex jitter buffer */

static jfieldID field(JNIEnv *env, jobject packet, const char *name, const char *sig)
{
   return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, packet), name, sig);
}

/* Fills c from the Java packet, pinning its data; release_packet copies the fields back. */
static jbyteArray pin_packet(JNIEnv *env, jobject packet, JitterBufferPacket *c)
{
   jbyteArray data = (*env)->GetObjectField(env, packet, field(env, packet, "data", "[B"));
   c->data = (char *) PIN(Byte, data);
   c->len = (*env)->GetIntField(env, packet, field(env, packet, "len", "I"));
   c->timestamp = (*env)->GetIntField(env, packet, field(env, packet, "timestamp", "I"));
   c->span = (*env)->GetIntField(env, packet, field(env, packet, "span", "I"));
   c->sequence = (*env)->GetIntField(env, packet, field(env, packet, "sequence", "I"));
   c->user_data = 0;
   return data;
}

static void release_packet(JNIEnv *env, jobject packet, JitterBufferPacket *c, jbyteArray data)
{
   UNPIN(Byte, data, (jbyte *) c->data, 0);
   (*env)->SetIntField(env, packet, field(env, packet, "len", "I"), c->len);
   (*env)->SetIntField(env, packet, field(env, packet, "timestamp", "I"), c->timestamp);
   (*env)->SetIntField(env, packet, field(env, packet, "span", "I"), c->span);
   (*env)->SetIntField(env, packet, field(env, packet, "sequence", "I"), c->sequence);
}

JNIEXPORT jlong JNICALL Java_com_taldelor_jni_Native_ailiao_1buffer_1init(JNIEnv *env, jclass cls, jint step)
{
   return HANDLE(jitter_buffer_init(step));
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiao_1buffer_1ctl(JNIEnv *env, jclass cls, jlong buffer, jint request, jintArray arg)
{
   jint *value = PIN(Int, arg);
   int r = jitter_buffer_ctl(PTR(buffer), request, value);
   UNPIN(Int, arg, value, 0);
   return r;
}

JNIEXPORT void JNICALL Java_com_taldelor_jni_Native_ailiao_1buffer_1put(JNIEnv *env, jclass cls, jlong buffer, jobject packet)
{
   JitterBufferPacket c;
   jbyteArray data = pin_packet(env, packet, &c);
   jitter_buffer_put(PTR(buffer), &c);
   release_packet(env, packet, &c, data);
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiao_1buffer_1get(JNIEnv *env, jclass cls, jlong buffer, jobject packet, jint desiredSpan, jintArray startOffset)
{
   JitterBufferPacket c;
   jbyteArray data = pin_packet(env, packet, &c);
   jint *offset = PIN(Int, startOffset);
   int r = jitter_buffer_get(PTR(buffer), &c, desiredSpan, offset);
   UNPIN(Int, startOffset, offset, 0);
   release_packet(env, packet, &c, data);
   return r;
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiao_1buffer_1get_1pointer_1timestamp(JNIEnv *env, jclass cls, jlong buffer)
{
   return jitter_buffer_get_pointer_timestamp(PTR(buffer));
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiao_1buffer_1update_1delay(JNIEnv *env, jclass cls, jlong buffer, jobject packet, jintArray startOffset)
{
   JitterBufferPacket c;
   jbyteArray data = packet ? pin_packet(env, packet, &c) : NULL;
   jint *offset = PIN(Int, startOffset);
   int r = jitter_buffer_update_delay(PTR(buffer), packet ? &c : NULL, offset);
   UNPIN(Int, startOffset, offset, 0);
   if (packet)
      release_packet(env, packet, &c, data);
   return r;
}

JNIEXPORT void JNICALL Java_com_taldelor_jni_Native_ailiao_1buffer_1tick(JNIEnv *env, jclass cls, jlong buffer)
{
   jitter_buffer_tick(PTR(buffer));
}

JNIEXPORT void JNICALL Java_com_taldelor_jni_Native_ailiao_1buffer_1destroy(JNIEnv *env, jclass cls, jlong buffer)
{
   if (buffer)
      jitter_buffer_destroy(PTR(buffer));
}

/* Speex resampler */

JNIEXPORT jlong JNICALL Java_com_taldelor_jni_Native_ailiao_1resampler_1init(JNIEnv *env, jclass cls, jint channels, jint inRate, jint outRate, jint quality)
{
   int err;
   return HANDLE(speex_resampler_init(channels, inRate, outRate, quality, &err));
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiao_1resampler_1process_1int(JNIEnv *env, jclass cls, jlong resampler, jint channel, jshortArray in, jintArray inLength, jshortArray out, jintArray outLength)
{
   jint *inLen = PIN(Int, inLength);
   jint *outLen = PIN(Int, outLength);
   jshort *src = PIN(Short, in);
   jshort *dst = PIN(Short, out);
   int r = speex_resampler_process_int(PTR(resampler), channel, src, (spx_uint32_t *) inLen, dst, (spx_uint32_t *) outLen);
   UNPIN(Short, out, dst, 0);
   UNPIN(Short, in, src, JNI_ABORT);
   UNPIN(Int, outLength, outLen, 0);
   UNPIN(Int, inLength, inLen, 0);
   return r;
}

JNIEXPORT void JNICALL Java_com_taldelor_jni_Native_ailiao_1resampler_1destroy(JNIEnv *env, jclass cls, jlong resampler)
{
   if (resampler)
      speex_resampler_destroy(PTR(resampler));
}

/* Speex preprocessor */

JNIEXPORT jlong JNICALL Java_com_taldelor_jni_Native_ailiao_1preprocess_1init(JNIEnv *env, jclass cls, jint frameSize, jint rate)
{
   return HANDLE(speex_preprocess_state_init(frameSize, rate));
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiao_1preprocess_1ctl(JNIEnv *env, jclass cls, jlong state, jint request, jintArray arg)
{
   jint *value = PIN(Int, arg);
   int r = speex_preprocess_ctl(PTR(state), request, value);
   UNPIN(Int, arg, value, 0);
   return r;
}

JNIEXPORT jint JNICALL Java_com_taldelor_jni_Native_ailiao_1preprocess_1run(JNIEnv *env, jclass cls, jlong state, jshortArray frame)
{
   jshort *pcm = PIN(Short, frame);
   int r = speex_preprocess_run(PTR(state), pcm);
   UNPIN(Short, frame, pcm, 0);
   return r;
}

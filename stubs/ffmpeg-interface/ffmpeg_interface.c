/*
 * Stand-in for the app's native "ffmpeg-interface" library (libffmpeg-interface.so),
 * whose original is not available. It implements only the two natives that
 * com.soldanix.base.ffmpeg.H264Decoder actually calls, decoding through Debian's
 * libavcodec and converting to RGB_565 with libswscale.
 *
 * Input: one H.264 Annex-B access unit (SPS/PPS + I-frame). Output: RGB_565 pixels,
 * little-endian 16-bit 5-6-5, row after row without padding, as
 * Bitmap.copyPixelsFromBuffer expects for Bitmap.Config.RGB_565.
 * Every call sets up and frees its own decoder; there is no global state.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

/* Decodes buf[0..len) into a newly allocated frame; returns NULL if nothing decodes. */
static AVFrame *decode_frame(JNIEnv *env, jbyteArray buf, jint len)
{
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    AVCodecContext *ctx = NULL;
    AVPacket *pkt = NULL;
    AVFrame *frame = NULL;
    int ok = 0;

    if (!buf || !codec || len <= 0)
        return NULL;
    if (len > (*env)->GetArrayLength(env, buf))
        len = (*env)->GetArrayLength(env, buf);

    ctx = avcodec_alloc_context3(codec);
    pkt = av_packet_alloc();
    frame = av_frame_alloc();
    if (!ctx || !pkt || !frame)
        goto out;
    ctx->thread_count = 1;                  /* no frame-threading delay for one frame */
    if (avcodec_open2(ctx, codec, NULL) < 0)
        goto out;
    if (av_new_packet(pkt, len) < 0)        /* zeroed input padding included */
        goto out;
    /* Copies the Java bytes straight into the packet: nothing to pin or release. */
    (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)pkt->data);
    if ((*env)->ExceptionCheck(env))
        goto out;

    if (avcodec_send_packet(ctx, pkt) < 0)
        goto out;
    if (avcodec_receive_frame(ctx, frame) == 0) {
        ok = 1;
    } else {
        avcodec_send_packet(ctx, NULL);     /* drain: flush out a buffered frame */
        ok = avcodec_receive_frame(ctx, frame) == 0;
    }
    ok = ok && frame->width > 0 && frame->height > 0;

out:
    av_packet_free(&pkt);
    avcodec_free_context(&ctx);
    if (!ok)
        av_frame_free(&frame);
    return frame;
}

JNIEXPORT jint JNICALL
Java_com_soldanix_base_ffmpeg_H264Decoder_h264Init(JNIEnv *env, jclass cls, jbyteArray buf,
                                                   jint len, jintArray size, jint size_len)
{
    AVFrame *frame = decode_frame(env, buf, len);
    jint ret;

    (void)cls;
    if (!frame)
        return -1;
    ret = frame->width * frame->height * 2;
    if (size && size_len >= 2 && (*env)->GetArrayLength(env, size) >= 2) {
        jint wh[2] = { frame->width, frame->height };
        (*env)->SetIntArrayRegion(env, size, 0, 2, wh);
    } else {
        ret = -1;
    }
    av_frame_free(&frame);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_soldanix_base_ffmpeg_H264Decoder_h264DecodeFrame(JNIEnv *env, jclass cls,
                                                          jbyteArray src, jint srclen,
                                                          jbyteArray dst, jint dstlen)
{
    AVFrame *frame = decode_frame(env, src, srclen);
    struct SwsContext *sws = NULL;
    uint8_t *rgb[4] = { NULL };
    int stride[4];
    jint ret = -1, need, y;

    (void)cls;
    if (!frame || !dst)
        goto out;
    need = frame->width * frame->height * 2;
    /* Refuse rather than truncate: a frame that doesn't fit dst would be garbled. */
    if (need > dstlen || need > (*env)->GetArrayLength(env, dst))
        goto out;
    sws = sws_getContext(frame->width, frame->height, frame->format,
                         frame->width, frame->height, AV_PIX_FMT_RGB565LE,
                         SWS_BICUBIC, NULL, NULL, NULL);
    /* swscale may write past width*2 bytes per row (SIMD), so convert into an
     * aligned, padded image first, then copy the rows out without padding. */
    if (!sws || av_image_alloc(rgb, stride, frame->width, frame->height,
                               AV_PIX_FMT_RGB565LE, 64) < 0)
        goto out;
    if (sws_scale(sws, (const uint8_t *const *)frame->data, frame->linesize,
                  0, frame->height, rgb, stride) != frame->height)
        goto out;
    /* Region copies write straight into the Java array: nothing to pin or release. */
    for (y = 0; y < frame->height; y++)
        (*env)->SetByteArrayRegion(env, dst, y * frame->width * 2, frame->width * 2,
                                   (const jbyte *)(rgb[0] + y * stride[0]));
    if (!(*env)->ExceptionCheck(env))
        ret = need;

out:
    av_freep(&rgb[0]);
    sws_freeContext(sws);
    av_frame_free(&frame);
    return ret;
}

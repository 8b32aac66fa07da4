/*
 * Stand-in for the native side of com.netease.nrtc.sdk.common.YuvHelper: YUV plane conversions,
 * crop, nearest-neighbour scale, mirror and rotation in plain loops. Returns 0 on success, -1 on
 * an argument it cannot handle. Formats are the SDK's ImageFormat values: 1 I420, 13 NV21.
 */
#include "standin.h"

#include <stdlib.h>
#include <string.h>

#define BUF(b) ((uint8_t *) (*env)->GetDirectBufferAddress(env, (b)))
#define CW(w) (((w) + 1) / 2)

static uint8_t clamp255(int v) {
    return (uint8_t) (v < 0 ? 0 : v > 255 ? 255 : v);
}

static void copy_plane(const uint8_t *src, int ss, uint8_t *dst, int ds, int w, int h) {
    for (int y = 0; y < h; y++) {
        memcpy(dst + y * ds, src + y * ss, (size_t) w);
    }
}

static void scale_plane(const uint8_t *src, int ss, int sw, int sh, uint8_t *dst, int ds, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
        const uint8_t *row = src + (int64_t) y * sh / dh * ss;
        for (int x = 0; x < dw; x++) {
            dst[y * ds + x] = row[(int64_t) x * sw / dw];
        }
    }
}

/* Clockwise rotation of a w x h plane; dst is h x w for 90 and 270. */
static void rotate_plane(const uint8_t *src, int ss, uint8_t *dst, int ds, int w, int h, int deg) {
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            uint8_t p = src[y * ss + x];
            switch (deg) {
                case 90: dst[x * ds + (h - 1 - y)] = p; break;
                case 180: dst[(h - 1 - y) * ds + (w - 1 - x)] = p; break;
                case 270: dst[(w - 1 - x) * ds + y] = p; break;
                default: dst[y * ds + x] = p; break;
            }
        }
    }
}

static void mirror_plane(const uint8_t *src, int ss, uint8_t *dst, int ds, int w, int h, int horizontal) {
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            dst[y * ds + x] = horizontal ? src[y * ss + (w - 1 - x)] : src[(h - 1 - y) * ss + x];
        }
    }
}

static void deinterleave(const uint8_t *src, int ss, int pixel_stride, uint8_t *a, int as, uint8_t *b, int bs, int w, int h) {
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            a[y * as + x] = src[y * ss + x * pixel_stride];
            if (b != NULL) {
                b[y * bs + x] = src[y * ss + x * pixel_stride + 1];
            }
        }
    }
}

static void interleave(const uint8_t *a, int as, const uint8_t *b, int bs, uint8_t *dst, int ds, int w, int h) {
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            dst[y * ds + 2 * x] = a[y * as + x];
            dst[y * ds + 2 * x + 1] = b[y * bs + x];
        }
    }
}

static int normalize(int deg) {
    deg %= 360;
    return deg < 0 ? deg + 360 : deg;
}

/* Splits a packed NV21 frame (VU order) of w x h into three planes. */
static void nv21_split(const uint8_t *src, int w, int h, uint8_t *y, int ys, uint8_t *u, int us, uint8_t *v, int vs) {
    copy_plane(src, w, y, ys, w, h);
    const uint8_t *vu = src + w * h;
    for (int row = 0; row < CW(h); row++) {
        for (int col = 0; col < CW(w); col++) {
            v[row * vs + col] = vu[row * 2 * CW(w) + 2 * col];
            u[row * us + col] = vu[row * 2 * CW(w) + 2 * col + 1];
        }
    }
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeAndroid420ToI420(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv, jint pixel_stride,
        jobject dy, jint dsy, jobject du, jint dsu, jobject dv, jint dsv, jint w, jint h) {
    copy_plane(BUF(sy), ssy, BUF(dy), dsy, w, h);
    deinterleave(BUF(su), ssu, pixel_stride, BUF(du), dsu, NULL, 0, CW(w), CW(h));
    deinterleave(BUF(sv), ssv, pixel_stride, BUF(dv), dsv, NULL, 0, CW(w), CW(h));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeNV12ToI420(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject suv, jint ssuv, jobject dy, jint dsy, jobject du, jint dsu,
        jobject dv, jint dsv, jint w, jint h) {
    copy_plane(BUF(sy), ssy, BUF(dy), dsy, w, h);
    deinterleave(BUF(suv), ssuv, 2, BUF(du), dsu, BUF(dv), dsv, CW(w), CW(h));
    return 0;
}

/* Crops a packed I420 or NV21 frame and rotates the crop into the destination planes. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeConvertToI420(JNIEnv *env, jclass cls,
        jobject src, jint src_size, jobject dy, jint dsy, jobject du, jint dsu, jobject dv, jint dsv,
        jint crop_x, jint crop_y, jint src_w, jint src_h, jint crop_w, jint crop_h, jint rotation, jint format) {
    if ((format != 1 && format != 13) || src_size < src_w * src_h + 2 * CW(src_w) * CW(src_h)) {
        return -1;
    }
    int cw = CW(src_w);
    uint8_t *planes = malloc((size_t) src_w * src_h + 2 * (size_t) cw * CW(src_h));
    uint8_t *py = planes, *pu = planes + src_w * src_h, *pv = pu + cw * CW(src_h);
    if (format == 13) {
        nv21_split(BUF(src), src_w, src_h, py, src_w, pu, cw, pv, cw);
    } else {
        memcpy(planes, BUF(src), (size_t) src_w * src_h + 2 * (size_t) cw * CW(src_h));
    }
    int deg = normalize(rotation);
    rotate_plane(py + crop_y * src_w + crop_x, src_w, BUF(dy), dsy, crop_w, crop_h, deg);
    rotate_plane(pu + crop_y / 2 * cw + crop_x / 2, cw, BUF(du), dsu, CW(crop_w), CW(crop_h), deg);
    rotate_plane(pv + crop_y / 2 * cw + crop_x / 2, cw, BUF(dv), dsv, CW(crop_w), CW(crop_h), deg);
    free(planes);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeI420Copy(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv,
        jobject dy, jint dsy, jobject du, jint dsu, jobject dv, jint dsv, jint w, jint h) {
    copy_plane(BUF(sy), ssy, BUF(dy), dsy, w, h);
    copy_plane(BUF(su), ssu, BUF(du), dsu, CW(w), CW(h));
    copy_plane(BUF(sv), ssv, BUF(dv), dsv, CW(w), CW(h));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeI420CropAndScale(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv,
        jint cx, jint cy, jint cw, jint ch,
        jobject dy, jint dsy, jobject du, jint dsu, jobject dv, jint dsv, jint sw, jint sh) {
    scale_plane(BUF(sy) + cy * ssy + cx, ssy, cw, ch, BUF(dy), dsy, sw, sh);
    scale_plane(BUF(su) + cy / 2 * ssu + cx / 2, ssu, CW(cw), CW(ch), BUF(du), dsu, CW(sw), CW(sh));
    scale_plane(BUF(sv) + cy / 2 * ssv + cx / 2, ssv, CW(cw), CW(ch), BUF(dv), dsv, CW(sw), CW(sh));
    return 0;
}

/* A negative height mirrors left-right, a positive one flips upside down. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeI420Mirror(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv,
        jobject dy, jint dsy, jobject du, jint dsu, jobject dv, jint dsv, jint w, jint h) {
    int horizontal = h < 0;
    h = abs(h);
    mirror_plane(BUF(sy), ssy, BUF(dy), dsy, w, h, horizontal);
    mirror_plane(BUF(su), ssu, BUF(du), dsu, CW(w), CW(h), horizontal);
    mirror_plane(BUF(sv), ssv, BUF(dv), dsv, CW(w), CW(h), horizontal);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeI420Rotate(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv,
        jobject dy, jint dsy, jobject du, jint dsu, jobject dv, jint dsv, jint w, jint h, jint rotation) {
    int deg = normalize(rotation);
    if (deg % 90 != 0) {
        return -1;
    }
    rotate_plane(BUF(sy), ssy, BUF(dy), dsy, w, h, deg);
    rotate_plane(BUF(su), ssu, BUF(du), dsu, CW(w), CW(h), deg);
    rotate_plane(BUF(sv), ssv, BUF(dv), dsv, CW(w), CW(h), deg);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeI420ToNV12(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv,
        jobject dy, jint dsy, jobject duv, jint dsuv, jint w, jint h) {
    copy_plane(BUF(sy), ssy, BUF(dy), dsy, w, h);
    interleave(BUF(su), ssu, BUF(sv), ssv, BUF(duv), dsuv, CW(w), CW(h));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeI420ToNV21(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv,
        jobject dy, jint dsy, jobject dvu, jint dsvu, jint w, jint h) {
    copy_plane(BUF(sy), ssy, BUF(dy), dsy, w, h);
    interleave(BUF(sv), ssv, BUF(su), ssu, BUF(dvu), dsvu, CW(w), CW(h));
    return 0;
}

/* BT.601 limited range to RGB, one pixel. */
static void yuv_to_rgb(int y, int u, int v, int *r, int *g, int *b) {
    int c = 298 * (y - 16), d = u - 128, e = v - 128;
    *r = (c + 409 * e + 128) >> 8;
    *g = (c - 100 * d - 208 * e + 128) >> 8;
    *b = (c + 516 * d + 128) >> 8;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeI420ToRGB565(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv, jobject dst, jint ds, jint w, jint h) {
    uint8_t *py = BUF(sy), *pu = BUF(su), *pv = BUF(sv), *out = BUF(dst);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int r, g, b;
            yuv_to_rgb(py[y * ssy + x], pu[y / 2 * ssu + x / 2], pv[y / 2 * ssv + x / 2], &r, &g, &b);
            uint16_t p = (uint16_t) ((clamp255(r) >> 3) << 11 | (clamp255(g) >> 2) << 5 | clamp255(b) >> 3);
            memcpy(out + y * ds + 2 * x, &p, 2);
        }
    }
    return 0;
}

/* The width is the destination stride over 4 bytes a pixel. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeI420ToRGBA(JNIEnv *env, jclass cls,
        jobject sy, jint ssy, jobject su, jint ssu, jobject sv, jint ssv, jobject dst, jint ds, jint h) {
    uint8_t *py = BUF(sy), *pu = BUF(su), *pv = BUF(sv), *out = BUF(dst);
    int w = ds / 4;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int r, g, b;
            yuv_to_rgb(py[y * ssy + x], pu[y / 2 * ssu + x / 2], pv[y / 2 * ssv + x / 2], &r, &g, &b);
            uint8_t *p = out + y * ds + 4 * x;
            p[0] = clamp255(r);
            p[1] = clamp255(g);
            p[2] = clamp255(b);
            p[3] = 255;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeRGBAToI420(JNIEnv *env, jclass cls,
        jobject src, jobject dy, jobject du, jobject dv, jint w, jint h) {
    uint8_t *in = BUF(src), *py = BUF(dy), *pu = BUF(du), *pv = BUF(dv);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            const uint8_t *p = in + (y * w + x) * 4;
            py[y * w + x] = (uint8_t) (((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16);
            if (!(x & 1) && !(y & 1)) {
                pu[y / 2 * CW(w) + x / 2] = (uint8_t) (((-38 * p[0] - 74 * p[1] + 112 * p[2] + 128) >> 8) + 128);
                pv[y / 2 * CW(w) + x / 2] = (uint8_t) (((112 * p[0] - 94 * p[1] - 18 * p[2] + 128) >> 8) + 128);
            }
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeCopyPlane(JNIEnv *env, jclass cls,
        jobject src, jint ss, jobject dst, jint ds, jint w, jint h) {
    copy_plane(BUF(src), ss, BUF(dst), ds, w, h);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_sdk_common_YuvHelper_nativeNV21ToI420WithCropAndScale(JNIEnv *env, jclass cls,
        jint cx, jint cy, jint cw, jint ch, jint sw, jint sh, jobject src, jint src_w, jint src_h,
        jobject dy, jint dsy, jobject du, jint dsu, jobject dv, jint dsv) {
    int chroma = CW(src_w);
    uint8_t *planes = malloc((size_t) src_w * src_h + 2 * (size_t) chroma * CW(src_h));
    uint8_t *py = planes, *pu = planes + src_w * src_h, *pv = pu + chroma * CW(src_h);
    nv21_split(BUF(src), src_w, src_h, py, src_w, pu, chroma, pv, chroma);
    scale_plane(py + cy * src_w + cx, src_w, cw, ch, BUF(dy), dsy, sw, sh);
    scale_plane(pu + cy / 2 * chroma + cx / 2, chroma, CW(cw), CW(ch), BUF(du), dsu, CW(sw), CW(sh));
    scale_plane(pv + cy / 2 * chroma + cx / 2, chroma, CW(cw), CW(ch), BUF(dv), dsv, CW(sw), CW(sh));
    free(planes);
    return 0;
}

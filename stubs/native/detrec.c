/*
 * Stand-in for the native face engine libdetrec (not served for this build): the 25 JNI methods of
 * com.dalvinex.detreclib.DetRecLib, computed from the pixels they are given. It finds no real
 * faces: the one "face" of an image is the bounding box of the pixels that differ from the
 * background (median of the image border) by more than CONTRAST; the nose is where the face's own
 * pattern (its pixels away from the face's mean luma) is centred, and yaw/pitch follow from its
 * offset to the box centre; quality is the face's mean contrast to the background on a 0..10
 * scale; the template is a zero-mean, unit-norm 16x16 grid of mean luma over the box (background
 * pixels counted as the face's mean), so a face without inner pattern has no template, nor has a
 * face below the quality threshold given to initializeContextJNI.
 * Similarity is the dot product of two templates; authentication reports its confidence in its
 * decision: the similarity when it authenticates, else 1 - the similarity. Subjects hold stored
 * copies of tagged faces (deleting a face deletes its copy) and are kept in the database file
 * given to initializeContextJNI. Until initializeContextJNI has made the context (and after
 * destroyContextJNI) the calls that need it (detection, tagging, subjects, binary templates,
 * recognition) throw IllegalStateException.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GRID 16
#define TLEN (GRID * GRID)
#define CONTRAST 32
#define NHEAD 11 /* floats before the template in a binary template */
#define BIN_LEN (8 + 4 * (NHEAD + TLEN))
#define FBFACE "com/dalvinex/detreclib/detection/FBFace"
#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#define FN(name) Java_com_dalvinex_detreclib_DetRecLib_##name

typedef struct {
    jlong id;      /* >= 0 face, < -1 background template job */
    float cx, cy, w, h, yaw, pitch, roll, quality, confidence, nx, ny;
    int has_template;
    int stored;    /* 1: a record of the recognition store (held by subjects) */
    jlong copy;    /* transient face: the record tagFaceJNI made of it; job: its finished face */
    float t[TLEN];
} Face;

typedef struct {
    char *name;
    jlong *ids;
    int n, cap;
} Subject;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Face **faces;
static int nfaces, capfaces;
static Subject *subjects;
static int nsubjects, capsubjects;
static jlong next_id = 0, next_job = -2;
static int level = 0;
static float auth_thr[16], rec_thr[16], min_quality;
static int n_auth, n_rec;
static char *db_path;

/* ---------------------------------------------------------------- face table and subjects */

static Face *find_face(jlong id) {
    for (int i = 0; i < nfaces; i++)
        if (faces[i]->id == id) return faces[i];
    return NULL;
}

static Face *add_face(const Face *src, jlong id) {
    if (nfaces == capfaces) {
        capfaces = capfaces ? capfaces * 2 : 64;
        faces = realloc(faces, capfaces * sizeof *faces);
    }
    Face *f = malloc(sizeof *f);
    *f = *src;
    f->id = id;
    f->stored = 0;
    f->copy = -1;
    faces[nfaces++] = f;
    return f;
}

static void remove_face(jlong id) {
    for (int i = 0; i < nfaces; i++)
        if (faces[i]->id == id) {
            free(faces[i]);
            faces[i] = faces[--nfaces];
            return;
        }
}

static Subject *find_subject(const char *name) {
    for (int i = 0; i < nsubjects; i++)
        if (strcmp(subjects[i].name, name) == 0) return &subjects[i];
    return NULL;
}

static void subject_add(const char *name, jlong id) {
    Subject *s = find_subject(name);
    if (!s) {
        if (nsubjects == capsubjects) {
            capsubjects = capsubjects ? capsubjects * 2 : 16;
            subjects = realloc(subjects, capsubjects * sizeof *subjects);
        }
        s = &subjects[nsubjects++];
        s->name = strdup(name);
        s->ids = NULL;
        s->n = s->cap = 0;
    }
    for (int i = 0; i < s->n; i++)
        if (s->ids[i] == id) return;
    if (s->n == s->cap) {
        s->cap = s->cap ? s->cap * 2 : 8;
        s->ids = realloc(s->ids, s->cap * sizeof *s->ids);
    }
    s->ids[s->n++] = id;
}

static void subject_free_at(int i) {
    free(subjects[i].name);
    free(subjects[i].ids);
    subjects[i] = subjects[--nsubjects];
}

/* Drops a face, and the stored record tagFaceJNI made of it; a stored record also leaves every
 * subject (a subject left empty goes too). 1 if the store changed. */
static int delete_face(jlong id) {
    Face *f = find_face(id), *c = f && !f->stored ? find_face(f->copy) : NULL;
    int changed = f && f->stored;
    if (c && c->stored) changed = delete_face(c->id);
    for (int i = nsubjects - 1; i >= 0; i--) {
        Subject *s = &subjects[i];
        for (int j = s->n - 1; j >= 0; j--)
            if (s->ids[j] == id) s->ids[j] = s->ids[--s->n];
        if (s->n == 0) subject_free_at(i);
    }
    remove_face(id);
    return changed;
}

static void clear_all(void) {
    while (nfaces) remove_face(faces[0]->id);
    while (nsubjects) subject_free_at(0);
}

static float similarity(const Face *a, const Face *b) {
    float d = 0;
    for (int i = 0; i < TLEN; i++) d += a->t[i] * b->t[i];
    return d < 0 ? 0 : (d > 1 ? 1 : d);
}

static float subject_score(const Subject *s, const Face *f) {
    float best = 0;
    for (int j = 0; j < s->n; j++) {
        Face *r = find_face(s->ids[j]);
        if (r && r->has_template) {
            float d = similarity(f, r);
            if (d > best) best = d;
        }
    }
    return best;
}

static float threshold(const float *thr, int n) {
    return thr[level < 0 ? 0 : (level >= n ? n - 1 : level)];
}

/* ---------------------------------------------------------------- binary templates and store */

static void put32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get32(const uint8_t *p) {
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static void putf(uint8_t *p, float f) {
    uint32_t v;
    memcpy(&v, &f, 4);
    put32(p, v);
}

static float getf(const uint8_t *p) {
    uint32_t v = get32(p);
    float f;
    memcpy(&f, &v, 4);
    return f;
}

/* "DRT1", template length, box/pose/scores, template floats; all big-endian. */
static void to_binary(const Face *f, uint8_t *b) {
    const float head[NHEAD] = {f->cx, f->cy, f->w, f->h, f->yaw, f->pitch, f->roll,
                               f->quality, f->confidence, f->nx, f->ny};
    memcpy(b, "DRT1", 4);
    put32(b + 4, TLEN);
    for (int i = 0; i < NHEAD; i++) putf(b + 8 + 4 * i, head[i]);
    for (int i = 0; i < TLEN; i++) putf(b + 8 + 4 * (NHEAD + i), f->t[i]);
}

static int from_binary(const uint8_t *b, int len, Face *f) {
    if (len != BIN_LEN || memcmp(b, "DRT1", 4) != 0 || get32(b + 4) != TLEN) return 0;
    float *head[NHEAD] = {&f->cx, &f->cy, &f->w, &f->h, &f->yaw, &f->pitch, &f->roll,
                          &f->quality, &f->confidence, &f->nx, &f->ny};
    for (int i = 0; i < NHEAD; i++) *head[i] = getf(b + 8 + 4 * i);
    for (int i = 0; i < TLEN; i++) f->t[i] = getf(b + 8 + 4 * (NHEAD + i));
    f->has_template = 1;
    return 1;
}

/* Store file: "DRDB", subject count, then per subject its name and its records (id + template). */
static void save_db(void) {
    if (!db_path) return;
    char tmp[4096];
    snprintf(tmp, sizeof tmp, "%s.tmp", db_path);
    FILE *fp = fopen(tmp, "wb");
    if (!fp) {
        fprintf(stderr, "detrec stand-in: cannot write %s\n", tmp);
        return;
    }
    uint8_t b[BIN_LEN];
    fwrite("DRDB", 1, 4, fp);
    put32(b, nsubjects);
    fwrite(b, 1, 4, fp);
    for (int i = 0; i < nsubjects; i++) {
        Subject *s = &subjects[i];
        int len = strlen(s->name), n = 0;
        for (int j = 0; j < s->n; j++) n += find_face(s->ids[j]) != NULL;
        put32(b, len);
        fwrite(b, 1, 4, fp);
        fwrite(s->name, 1, len, fp);
        put32(b, n);
        fwrite(b, 1, 4, fp);
        for (int j = 0; j < s->n; j++) {
            Face *r = find_face(s->ids[j]);
            if (!r) continue;
            put32(b, (uint32_t)((uint64_t)r->id >> 32));
            put32(b + 4, (uint32_t)r->id);
            fwrite(b, 1, 8, fp);
            to_binary(r, b);
            fwrite(b, 1, BIN_LEN, fp);
        }
    }
    fclose(fp);
    rename(tmp, db_path);
}

static void load_db(void) {
    FILE *fp = fopen(db_path, "rb");
    if (!fp) return;
    uint8_t b[BIN_LEN];
    char name[4096];
    if (fread(b, 1, 8, fp) == 8 && memcmp(b, "DRDB", 4) == 0) {
        int ns = get32(b + 4);
        for (int i = 0; i < ns; i++) {
            if (fread(b, 1, 4, fp) != 4) break;
            uint32_t len = get32(b);
            if (len >= sizeof name || fread(name, 1, len, fp) != len || fread(b, 1, 4, fp) != 4) break;
            name[len] = 0;
            int n = get32(b);
            for (int j = 0; j < n; j++) {
                Face f;
                memset(&f, 0, sizeof f);
                if (fread(b, 1, 8, fp) != 8) break;
                jlong id = (jlong)((uint64_t)get32(b) << 32 | get32(b + 4));
                if (!find_face(id)) {
                    if (fread(b, 1, BIN_LEN, fp) != BIN_LEN || !from_binary(b, BIN_LEN, &f)) break;
                    add_face(&f, id)->stored = 1;
                    if (id >= next_id) next_id = id + 1;
                } else if (fseek(fp, BIN_LEN, SEEK_CUR) != 0) {
                    break;
                }
                subject_add(name, id);
            }
        }
    }
    fclose(fp);
}

/* ---------------------------------------------------------------- images and detection */

/* Turns the pixels into the upright image: orientation code = k quarter turns counter-clockwise,
 * then a horizontal flip if code & 4 (FaceDetection.getImageOrientation). */
static uint8_t *orient(const uint8_t *src, int w, int h, int code, int *W, int *H) {
    int k = code >= 0 && code < 8 ? code & 3 : 0, flip = code >= 0 && code < 8 && (code & 4);
    *W = k & 1 ? h : w;
    *H = k & 1 ? w : h;
    uint8_t *dst = malloc((size_t)w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int X = x, Y = y;
            if (k == 1) { X = y; Y = w - 1 - x; }
            else if (k == 2) { X = w - 1 - x; Y = h - 1 - y; }
            else if (k == 3) { X = h - 1 - y; Y = x; }
            if (flip) X = *W - 1 - X;
            dst[(size_t)Y * *W + X] = src[(size_t)y * w + x];
        }
    return dst;
}

/* The face of region (rx, ry, rw, rh) of image L (stride W, H rows); 0 if nothing stands out. */
static int detect(const uint8_t *L, int W, int H, int rx, int ry, int rw, int rh, Face *f) {
    if (rw < 3 || rh < 3) return 0;
    int hist[256] = {0}, nb = 0, bg = 0;
    for (int x = rx; x < rx + rw; x++) {
        hist[L[(size_t)ry * W + x]]++;
        hist[L[(size_t)(ry + rh - 1) * W + x]]++;
        nb += 2;
    }
    for (int y = ry + 1; y < ry + rh - 1; y++) {
        hist[L[(size_t)y * W + rx]]++;
        hist[L[(size_t)y * W + rx + rw - 1]]++;
        nb += 2;
    }
    for (int c = 0; bg < 256; bg++)
        if ((c += hist[bg]) * 2 >= nb) break;

    int *rows = calloc(rh, sizeof *rows), *cols = calloc(rw, sizeof *cols);
    for (int y = 0; y < rh; y++)
        for (int x = 0; x < rw; x++)
            if (abs(L[(size_t)(ry + y) * W + rx + x] - bg) > CONTRAST) {
                rows[y]++;
                cols[x]++;
            }
    int minr = rw / 100 > 2 ? rw / 100 : 2, minc = rh / 100 > 2 ? rh / 100 : 2;
    int x0 = -1, x1 = -1, y0 = -1, y1 = -1;
    for (int y = 0; y < rh; y++)
        if (rows[y] >= minr) { if (y0 < 0) y0 = y; y1 = y; }
    for (int x = 0; x < rw; x++)
        if (cols[x] >= minc) { if (x0 < 0) x0 = x; x1 = x; }
    free(rows);
    free(cols);
    if (x0 < 0 || y0 < 0 || x1 - x0 < 7 || y1 - y0 < 7) return 0;
    x0 += rx; x1 += rx; y0 += ry; y1 += ry;

    /* contrast to the background (quality), the face's mean luma, then where the face's own
     * pattern (pixels away from that mean) is centred: the nose */
    double sum = 0, fsum = 0, dsum = 0, sx = 0, sy = 0;
    long n = 0;
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            int v = L[(size_t)y * W + x];
            if (abs(v - bg) > CONTRAST) { sum += abs(v - bg); fsum += v; n++; }
        }
    double fm = fsum / n;
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            int v = L[(size_t)y * W + x];
            if (abs(v - bg) > CONTRAST) {
                double d = fabs(v - fm);
                dsum += d; sx += d * x; sy += d * y;
            }
        }
    memset(f, 0, sizeof *f);
    f->w = x1 - x0 + 1;
    f->h = y1 - y0 + 1;
    f->cx = x0 + f->w / 2;
    f->cy = y0 + f->h / 2;
    f->nx = dsum > 0 ? sx / dsum + 0.5 : f->cx;
    f->ny = dsum > 0 ? sy / dsum + 0.5 : f->cy;
    float ox = (f->nx - f->cx) / (f->w / 2), oy = (f->ny - f->cy) / (f->h / 2);
    f->yaw = asinf(ox < -1 ? -1 : (ox > 1 ? 1 : ox)) * 180 / M_PI;
    f->pitch = asinf(oy < -1 ? -1 : (oy > 1 ? 1 : oy)) * 180 / M_PI;
    f->quality = 10 * sum / n / 255;
    f->confidence = (float)n / (f->w * f->h);

    /* template: mean luma of a GRID x GRID split of the box, background pixels counted as the
     * face's mean (so only the face's own pattern counts), zero mean, unit norm */
    int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
    double mean = 0, norm = 0;
    for (int j = 0; j < GRID; j++)
        for (int i = 0; i < GRID; i++) {
            int ax = x0 + i * bw / GRID, bx = x0 + (i + 1) * bw / GRID;
            int ay = y0 + j * bh / GRID, by = y0 + (j + 1) * bh / GRID;
            if (bx <= ax) bx = ax + 1;
            if (by <= ay) by = ay + 1;
            double s = 0;
            for (int y = ay; y < by; y++)
                for (int x = ax; x < bx; x++) {
                    int v = L[(size_t)y * W + x];
                    s += abs(v - bg) > CONTRAST ? v : fm;
                }
            f->t[j * GRID + i] = s / ((bx - ax) * (by - ay));
            mean += f->t[j * GRID + i];
        }
    mean /= TLEN;
    for (int i = 0; i < TLEN; i++) {
        f->t[i] -= mean;
        norm += f->t[i] * f->t[i];
    }
    norm = sqrt(norm);
    f->has_template = norm > 1e-3;
    for (int i = 0; i < TLEN; i++) f->t[i] = f->has_template ? f->t[i] / norm : 0;
    return 1;
}

/* ---------------------------------------------------------------- JNI helpers */

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* 1 once initializeContextJNI has made the context (until destroyContextJNI); else throws. */
static int have_context(JNIEnv *env) {
    pthread_mutex_lock(&mu);
    int ok = db_path != NULL;
    pthread_mutex_unlock(&mu);
    if (!ok) throw_new(env, "java/lang/IllegalStateException", "engine not initialized");
    return ok;
}

/* FBFace(id, external_id, candidate_id, x, y, width, height, yaw, pitch, roll, confidence,
 * smile_confidence, quality, mouth_open, mouth_curve, eyes_open, has_template), centre x/y, plus
 * eyes, nose and mouth placed from the box and the nose; shifted by (-dx, -dy). */
static jobject new_fbface(JNIEnv *env, const Face *f, jlong id, int has_template, float dx, float dy) {
    jclass c = (*env)->FindClass(env, FBFACE);
    if (!c) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(JJIFFFFFFFFFFFFFZ)V");
    jmethodID eyes = (*env)->GetMethodID(env, c, "setEyes", "(FFFF)V");
    jmethodID nose = (*env)->GetMethodID(env, c, "setNose", "(FF)V");
    jmethodID mouth = (*env)->GetMethodID(env, c, "setMouth", "(FF)V");
    if (!ctor || !eyes || !nose || !mouth) return NULL;
    float cx = f->cx - dx, cy = f->cy - dy, nx = f->nx - dx, ny = f->ny - dy;
    float ox = (nx - cx) / 2, oy = (ny - cy) / 2;
    jobject o = (*env)->NewObject(env, c, ctor, id, (jlong)-1, (jint)-1, cx, cy, f->w, f->h,
                                  f->yaw, f->pitch, f->roll, f->confidence, 0.0f, f->quality,
                                  0.0f, 0.0f, 0.0f, (jboolean)(has_template ? JNI_TRUE : JNI_FALSE));
    if (!o) return NULL;
    (*env)->CallVoidMethod(env, o, eyes, cx - 0.2f * f->w + ox, cy - 0.15f * f->h + oy,
                           cx + 0.2f * f->w + ox, cy - 0.15f * f->h + oy);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, o, nose, nx, ny);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, o, mouth, cx + ox, cy + 0.25f * f->h + oy);
    (*env)->DeleteLocalRef(env, c);
    return (*env)->ExceptionCheck(env) ? NULL : o;
}

static jobject face_object(JNIEnv *env, const Face *f) {
    return new_fbface(env, f, f->id, f->id >= 0 && f->has_template, 0, 0);
}

static int put_slot(JNIEnv *env, jobjectArray arr, int i, jobject o) {
    if (!o || !arr || i >= (*env)->GetArrayLength(env, arr)) return 0;
    (*env)->SetObjectArrayElement(env, arr, i, o);
    (*env)->DeleteLocalRef(env, o);
    return !(*env)->ExceptionCheck(env);
}

static char *utf(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* Luma of an image file through android.graphics.BitmapFactory; NULL if it cannot be decoded. */
static uint8_t *decode_file(JNIEnv *env, jstring path, int *w, int *h) {
    char *p = utf(env, path);
    FILE *fp = p ? fopen(p, "rb") : NULL;
    if (!fp) {
        throw_new(env, "java/io/FileNotFoundException", p ? p : "null");
        free(p);
        return NULL;
    }
    fclose(fp);
    free(p);
    jclass bf = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID dec = bf ? (*env)->GetStaticMethodID(env, bf, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;") : NULL;
    jobject bmp = dec ? (*env)->CallStaticObjectMethod(env, bf, dec, path) : NULL;
    if ((*env)->ExceptionCheck(env) || !bmp) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass bc = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    if (!(*env)->ExceptionCheck(env))
        *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray px = !(*env)->ExceptionCheck(env) && *w > 0 && *h > 0 ? (*env)->NewIntArray(env, *w * *h) : NULL;
    if (!px) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
                           px, 0, *w, 0, 0, *w, *h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jint *argb = (*env)->GetIntArrayElements(env, px, NULL);
    uint8_t *luma = malloc((size_t)*w * *h);
    for (long i = 0; i < (long)*w * *h; i++) {
        uint32_t v = argb[i];
        luma[i] = (299 * (v >> 16 & 255) + 587 * (v >> 8 & 255) + 114 * (v & 255)) / 1000;
    }
    (*env)->ReleaseIntArrayElements(env, px, argb, JNI_ABORT);
    return luma;
}

static uint8_t *array_luma(JNIEnv *env, jbyteArray data, int w, int h) {
    if (!data || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < (jlong)w * h) {
        throw_new(env, "java/lang/IllegalArgumentException", "image data shorter than width*height");
        return NULL;
    }
    uint8_t *luma = malloc((size_t)w * h);
    (*env)->GetByteArrayRegion(env, data, 0, w * h, (jbyte *)luma);
    return luma;
}

/* Detects in raw luma (w x h, orientation code) within crop (cx, cy, cw, ch; 0 size = whole
 * upright image), registers the face and writes it to out[0]: a face with id >= 0 (template
 * unless tracking or below the quality threshold), or a background job (id < -1, no template
 * yet). Frees raw; returns the count (0 and IllegalStateException without a context). */
static int detect_into(JNIEnv *env, uint8_t *raw, int w, int h, int code, int cx, int cy, int cw, int ch,
                       jobjectArray out, int tracking, int background) {
    int W, H;
    Face f;
    if (!have_context(env)) {
        free(raw);
        return 0;
    }
    uint8_t *L = orient(raw, w, h, code, &W, &H);
    free(raw);
    if (cw <= 0 || ch <= 0) { cx = cy = 0; cw = W; ch = H; }
    if (cx < 0) cx = 0;
    if (cy < 0) cy = 0;
    if (cx + cw > W) cw = W - cx;
    if (cy + ch > H) ch = H - cy;
    int found = detect(L, W, H, cx, cy, cw, ch, &f);
    free(L);
    if (!found || !out || (*env)->GetArrayLength(env, out) < 1) return 0;
    pthread_mutex_lock(&mu);
    Face *g;
    if (f.quality < min_quality) f.has_template = 0;
    if (tracking) {
        f.has_template = 0;
        g = add_face(&f, next_id++);
    } else {
        g = add_face(&f, background ? next_job-- : next_id++);
    }
    jobject o = new_fbface(env, g, g->id, g->id >= 0 && g->has_template, cx, cy);
    pthread_mutex_unlock(&mu);
    return put_slot(env, out, 0, o);
}

/* ---------------------------------------------------------------- the 25 native methods */

JNIEXPORT void JNICALL FN(nativePipeSTDERRToLogcat)(JNIEnv *env, jclass cls) {
    /* stderr stays where the JVM put it */
}

JNIEXPORT void JNICALL FN(destroyContextJNI)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    clear_all();
    free(db_path);
    db_path = NULL;
    n_auth = n_rec = 0;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(initializeContextJNI)(JNIEnv *env, jclass cls, jstring keysDir, jstring customDir,
        jstring modelName, jstring dbPath, jstring keyAlias, jint templateVersion, jint detectorVersion,
        jint eyeVariant, jfloat minFace, jfloat minCropped, jint rollThorough, jint rollFast,
        jint yawThorough, jint yawFast, jfloat boxConfidence, jfloat qualityThreshold,
        jfloat trackingQuality, jboolean forceVga, jboolean multiThreading, jstring logPath,
        jstring logLevel, jint logFileMax, jboolean normalize, jint securityLevel,
        jint suggestionAccuracy, jboolean filtered, jfloatArray recognitionThresholds,
        jfloatArray authenticationThresholds, jboolean detectSmile, jint yawPitchVariant,
        jint lighting, jint lightingMatrix, jint pose, jfloat idCardThreshold) {
    if (!recognitionThresholds || !authenticationThresholds || !dbPath) {
        throw_new(env, "java/lang/IllegalArgumentException", "thresholds and database path are required");
        return;
    }
    int nr = (*env)->GetArrayLength(env, recognitionThresholds);
    int na = (*env)->GetArrayLength(env, authenticationThresholds);
    if (nr < 1 || na < 1 || nr > 16 || na > 16) {
        throw_new(env, "java/lang/IllegalArgumentException", "1 to 16 thresholds per kind expected");
        return;
    }
    char *dir = utf(env, keysDir), *rel = utf(env, dbPath);
    pthread_mutex_lock(&mu);
    clear_all();
    (*env)->GetFloatArrayRegion(env, recognitionThresholds, 0, nr, rec_thr);
    (*env)->GetFloatArrayRegion(env, authenticationThresholds, 0, na, auth_thr);
    n_rec = nr;
    n_auth = na;
    level = securityLevel;
    min_quality = qualityThreshold;
    free(db_path);
    db_path = malloc(strlen(dir ? dir : ".") + strlen(rel) + 2);
    sprintf(db_path, "%s/%s", dir ? dir : ".", rel);
    load_db();
    pthread_mutex_unlock(&mu);
    free(dir);
    free(rel);
}

/* (path, name, hints, out, faceToTrackId, orientation code, skin tone, tracking, background) */
JNIEXPORT jint JNICALL FN(detectFacesJNI)(JNIEnv *env, jclass cls, jstring imageFile, jstring cameraModel,
        jobjectArray hints, jobjectArray out, jint maxFaceCount, jint orientation, jboolean skinTone,
        jboolean tracking, jboolean background) {
    int w, h;
    uint8_t *raw = decode_file(env, imageFile, &w, &h);
    if (!raw) return 0;
    return detect_into(env, raw, w, h, orientation, 0, 0, 0, 0, out, tracking, background);
}

/* (pixels, w, h, orientation code, null, out, faceToTrackId, flag, tracking, background) */
JNIEXPORT jint JNICALL FN(detectFacesWithDataJNI)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h,
        jint orientation, jobjectArray hints, jobjectArray out, jint maxFaceCount, jboolean flag,
        jboolean tracking, jboolean background) {
    uint8_t *raw = array_luma(env, data, w, h);
    if (!raw) return 0;
    return detect_into(env, raw, w, h, orientation, 0, 0, 0, 0, out, tracking, background);
}

/* (pixels, w, h, orientation code, null, out, 1, cropX, cropY, cropW, cropH, previous index,
 * skin tone, tracking); coordinates relative to the crop */
JNIEXPORT jint JNICALL FN(detectFacesWithDataReducedJNI)(JNIEnv *env, jclass cls, jbyteArray data, jint w,
        jint h, jint orientation, jobjectArray hints, jobjectArray out, jint maxFaceCount, jint cropX,
        jint cropY, jint cropW, jint cropH, jint previousIdx, jboolean skinTone, jboolean tracking) {
    uint8_t *raw = array_luma(env, data, w, h);
    if (!raw) return 0;
    return detect_into(env, raw, w, h, orientation, cropX, cropY, cropW, cropH, out, tracking, 0);
}

/* Detects in a file and hands the faces to target.method(FBFace[]) once. */
static jint detect_and_call(JNIEnv *env, jstring imageFile, jint orientation, jobject target, const char *method) {
    int w, h;
    jclass c = (*env)->FindClass(env, FBFACE);
    jobjectArray out = c ? (*env)->NewObjectArray(env, 1, c, NULL) : NULL;
    uint8_t *raw = out ? decode_file(env, imageFile, &w, &h) : NULL;
    if (!raw) return 0;
    int n = detect_into(env, raw, w, h, orientation, 0, 0, 0, 0, out, 0, 0);
    if (n == 0 || !target) return n;
    jobjectArray result = (*env)->NewObjectArray(env, n, c, (*env)->GetObjectArrayElement(env, out, 0));
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), method,
                                      "([L" FBFACE ";)V");
    if (m) (*env)->CallVoidMethod(env, target, m, result);
    return n;
}

/* (path, name, hints, orientation code, DetRecMessenger) */
JNIEXPORT jint JNICALL FN(detectFacesWithTrickleJNI)(JNIEnv *env, jclass cls, jstring imageFile,
        jstring cameraModel, jobjectArray hints, jint orientation, jobject messenger) {
    return detect_and_call(env, imageFile, orientation, messenger, "sendFaceUpdateMessage");
}

/* (path, name, hints, orientation code, FaceDetection.OnFindFacesCallback) */
JNIEXPORT jint JNICALL FN(detectFacesWithTrickleUsingCallbackJNI)(JNIEnv *env, jclass cls, jstring imageFile,
        jstring cameraModel, jobjectArray hints, jint orientation, jobject callback) {
    return detect_and_call(env, imageFile, orientation, callback, "onFindFaces");
}

/* (pixels, w, h, orientation code, face id, mode, directory, file prefix): writes the face's box
 * of the upright image as <directory>/<prefix>face_<id>.pgm */
JNIEXPORT void JNICALL FN(outputDebugImagesForFaceJNI)(JNIEnv *env, jclass cls, jbyteArray data, jint w,
        jint h, jint orientation, jlong faceId, jint mode, jstring directory, jstring prefix) {
    pthread_mutex_lock(&mu);
    Face *g = find_face(faceId), f;
    if (g) f = *g;
    pthread_mutex_unlock(&mu);
    if (!g) {
        throw_new(env, "java/lang/IllegalArgumentException", "unknown face id");
        return;
    }
    uint8_t *raw = array_luma(env, data, w, h);
    if (!raw) return;
    int W, H;
    uint8_t *L = orient(raw, w, h, orientation, &W, &H);
    free(raw);
    int x0 = f.cx - f.w / 2, y0 = f.cy - f.h / 2, x1 = x0 + f.w, y1 = y0 + f.h;
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > W) x1 = W;
    if (y1 > H) y1 = H;
    char *dir = utf(env, directory), *pre = utf(env, prefix), path[4096];
    snprintf(path, sizeof path, "%s/%sface_%lld.pgm", dir ? dir : ".", pre ? pre : "", (long long)faceId);
    FILE *fp = x1 > x0 && y1 > y0 ? fopen(path, "wb") : NULL;
    if (fp) {
        fprintf(fp, "P5\n%d %d\n255\n", x1 - x0, y1 - y0);
        for (int y = y0; y < y1; y++) fwrite(L + (size_t)y * W + x0, 1, x1 - x0, fp);
        fclose(fp);
    } else {
        throw_new(env, "java/io/IOException", path);
    }
    free(L);
    free(dir);
    free(pre);
}

/* Stored records whose template equals the one in the binary. */
JNIEXPORT jint JNICALL FN(getFBFacesFromBinaryTemplateJNI)(JNIEnv *env, jclass cls, jbyteArray bin, jobjectArray out) {
    if (!have_context(env)) return 0;
    Face f;
    int len = bin ? (*env)->GetArrayLength(env, bin) : 0, n = 0;
    uint8_t *b = malloc(len + 1);
    if (bin) (*env)->GetByteArrayRegion(env, bin, 0, len, (jbyte *)b);
    int ok = from_binary(b, len, &f);
    free(b);
    if (!ok) return 0;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < nfaces; i++) {
        if (!faces[i]->stored || memcmp(faces[i]->t, f.t, sizeof f.t) != 0) continue;
        if (!put_slot(env, out, n, face_object(env, faces[i]))) break;
        n++;
    }
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jbyteArray JNICALL FN(extractBinaryFaceTemplateJNI)(JNIEnv *env, jclass cls, jlong id) {
    uint8_t b[BIN_LEN];
    pthread_mutex_lock(&mu);
    Face *f = find_face(id);
    int ok = f && f->id >= 0 && f->has_template;
    if (ok) to_binary(f, b);
    pthread_mutex_unlock(&mu);
    if (!ok) {
        throw_new(env, "java/lang/IllegalArgumentException", "no face with a template has this id");
        return NULL;
    }
    jbyteArray a = (*env)->NewByteArray(env, BIN_LEN);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, BIN_LEN, (jbyte *)b);
    return a;
}

/* A new face (new id, with template) from a binary template; 1 on success. */
JNIEXPORT jint JNICALL FN(convertBinaryFaceTemplateJNI)(JNIEnv *env, jclass cls, jbyteArray bin, jobjectArray out) {
    if (!have_context(env)) return 0;
    Face f;
    memset(&f, 0, sizeof f);
    int len = bin ? (*env)->GetArrayLength(env, bin) : 0;
    uint8_t *b = malloc(len + 1);
    if (bin) (*env)->GetByteArrayRegion(env, bin, 0, len, (jbyte *)b);
    int ok = from_binary(b, len, &f);
    free(b);
    if (!ok || !out || (*env)->GetArrayLength(env, out) < 1) return 0;
    pthread_mutex_lock(&mu);
    jobject o = face_object(env, add_face(&f, next_id++));
    pthread_mutex_unlock(&mu);
    return put_slot(env, out, 0, o);
}

JNIEXPORT void JNICALL FN(loadFaceJNI)(JNIEnv *env, jclass cls, jlong id, jobjectArray out) {
    pthread_mutex_lock(&mu);
    Face *f = find_face(id);
    jobject o = f ? face_object(env, f) : NULL;
    pthread_mutex_unlock(&mu);
    put_slot(env, out, 0, o);
}

JNIEXPORT void JNICALL FN(deleteFaceJNI)(JNIEnv *env, jclass cls, jlong id) {
    pthread_mutex_lock(&mu);
    if (delete_face(id)) save_db();
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(deleteFacesJNI)(JNIEnv *env, jclass cls, jlongArray ids) {
    int n = ids ? (*env)->GetArrayLength(env, ids) : 0, stored = 0;
    jlong *v = n ? (*env)->GetLongArrayElements(env, ids, NULL) : NULL;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < n; i++) stored |= delete_face(v[i]);
    if (stored) save_db();
    pthread_mutex_unlock(&mu);
    if (v) (*env)->ReleaseLongArrayElements(env, ids, v, JNI_ABORT);
}

JNIEXPORT jint JNICALL FN(getSecurityLevelJNI)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    int l = level;
    pthread_mutex_unlock(&mu);
    return l;
}

JNIEXPORT void JNICALL FN(setSecurityLevelJNI)(JNIEnv *env, jclass cls, jint l) {
    pthread_mutex_lock(&mu);
    level = l;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jfloatArray JNICALL FN(getTemplateForFaceJNI)(JNIEnv *env, jclass cls, jlong id) {
    float t[TLEN];
    pthread_mutex_lock(&mu);
    Face *f = find_face(id);
    int ok = f && f->id >= 0 && f->has_template;
    if (ok) memcpy(t, f->t, sizeof t);
    pthread_mutex_unlock(&mu);
    if (!ok) {
        throw_new(env, "java/lang/IllegalArgumentException", "no face with a template has this id");
        return NULL;
    }
    jfloatArray a = (*env)->NewFloatArray(env, TLEN);
    if (a) (*env)->SetFloatArrayRegion(env, a, 0, TLEN, t);
    return a;
}

/* Enrols a stored copy of the face (made once per face, deleted with it; a stored record is
 * tagged itself). */
JNIEXPORT void JNICALL FN(tagFaceJNI)(JNIEnv *env, jclass cls, jlong id, jstring subject) {
    if (!have_context(env)) return;
    if (!subject) {
        throw_new(env, "java/lang/NullPointerException", "subject name");
        return;
    }
    char *name = utf(env, subject);
    pthread_mutex_lock(&mu);
    Face *f = find_face(id);
    int ok = f && f->id >= 0 && f->has_template;
    if (ok) {
        Face *r = f->stored ? f : find_face(f->copy);
        if (!r) {
            jlong rid = next_id++;
            f->copy = rid;
            r = add_face(f, rid);
            r->stored = 1;
        }
        subject_add(name, r->id);
        save_db();
    }
    pthread_mutex_unlock(&mu);
    free(name);
    if (!ok) throw_new(env, "java/lang/IllegalArgumentException", "no face with a template has this id");
}

/* false while a job runs (jobs finish at once here), unknown ids included; true with the
 * finished face (id >= 0, has_template unless the template failed) in out[0]. */
JNIEXPORT jboolean JNICALL FN(pollBackgroundProcessingByFaceIdJNI)(JNIEnv *env, jclass cls, jlong id, jobjectArray out) {
    pthread_mutex_lock(&mu);
    Face *f = find_face(id), *done = NULL;
    if (f && id < -1) {
        done = find_face(f->copy);
        if (!done) {
            jlong did = next_id++;
            f->copy = did;
            done = add_face(f, did);
        }
    } else if (f && id >= 0) {
        done = f;
    }
    jobject o = done ? face_object(env, done) : NULL;
    pthread_mutex_unlock(&mu);
    return put_slot(env, out, 0, o) ? JNI_TRUE : JNI_FALSE;
}

/* Drops the subject. Its records stay valid face handles until deleteFace(s)JNI or the engine's
 * end: Java tags faces it kept again after deleting their subjects
 * (UserManager.removeFaceTemplatesFromUser). */
JNIEXPORT void JNICALL FN(deleteSubjectJNI)(JNIEnv *env, jclass cls, jstring subject) {
    if (!have_context(env)) return;
    char *name = utf(env, subject);
    if (!name) return;
    pthread_mutex_lock(&mu);
    Subject *s = find_subject(name);
    if (s) {
        subject_free_at(s - subjects);
        save_db();
    }
    pthread_mutex_unlock(&mu);
    free(name);
}

JNIEXPORT jint JNICALL FN(getAllSubjectNamesJNI)(JNIEnv *env, jclass cls, jobjectArray out) {
    int n = 0;
    if (!have_context(env)) return 0;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < nsubjects; i++) {
        if (!put_slot(env, out, n, (*env)->NewStringUTF(env, subjects[i].name))) break;
        n++;
    }
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jint JNICALL FN(getAllRegisteredFacesForSubjectJNI)(JNIEnv *env, jclass cls, jstring subject, jobjectArray out) {
    if (!have_context(env)) return 0;
    char *name = utf(env, subject);
    int n = 0;
    pthread_mutex_lock(&mu);
    Subject *s = name ? find_subject(name) : NULL;
    for (int j = 0; s && j < s->n; j++) {
        Face *r = find_face(s->ids[j]);
        if (!r) continue;
        if (!put_slot(env, out, n, face_object(env, r))) break;
        n++;
    }
    pthread_mutex_unlock(&mu);
    free(name);
    return n;
}

/* results.set(authenticated, confidence in that decision): authenticated = score >= the level's
 * authentication threshold, confidence = score if authenticated, else 1 - score; score = best
 * similarity to the subject's faces (0 for an unknown subject). */
JNIEXPORT void JNICALL FN(authenticateFaceToSubjectJNI)(JNIEnv *env, jclass cls, jlong id, jstring subject, jobject results) {
    char *name = utf(env, subject);
    float score = 0, thr = 0;
    pthread_mutex_lock(&mu);
    Face *f = find_face(id);
    int ok = f && f->id >= 0 && f->has_template && n_auth > 0;
    if (ok) {
        Subject *s = name ? find_subject(name) : NULL;
        score = s ? subject_score(s, f) : 0;
        thr = threshold(auth_thr, n_auth);
    }
    pthread_mutex_unlock(&mu);
    free(name);
    if (!ok) {
        throw_new(env, n_auth ? "java/lang/IllegalArgumentException" : "java/lang/IllegalStateException",
                  n_auth ? "no face with a template has this id" : "engine not initialized");
        return;
    }
    jmethodID set = results ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, results), "set", "(ZF)V") : NULL;
    if (set) (*env)->CallVoidMethod(env, results, set, (jboolean)(score >= thr), score >= thr ? score : 1 - score);
}

/* The subject most similar to the face if it reaches the recognition threshold, else "". */
JNIEXPORT jstring JNICALL FN(suggestSubjectJNI)(JNIEnv *env, jclass cls, jlong id) {
    char *best = NULL;
    pthread_mutex_lock(&mu);
    Face *f = find_face(id);
    int ok = f && f->id >= 0 && f->has_template && n_rec > 0;
    if (ok) {
        float top = threshold(rec_thr, n_rec);
        for (int i = 0; i < nsubjects; i++) {
            float d = subject_score(&subjects[i], f);
            if (d >= top) { top = d; best = subjects[i].name; }
        }
        best = strdup(best ? best : "");
    }
    pthread_mutex_unlock(&mu);
    if (!ok) {
        throw_new(env, n_rec ? "java/lang/IllegalArgumentException" : "java/lang/IllegalStateException",
                  n_rec ? "no face with a template has this id" : "engine not initialized");
        return NULL;
    }
    jstring r = (*env)->NewStringUTF(env, best);
    free(best);
    return r;
}

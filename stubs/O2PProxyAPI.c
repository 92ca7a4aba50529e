/* Stand-in for O2PProxyAPI, the product's native proxy to its converter service: it turns plain text (txt, csv)
 * into PDF itself and applies no options. */
#include <jni.h>
#include <ctype.h>
#include <libgen.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CONVERTER(type, name) JNIEXPORT type JNICALL Java_com_obbetra_converter_Converter_##name
#define JOB_CALL(name) Java_com_obbetra_converter_Job_##name
#define JOB(type, name) JNIEXPORT type JNICALL JOB_CALL(name)
#define HANDLE JNIEnv *env, jclass c, jlong handle
#define THIS ((job *) handle)

typedef struct
{
    FILE *out, *pages, *info;
    char *pagesText, *infoText, *options, *metadata;
    size_t pagesSize, infoSize;
    int count, code;
    char text[512];
} job;

enum { UNKFORMAT = -2109666303, INVALIDOP, NOPAGES, APPERROR = -2109666293 };

static char *version;

static char *copy(JNIEnv *env, jstring s)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

static char *bytes(JNIEnv *env, jbyteArray array, size_t *n)
{
    *n = (*env)->GetArrayLength(env, array);
    char *data = malloc(*n + 1);
    (*env)->GetByteArrayRegion(env, array, 0, *n, (jbyte *) data);
    data[*n] = '\0';
    return data;
}

static jboolean fail(job *j, int code, const char *what, const char *name)
{
    j->code = code;
    snprintf(j->text, sizeof j->text, "%s: %s", what, name);
    return JNI_FALSE;
}

static void putString(FILE *f, const char *s, size_t n)
{
    fputc('(', f);
    for (size_t i = 0; i < n; i++)
        fprintf(f, strchr("()\\", s[i]) == NULL ? "%c" : s[i] ? "\\%c" : "\\000", s[i]);
    fputc(')', f);
}

static job *newJob(void)
{
    job *j = calloc(1, sizeof *j);
    j->metadata = calloc(1, 1);
    j->pages = open_memstream(&j->pagesText, &j->pagesSize);
    j->info = open_memstream(&j->infoText, &j->infoSize);
    return j;
}

static void freeJob(job *j)
{
    if (j->out != NULL)
        fclose(j->out);
    fclose(j->pages);
    fclose(j->info);
    free(j->pagesText);
    free(j->infoText);
    free(j->options);
    free(j->metadata);
    free(j);
}

/* data is NULL when the document can't be read; each page ends with a NUL */
static jboolean addDoc(job *j, const char *name, const char *data, size_t n)
{
    const char *dot = strrchr(name, '.');
    if (dot == NULL || (strcasecmp(dot, ".txt") && strcasecmp(dot, ".csv")))
        return fail(j, UNKFORMAT, "Unknown format", name);
    if (data == NULL)
        return fail(j, APPERROR, "Cannot read", name);
    size_t at = 0;
    do
    {
        fputs("BT /F1 10 Tf 12 TL 50 750 Td\n", j->pages);
        for (int line = 0; line < 60 && at < n; line++)
        {
            const char *end = memchr(data + at, '\n', n - at);
            size_t length = end != NULL ? (size_t) (end - data) - at : n - at;
            putString(j->pages, data + at, length);
            fputs(" Tj T*\n", j->pages);
            at += length + 1;
        }
        fputs("ET", j->pages);
        fputc('\0', j->pages);
        j->count++;
    }
    while (at < n);
    return JNI_TRUE;
}

JOB(jboolean, appendDoc)(HANDLE, jstring inputPath, jstring documentName)
{
    char *name = copy(env, inputPath), *data = NULL;
    FILE *f = fopen(name, "rb");
    size_t n = 0;
    if (f != NULL)
    {
        fseek(f, 0, SEEK_END);
        n = ftell(f);
        data = malloc(n + 1);
        rewind(f);
        n = fread(data, 1, n, f);
        fclose(f);
    }
    jboolean result = addDoc(THIS, name, data, n);
    free(data);
    free(name);
    return result;
}

JOB(jboolean, createOutput)(HANDLE, jstring outputPath)
{
    char *name = copy(env, outputPath);
    THIS->out = fopen(name, "wb");
    jboolean result = THIS->out != NULL ? JNI_TRUE : fail(THIS, APPERROR, "Cannot write", name);
    free(name);
    return result;
}

static void object(FILE *f, long *offsets, int id, const char *format, ...)
{
    va_list values;
    va_start(values, format);
    offsets[id] = ftell(f);
    fprintf(f, "%d 0 obj\n", id);
    vfprintf(f, format, values);
    fputs("\nendobj\n", f);
    va_end(values);
}

/* objects: 1 catalog, 2 pages, 3 info, 4 metadata, then each page and its contents */
JOB(jboolean, close)(HANDLE)
{
    job *j = THIS;
    if (j->out == NULL)
        return fail(j, INVALIDOP, "No output created", "close");
    if (j->count == 0)
        return fail(j, NOPAGES, "No document appended", "close");
    FILE *f = j->out;
    int objects = 5 + 2 * j->count;
    long offsets[objects];
    fflush(j->pages);
    fflush(j->info);
    fputs("%PDF-1.4\n", f);
    object(f, offsets, 1, "<< /Type /Catalog /Pages 2 0 R%s >>", *j->metadata ? " /Metadata 4 0 R" : "");
    offsets[2] = ftell(f);
    fputs("2 0 obj\n<< /Type /Pages /MediaBox [0 0 612 792] /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> /Kids [", f);
    for (int i = 5; i < objects; i += 2)
        fprintf(f, " %d 0 R", i);
    fprintf(f, " ] /Count %d >>\nendobj\n", j->count);
    object(f, offsets, 3, "<< /Producer (O2PProxyAPI stand-in %s)%s >>", version, j->infoText);
    object(f, offsets, 4, "<< /Type /Metadata /Subtype /XML /Length %zu >>\nstream\n%s\nendstream", strlen(j->metadata), j->metadata);
    char *page = j->pagesText;
    for (int i = 5; i < objects; i += 2, page += strlen(page) + 1)
    {
        object(f, offsets, i, "<< /Type /Page /Parent 2 0 R /Contents %d 0 R >>", i + 1);
        object(f, offsets, i + 1, "<< /Length %zu >>\nstream\n%s\nendstream", strlen(page), page);
    }
    long xref = ftell(f);
    fprintf(f, "xref\n0 %d\n0000000000 65535 f \n", objects);
    for (int i = 1; i < objects; i++)
        fprintf(f, "%010ld 00000 n \n", offsets[i]);
    fprintf(f, "trailer\n<< /Size %d /Root 1 0 R /Info 3 0 R >>\nstartxref\n%ld\n%%%%EOF\n", objects, xref);
    fclose(f);
    j->out = NULL;
    return JNI_TRUE;
}

JOB(jlong, createHandle)(HANDLE)
{
    return (jlong) newJob();
}

JOB(void, destroyHandle)(HANDLE)
{
    freeJob(THIS);
}

JOB(void, setOptions)(HANDLE, jstring options)
{
    free(THIS->options);
    THIS->options = copy(env, options);
}

JOB(void, setDocMetadata)(HANDLE, jbyteArray metaData)
{
    free(THIS->metadata);
    size_t n;
    THIS->metadata = bytes(env, metaData, &n);
}

JOB(jboolean, appendBytes)(HANDLE, jbyteArray buffer, jstring documentName)
{
    size_t n;
    char *data = bytes(env, buffer, &n), *name = copy(env, documentName);
    jboolean result = addDoc(THIS, name, data, n);
    free(data);
    free(name);
    return result;
}

JOB(jboolean, appendBytesWithParam)(HANDLE, jbyteArray buffer, jstring documentName, jobjectArray keys, jobjectArray values)
{
    if (!JOB_CALL(appendBytes)(env, c, handle, buffer, documentName))
        return JNI_FALSE;
    jmethodID toString = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
    for (jsize i = 0; i < (*env)->GetArrayLength(env, keys); i++)
    {
        char *key = copy(env, (*env)->GetObjectArrayElement(env, keys, i));
        char *value = copy(env, (*env)->CallObjectMethod(env, (*env)->GetObjectArrayElement(env, values, i), toString));
        fputs(" /", THIS->info);
        for (char *k = key; *k; k++)
            fprintf(THIS->info, isalnum((unsigned char) *k) ? "%c" : "#%02X", (unsigned char) *k);
        putString(THIS->info, value, strlen(value));
        free(key);
        free(value);
    }
    return JNI_TRUE;
}

JOB(void, getLastError)(HANDLE, jobject error)
{
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, error), "set", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, error, set, THIS->code, (*env)->NewStringUTF(env, THIS->text));
}

CONVERTER(void, initialize)(JNIEnv *env, jclass c, jstring v)
{
    version = copy(env, v);
}

CONVERTER(jlong, createHandle)(JNIEnv *env, jclass c, jstring type)
{
    return type == NULL || (*env)->GetStringLength(env, type) == 0 ? 0 : (jlong) copy(env, type);
}

CONVERTER(void, destroyHandle)(HANDLE)
{
    free((char *) handle);
}

CONVERTER(jstring, getKnownFileExtensions)(HANDLE)
{
    return (*env)->NewStringUTF(env, "txt;csv");
}

CONVERTER(void, process)(HANDLE, jstring input, jstring output, jstring options, jobject result)
{
    job *j = newJob();
    if (JOB_CALL(appendDoc)(env, c, (jlong) j, input, NULL) && JOB_CALL(createOutput)(env, c, (jlong) j, output))
        JOB_CALL(close)(env, c, (jlong) j);
    char *in = copy(env, input), *title = basename(in);
    if (strrchr(title, '.') != NULL)
        *strrchr(title, '.') = '\0';
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "set", "(ILjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, result, set, j->code, (*env)->NewStringUTF(env, j->text), (*env)->NewStringUTF(env, title));
    freeJob(j);
    free(in);
}

/*
 * Stand-in for the native TMS4Encrypt library (libTMS4Encrypt), which can't be had here.
 * Only the natives that the Java code calls are written. Its own file format, no real product's:
 * an .MS4 file is the media body, each byte at offset i XORed with key[i % keylength], followed
 * by a footer of exactly 1852 bytes: the ASCII line "MS4", then "name=value" lines, then zero
 * bytes. Names: key, url, watermark, userId, uuid, sellerId, sellerContentId, hint, companyCode,
 * policyType, endTime, count, serviceLevel, imei, mac, serial, customerKey; a missing one reads
 * "" or 0. Handles are heap pointers handed to Java as longs.
 * InitInstance stands for the library's own licence check: it refuses every key.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FOOTER_SIZE 1852
#define FIELD_COUNT 17

static const char *FIELD_NAMES[FIELD_COUNT] = { "key", "url", "watermark", "userId", "uuid",
	"sellerId", "sellerContentId", "hint", "companyCode", "policyType", "endTime", "count",
	"serviceLevel", "imei", "mac", "serial", "customerKey" };
enum { F_KEY, F_URL, F_WATERMARK, F_USERID, F_UUID, F_SELLERID, F_SELLERCONTENTID, F_HINT,
	F_COMPANYCODE, F_POLICYTYPE, F_ENDTIME, F_COUNT, F_SERVICELEVEL, F_IMEI, F_MAC, F_SERIAL,
	F_CUSTOMERKEY };

typedef struct {
	char path[4096];
	char fields[FIELD_COUNT][FOOTER_SIZE];
	long long bodySize;
} Policy;

typedef struct {
	FILE *fp;
	char key[FOOTER_SIZE];
	size_t keyLength;
	long long bodySize;
	long long position;
} Ms4File;

typedef struct {
	char key[FOOTER_SIZE];
	size_t keyLength;
	long long bodySize;
} Context;

/* Reads the footer's fields; 0 when it is a footer of this format. */
static int parseFooter(const char *footer, char fields[FIELD_COUNT][FOOTER_SIZE])
{
	char text[FOOTER_SIZE + 1];
	memcpy(text, footer, FOOTER_SIZE);
	text[FOOTER_SIZE] = 0;
	if (strncmp(text, "MS4\n", 4) != 0) return 8;
	memset(fields, 0, FIELD_COUNT * FOOTER_SIZE);
	char *line = text + 4;
	while (*line) {
		char *end = strchr(line, '\n');
		if (end) *end = 0;
		char *eq = strchr(line, '=');
		if (eq) {
			*eq = 0;
			for (int i = 0; i < FIELD_COUNT; i++)
				if (strcmp(line, FIELD_NAMES[i]) == 0) strcpy(fields[i], eq + 1);
		}
		if (!end) break;
		line = end + 1;
	}
	return 0;
}

static void copyString(JNIEnv *env, jstring value, char *out, size_t size)
{
	out[0] = 0;
	if (value == NULL) return;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static void setHandle(JNIEnv *env, jlongArray out, void *handle)
{
	jlong value = (jlong)(intptr_t)handle;
	(*env)->SetLongArrayRegion(env, out, 0, 1, &value);
}

static int fieldInt(Policy *policy, int field)
{
	return (int)strtol(policy->fields[field], NULL, 0);
}

/* Opens the file and reads its footer into a new policy; 0 on success. */
static int loadPolicy(JNIEnv *env, jstring path, Policy **out)
{
	Policy *policy = calloc(1, sizeof(Policy));
	copyString(env, path, policy->path, sizeof(policy->path));
	FILE *fp = fopen(policy->path, "rb");
	if (fp == NULL) { free(policy); return 2; }
	char footer[FOOTER_SIZE];
	int result = 8;
	if (fseek(fp, 0, SEEK_END) == 0 && ftell(fp) >= FOOTER_SIZE) {
		policy->bodySize = ftell(fp) - FOOTER_SIZE;
		fseek(fp, policy->bodySize, SEEK_SET);
		if (fread(footer, 1, FOOTER_SIZE, fp) == FOOTER_SIZE) result = parseFooter(footer, policy->fields);
	}
	fclose(fp);
	if (result != 0) { free(policy); return result; }
	*out = policy;
	return 0;
}

static int differs(JNIEnv *env, jstring given, const char *expected)
{
	char text[FOOTER_SIZE];
	copyString(env, given, text, sizeof(text));
	return strcmp(text, expected) != 0;
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EReadPolicy(JNIEnv *env, jclass cls,
	jstring path, jstring imei, jstring mac, jint time, jlongArray out)
{
	Policy *policy;
	int result = loadPolicy(env, path, &policy);
	if (result != 0) return result;
	int hint = fieldInt(policy, F_HINT);
	if ((hint & 0x08) && differs(env, imei, policy->fields[F_IMEI])) result = 11;
	else if ((hint & 0x10) && differs(env, mac, policy->fields[F_MAC])) result = 12;
	else if ((fieldInt(policy, F_POLICYTYPE) & 4) && time > fieldInt(policy, F_ENDTIME)) result = 17;
	if (result != 0) { free(policy); return result; }
	setHandle(env, out, policy);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EReadPolicyEx(JNIEnv *env, jclass cls,
	jstring path, jstring sdCid, jstring key, jint time, jlongArray out)
{
	Policy *policy;
	int result = loadPolicy(env, path, &policy);
	if (result != 0) return result;
	int hint = fieldInt(policy, F_HINT);
	if ((hint & 0x40) && differs(env, sdCid, policy->fields[F_SERIAL])) result = 103;
	else if (policy->fields[F_CUSTOMERKEY][0] && differs(env, key, policy->fields[F_CUSTOMERKEY])) result = 22;
	else if ((fieldInt(policy, F_POLICYTYPE) & 4) && time > fieldInt(policy, F_ENDTIME)) result = 17;
	if (result != 0) { free(policy); return result; }
	setHandle(env, out, policy);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EReadPolicyClose(JNIEnv *env, jclass cls, jlong handle)
{
	free((Policy *)(intptr_t)handle);
	return 0;
}

#define STRING_GETTER(NAME, FIELD) \
JNIEXPORT jstring JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EGet##NAME(JNIEnv *env, jclass cls, jlong handle) \
{ return (*env)->NewStringUTF(env, ((Policy *)(intptr_t)handle)->fields[FIELD]); }
#define INT_GETTER(NAME, FIELD) \
JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EGet##NAME(JNIEnv *env, jclass cls, jlong handle) \
{ return fieldInt((Policy *)(intptr_t)handle, FIELD); }

STRING_GETTER(Url, F_URL)
STRING_GETTER(Watermark, F_WATERMARK)
STRING_GETTER(UserId, F_USERID)
STRING_GETTER(Uuid, F_UUID)
STRING_GETTER(SellerId, F_SELLERID)
STRING_GETTER(SellerContentId, F_SELLERCONTENTID)
INT_GETTER(Hint, F_HINT)
INT_GETTER(CompanyCode, F_COMPANYCODE)
INT_GETTER(PolicyType, F_POLICYTYPE)
INT_GETTER(EndTime, F_ENDTIME)
INT_GETTER(PolicyCount, F_COUNT)
INT_GETTER(ServiceLevel, F_SERVICELEVEL)

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EOpenFile(JNIEnv *env, jclass cls, jlong handle, jlongArray out)
{
	Policy *policy = (Policy *)(intptr_t)handle;
	Ms4File *file = calloc(1, sizeof(Ms4File));
	file->fp = fopen(policy->path, "rb");
	if (file->fp == NULL) { free(file); return 2; }
	strcpy(file->key, policy->fields[F_KEY]);
	file->keyLength = strlen(file->key);
	file->bodySize = policy->bodySize;
	setHandle(env, out, file);
	return 0;
}

static void xorKey(jbyte *bytes, long long count, long long position, const char *key, size_t keyLength)
{
	if (keyLength == 0) return;
	for (long long i = 0; i < count; i++) bytes[i] ^= key[(position + i) % keyLength];
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EReadFile(JNIEnv *env, jclass cls, jbyteArray buf, jint size, jlong handle)
{
	Ms4File *file = (Ms4File *)(intptr_t)handle;
	long long count = file->bodySize - file->position;
	if (count > size) count = size;
	if (count <= 0) return 0;
	jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
	fseek(file->fp, file->position, SEEK_SET);
	count = fread(bytes, 1, count, file->fp);
	xorKey(bytes, count, file->position, file->key, file->keyLength);
	(*env)->ReleaseByteArrayElements(env, buf, bytes, 0);
	file->position += count;
	return (jint)count;
}

JNIEXPORT jlong JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4ESeekFile(JNIEnv *env, jclass cls, jlong handle, jlong offset, jint origin)
{
	Ms4File *file = (Ms4File *)(intptr_t)handle;
	long long base = origin == 1 ? file->position : origin == 2 ? file->bodySize : 0;
	long long position = base + offset;
	if (position < 0 || position > file->bodySize) return -1;
	file->position = position;
	return position;
}

JNIEXPORT jlong JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4ETellFile(JNIEnv *env, jclass cls, jlong handle)
{
	return ((Ms4File *)(intptr_t)handle)->position;
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4ECloseFile(JNIEnv *env, jclass cls, jlong handle)
{
	Ms4File *file = (Ms4File *)(intptr_t)handle;
	fclose(file->fp);
	free(file);
	return 0;
}

static int createContext(JNIEnv *env, jbyteArray footer, jlong size, jstring customerKey, int checkKey, jlongArray out)
{
	char fields[FIELD_COUNT][FOOTER_SIZE];
	if (footer == NULL || (*env)->GetArrayLength(env, footer) < FOOTER_SIZE) return 8;
	char bytes[FOOTER_SIZE];
	(*env)->GetByteArrayRegion(env, footer, 0, FOOTER_SIZE, (jbyte *)bytes);
	if (parseFooter(bytes, fields) != 0) return 8;
	if (checkKey && fields[F_CUSTOMERKEY][0] && differs(env, customerKey, fields[F_CUSTOMERKEY])) return 22;
	Context *context = calloc(1, sizeof(Context));
	strcpy(context->key, fields[F_KEY]);
	context->keyLength = strlen(context->key);
	context->bodySize = size;
	setHandle(env, out, context);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4ECreateContext(JNIEnv *env, jclass cls, jbyteArray footer, jlong size, jlongArray out)
{
	return createContext(env, footer, size, NULL, 0, out);
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4ECreateContextEx(JNIEnv *env, jclass cls, jbyteArray footer, jlong size,
	jstring customerKey, jstring address, jlong hint, jlongArray out)
{
	return createContext(env, footer, size, customerKey, 1, out);
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4ECloseContext(JNIEnv *env, jclass cls, jlong handle)
{
	free((Context *)(intptr_t)handle);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EEncryptContext(JNIEnv *env, jclass cls, jbyteArray buf, jint size, jlong handle, jlong pos)
{
	Context *context = (Context *)(intptr_t)handle;
	if (context == NULL || size <= 0) return 9;
	long long count = context->bodySize - pos;
	if (count > size) count = size;
	if (count <= 0) return 0;
	jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
	xorKey(bytes, count, pos, context->key, context->keyLength);
	(*env)->ReleaseByteArrayElements(env, buf, bytes, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4ESetCEK(JNIEnv *env, jclass cls, jlong handle, jlongArray out, jstring text)
{
	Policy *policy = (Policy *)(intptr_t)handle;
	copyString(env, text, policy->fields[F_KEY], FOOTER_SIZE);
	setHandle(env, out, policy);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvilia_tms4encrypt_TMS4Encrypt_TMS4EInitInstance(JNIEnv *env, jclass cls, jstring key)
{
	return 104;
}

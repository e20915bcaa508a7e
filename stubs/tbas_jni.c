/* Stand-in for the maker's libTBASClientJNI: the JNI functions of TBASCli's natives, on top of
   libTBASClient. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include "tbas_client.h"

typedef struct {
    int fd;
} client;

/* A handle is its client's address: above 0, as TBASClient needs. */
#define FN(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_com_jalvirex_tbascli_TBASCli_TBASCLI_1##name(JNIEnv *env, jclass cls, jlong h, ##__VA_ARGS__)
#define C ((client *)(intptr_t)h)

JNIEXPORT jlong JNICALL Java_com_jalvirex_tbascli_TBASCli_TBASCLI_1Init(JNIEnv *env, jclass cls)
{
    client *c = calloc(1, sizeof(client));
    if (c)
        c->fd = -1;
    return (jlong)(intptr_t)c;
}

FN(jint, Exit)
{
    free(C);
    return 0;
}

FN(jint, GetVersion)
{
    return tbas_version();
}

/* Stand-in for the maker's libTBASClientJNI: the JNI functions of TBASCli's natives, keeping each
   handle's request and answer, on top of libTBASClient. */
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "tbas_client.h"

typedef struct {
    char **v;
    int n;
} strings;

typedef struct {
    char *host, *key;
    int port, fd, timeout, err;
    int head[5]; // branch, func, sender, row_of_field, row_on_max
    char msg[256];
    strings fields, values;
    tbas_msg answer;
    char **set; // the current data set in the answer
    int rec;
} client;

/* A handle is its client's address, above 0 as TBASClient needs. */
#define FN(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_com_jalvirex_tbascli_TBASCli_TBASCLI_1##name(JNIEnv *env, jclass cls, jlong h, ##__VA_ARGS__)
#define C ((client *)h)

static char *copy(JNIEnv *env, jstring s)
{
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return d;
}

static jstring str(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void push(strings *l, char *s)
{
    l->v = realloc(l->v, (l->n + 1) * sizeof(char *));
    l->v[l->n++] = s;
}

static void clear(strings *l)
{
    while (l->n > 0)
        free(l->v[--l->n]);
}

/* Sets the error the client reports and returns its number. */
static int fail(client *c, int no, const char *msg)
{
    c->err = no;
    snprintf(c->msg, sizeof c->msg, "%s", msg);
    return no;
}

static void hang_up(client *c)
{
    if (c->fd >= 0)
        close(c->fd);
    c->fd = -1;
}

static void drop_answer(client *c)
{
    tbas_free(&c->answer);
    c->set = NULL;
}

static int open_connection(client *c)
{
    hang_up(c);
    c->fd = tbas_open(c->host ? c->host : "", c->port, c->timeout);
    return c->fd < 0 ? fail(c, errno, strerror(errno)) : fail(c, 0, "");
}

/* Sends a request and reads its answer (see tbas_client.h). */
static int exchange(client *c, char **v, int n)
{
    drop_answer(c);
    if (c->fd < 0)
        return fail(c, ENOTCONN, "not connected to the server");
    if (tbas_write(c->fd, v, n) || tbas_read(c->fd, &c->answer)) {
        if (errno == EAGAIN)
            fail(c, ETIMEDOUT, "receive timed out");
        else
            fail(c, errno, strerror(errno));
        // A late answer would be taken for the next one's
        hang_up(c);
        return c->err;
    }
    return fail(c, atoi(c->answer.v[0]), c->answer.v[1]);
}

static int nsets(client *c)
{
    return c->answer.n > 3 ? atoi(c->answer.v[3]) : 0;
}

/* A data set: its name, field count, fields, record count, then the values row by row. */
static int nfields(char **set)
{
    return atoi(set[1]);
}

static int nrecords(char **set)
{
    return atoi(set[2 + nfields(set)]);
}

static int select_set(client *c, int i)
{
    char **set = c->answer.v + 4;
    if (i < 0 || i >= nsets(c))
        return -1;
    while (i-- > 0)
        set += 3 + nfields(set) * (1 + nrecords(set));
    c->set = set;
    c->rec = 0;
    return 0;
}

static int move(client *c, int rec)
{
    if (!c->set || rec < 0 || rec >= nrecords(c->set))
        return -1;
    c->rec = rec;
    return 0;
}

/* The current record's value of a field, NULL when there is none. */
static char *field(client *c, JNIEnv *env, jstring name)
{
    char **set = c->set, *n = copy(env, name), *value = NULL;
    for (int i = 0; set && c->rec < nrecords(set) && i < nfields(set); i++)
        if (!strcmp(set[2 + i], n))
            value = set[3 + nfields(set) * (1 + c->rec) + i];
    free(n);
    return value;
}

JNIEXPORT jlong JNICALL Java_com_jalvirex_tbascli_TBASCli_TBASCLI_1Init(JNIEnv *env, jclass cls)
{
    client *c = calloc(1, sizeof(client));
    if (c) {
        c->fd = -1;
        c->timeout = 10000;
    }
    return (jlong)c;
}

FN(void, FreePack)
{
    drop_answer(C);
    clear(&C->fields);
    clear(&C->values);
}

FN(jint, Exit)
{
    hang_up(C);
    Java_com_jalvirex_tbascli_TBASCli_TBASCLI_1FreePack(env, cls, h);
    free(C->fields.v);
    free(C->values.v);
    free(C->host);
    free(C->key);
    free(C);
    return 0;
}

FN(jint, GetVersion)
{
    return 1;
}

FN(void, SetConnect, jstring host, jint port)
{
    free(C->host);
    C->host = copy(env, host);
    C->port = port;
}

FN(void, SetHead, jint branch, jint func)
{
    C->head[0] = branch;
    C->head[1] = func;
}

FN(void, SetSenderId, jint sender)
{
    C->head[2] = sender;
}

FN(void, SetRange, jint row_of_field, jint row_on_max)
{
    C->head[3] = row_of_field;
    C->head[4] = row_on_max;
}

FN(void, SetKey, jstring key)
{
    free(C->key);
    C->key = copy(env, key);
}

FN(void, AddField, jstring name)
{
    push(&C->fields, copy(env, name));
}

FN(void, AddValue, jstring value)
{
    push(&C->values, copy(env, value));
}

FN(jint, Connect)
{
    return open_connection(C);
}

FN(jint, Connectx, jstring token, jstring password)
{
    char *v[] = {"LOGIN", copy(env, token), copy(env, password)};
    int r = open_connection(C);
    if (!r)
        r = exchange(C, v, 3);
    if (r)
        hang_up(C);
    drop_answer(C);
    free(v[1]);
    free(v[2]);
    return r;
}

FN(void, SetRecvTimeout, jint timeout)
{
    C->timeout = timeout;
    if (C->fd >= 0)
        tbas_set_timeout(C->fd, timeout);
}

FN(jint, GetRecvTimeout)
{
    return C->timeout;
}

FN(jint, CallServer)
{
    client *c = C;
    int nf = c->fields.n, n = 8 + nf + c->values.n, r;
    char text[6][12], **v = malloc(n * sizeof(char *));
    v[0] = "CALL";
    for (int i = 0; i < 6; i++) {
        snprintf(text[i], sizeof text[i], "%d", i < 5 ? c->head[i] : nf);
        v[i + 1] = text[i];
    }
    v[7] = c->key ? c->key : "";
    memcpy(v + 8, c->fields.v, nf * sizeof(char *));
    memcpy(v + 8 + nf, c->values.v, c->values.n * sizeof(char *));
    r = exchange(c, v, n);
    free(v);
    if (!r)
        select_set(c, 0);
    return r;
}

FN(jint, GetErrorNo)
{
    return C->err;
}

FN(jstring, GetErrorMsg)
{
    return str(env, C->msg);
}

FN(jint, GetDataSetCount)
{
    return nsets(C);
}

FN(jint, SetCurDataSet, jint index)
{
    return select_set(C, index);
}

FN(jstring, GetDataSetName)
{
    return str(env, C->set ? C->set[0] : NULL);
}

FN(jint, GetSenderId)
{
    return C->answer.n > 2 ? atoi(C->answer.v[2]) : 0;
}

FN(jint, GetRecordCount)
{
    return C->set ? nrecords(C->set) : 0;
}

FN(jint, Move, jint rec)
{
    return move(C, rec);
}

FN(jint, MoveBegin)
{
    return move(C, 0);
}

FN(jint, Next)
{
    return move(C, C->rec + 1);
}

FN(jint, GetFieldCount)
{
    return C->set ? nfields(C->set) : 0;
}

FN(jstring, GetFieldName, jint index)
{
    char **set = C->set;
    return str(env, set && index >= 0 && index < nfields(set) ? set[2 + index] : NULL);
}

FN(jint, FieldLenByName, jstring name)
{
    char *value = field(C, env, name);
    return value ? strlen(value) : -1;
}

FN(jstring, FieldByName, jstring name)
{
    return str(env, field(C, env, name));
}

FN(jint, DisConnect)
{
    if (C->fd < 0)
        return fail(C, ENOTCONN, "not connected to the server");
    hang_up(C);
    return 0;
}

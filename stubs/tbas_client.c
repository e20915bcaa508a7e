/* Stand-in for the maker's libTBASClient: see tbas_client.h. */
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include "tbas_client.h"

int tbas_open(const char *host, int port, int timeout_ms)
{
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *list, *a;
    char service[12];
    int fd = -1;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &list)) {
        errno = EHOSTUNREACH;
        return -1;
    }
    // A name such as localhost may stand for several addresses: take the first that answers
    for (a = list; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen)) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(list);
    if (fd >= 0)
        tbas_set_timeout(fd, timeout_ms);
    return fd;
}

/* 0 waits for ever. */
void tbas_set_timeout(int fd, int timeout_ms)
{
    struct timeval tv = {timeout_ms / 1000, timeout_ms % 1000 * 1000};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

static int whole(int fd, char *p, size_t n, int writing)
{
    while (n > 0) {
        // A peer that hung up must not kill the JVM with SIGPIPE
        ssize_t k = writing ? send(fd, p, n, MSG_NOSIGNAL) : recv(fd, p, n, 0);
        if (k <= 0) {
            if (k == 0)
                errno = ECONNRESET;
            return -1;
        }
        p += k;
        n -= k;
    }
    return 0;
}

int tbas_write(int fd, char **v, int n)
{
    uint32_t len = 0;
    for (int i = 0; i < n; i++)
        len += strlen(v[i]) + 1;
    char *buf = malloc(len + 4), *p = buf + 4;
    *(uint32_t *)buf = htonl(len);
    for (int i = 0; i < n; i++)
        p = stpcpy(p, v[i]) + 1;
    int r = whole(fd, buf, len + 4, 1);
    free(buf);
    return r;
}

int tbas_read(int fd, tbas_msg *m)
{
    uint32_t len;
    memset(m, 0, sizeof *m);
    if (whole(fd, (char *)&len, 4, 0))
        return -1;
    len = ntohl(len);
    m->buf = malloc(len + 1);
    m->buf[len] = 0;
    if (whole(fd, m->buf, len, 0)) {
        tbas_free(m);
        return -1;
    }
    for (char *p = m->buf; p < m->buf + len; p += strlen(p) + 1) {
        m->v = realloc(m->v, (m->n + 1) * sizeof(char *));
        m->v[m->n++] = p;
    }
    return 0;
}

void tbas_free(tbas_msg *m)
{
    free(m->buf);
    free(m->v);
    memset(m, 0, sizeof *m);
}

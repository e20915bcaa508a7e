/* Stand-in for the TBAS server and its sign-in, for tests and tries on this machine: every answer
   is made from its request. Usage: tbas-server PORT TOKEN PASSWORD (port 0 picks a free one);
   the first line it prints is the port. */
#include <arpa/inet.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "tbas_client.h"

/* The data set holds the values in rows of nfields, from row_of_field on, at most row_on_max
   rows (0: no limit). */
static void call(int fd, char **v, int n)
{
    int nf = atoi(v[6]), first = atoi(v[4]), most = atoi(v[5]);
    int rows = nf > 0 ? (n - 8 - nf) / nf : 0; // all the rows the request holds
    char count[12], **a = malloc((n + 16) * sizeof(char *));
    char *head[] = {"0", "", v[3], "2", "head", "3", "branch_no", "func_no", "key", "1",
                    v[1], v[2], v[7], "data", v[6]};
    first = first > 0 ? first : 0;
    rows = rows > first ? rows - first : 0;
    if (most > 0 && rows > most)
        rows = most;
    snprintf(count, sizeof count, "%d", rows);
    memcpy(a, head, sizeof head);
    memcpy(a + 15, v + 8, nf * sizeof(char *));
    a[15 + nf] = count;
    memcpy(a + 16 + nf, v + 8 + nf + first * nf, rows * nf * sizeof(char *));
    tbas_write(fd, a, 16 + nf + rows * nf);
    free(a);
}

static void serve(int fd, const char *token, const char *password)
{
    tbas_msg m;
    while (tbas_read(fd, &m) == 0) {
        if (m.n == 3 && !strcmp(m.v[0], "LOGIN")) {
            int ok = !strcmp(m.v[1], token) && !strcmp(m.v[2], password);
            // 13 is EACCES
            char *a[] = {ok ? "0" : "13", ok ? "" : "sign-in refused: wrong token or password"};
            tbas_write(fd, a, 2);
        } else if (m.n >= 8 && !strcmp(m.v[0], "CALL")) {
            call(fd, m.v, m.n);
        } else {
            return;
        }
        tbas_free(&m);
    }
}

int main(int argc, char **argv)
{
    struct sockaddr_in addr = {.sin_family = AF_INET};
    socklen_t len = sizeof addr;
    int s = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    addr.sin_port = htons(atoi(argv[1]));
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(s, (struct sockaddr *)&addr, len) || listen(s, 16)
            || getsockname(s, (struct sockaddr *)&addr, &len)) {
        perror("tbas-server");
        return 1;
    }
    printf("%d\n", ntohs(addr.sin_port));
    fflush(stdout);
    signal(SIGCHLD, SIG_IGN); // children reap themselves
    for (;;) {
        int fd = accept(s, NULL, NULL);
        if (fd >= 0 && fork() == 0) {
            close(s);
            serve(fd, argv[2], argv[3]);
            _exit(0);
        }
        close(fd);
    }
}

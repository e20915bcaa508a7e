/* Stand-in for the maker's libTBASClient: the wire side of the client, shared by the server
   stand-in. A message is a 4-byte big-endian length, then as many bytes of NUL-terminated strings:
   a sign-in: LOGIN token password; answered: error number, error text.
   a call: CALL branch func sender row_of_field row_on_max nfields key fields... values...;
   answered: error number, error text, sender, the number of data sets, then for each its name,
   field count, fields, record count and values row by row. */
typedef struct {
    char *buf, **v;
    int n;
} tbas_msg;

/* Each gives -1 with errno set on failure; EAGAIN when a read timed out. */
int tbas_open(const char *host, int port, int timeout_ms);
void tbas_set_timeout(int fd, int timeout_ms);
int tbas_write(int fd, char **v, int n);
int tbas_read(int fd, tbas_msg *m);
void tbas_free(tbas_msg *m);

/* Stand-in for the maker's libTBASClient, the client's own library under the JNI one. */
#ifndef TBAS_CLIENT_H
#define TBAS_CLIENT_H

int tbas_version(void);

#endif

/* Stand-in for the maker's libTBASClient, the client's own library under the JNI one. */
#include "tbas_client.h"

int tbas_version(void)
{
    return 1;
}

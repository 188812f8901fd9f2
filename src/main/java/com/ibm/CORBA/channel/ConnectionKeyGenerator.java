package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;

/**
 * Yields, in order of preference, the keys (target addresses) an outbound connection for one
 * request may be made with. The transport tries them one after the other until a connect works.
 */
public interface ConnectionKeyGenerator
{
    /** The next key to try, or null when none is left. */
    GIOPConnectionKey getNextKey();
}

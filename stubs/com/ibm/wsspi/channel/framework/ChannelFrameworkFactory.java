// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.framework;

/** Gives the one ChannelFramework of the process. */
public final class ChannelFrameworkFactory {

    private static final ChannelFramework FRAMEWORK = new ChannelFramework();

    private ChannelFrameworkFactory() {
    }

    public static ChannelFramework getChannelFramework() {
        return FRAMEWORK;
    }
}

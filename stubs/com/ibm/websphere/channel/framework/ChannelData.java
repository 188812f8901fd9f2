// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.websphere.channel.framework;

import java.util.Map;

/** The definition of a channel: name, factory type and property bag. */
public class ChannelData {

    private final String name;

    private final Class<?> factoryType;

    private final Map<String, Object> propertyBag;

    public ChannelData(String name, Class<?> factoryType, Map<String, Object> propertyBag) {
        this.name = name;
        this.factoryType = factoryType;
        this.propertyBag = propertyBag;
    }

    public String getName() {
        return name;
    }

    /** The ChannelFactory class that makes this channel. */
    public Class<?> getFactoryType() {
        return factoryType;
    }

    /** The channel's properties; the same live map each time, which the channel reads when it starts. */
    public Map<String, Object> getPropertyBag() {
        return propertyBag;
    }

    public String toString() {
        return "ChannelData[" + name + ", " + factoryType.getName() + "]";
    }
}

// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.websphere.channel.framework;

/** The definition of a chain group: a name for a set of chains started and stopped together. */
public class ChainGroupData {

    private final String name;

    private final ChainData[] chains;

    public ChainGroupData(String name, ChainData[] chains) {
        this.name = name;
        this.chains = chains;
    }

    public ChainData[] getChains() {
        return chains.clone();
    }

    public String toString() {
        return "ChainGroupData[" + name + ", " + chains.length + " chains]";
    }
}

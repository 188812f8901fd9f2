package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;

/**
 * Marshalling strategies that vary with the vendor of the partner ORB. The ORB holds one Interop
 * with its settings; every stream gets a partner-specific one from createPartnerSpecificInterop.
 * A stream asks for it while it is being built, before its connection is known, so the partner
 * is only queried when a strategy is used.
 */
public class Interop
{
    private static final String CLASS = Interop.class.getName();

    /** Strategies of a stream not created by this ORB: all off. */
    public static final Interop NO_IBM_ORB = new Interop(null);

    /**
     * Repository ids in the char code set instead of ISO 8859-1, non-Latin-1 characters kept
     * unescaped on the wire (com.ibm.CORBA.UseAlternativeRepIDEncoding). Applied to partners that
     * are not this ORB; releases of this ORB always use the standard encoding.
     */
    public final Strategy useAlternativeRepIDEncoding;

    private final org.omg.CORBA.ORB orb;

    /** ORB-wide setting, filled in by readProperties. */
    private boolean alternativeRepIDEncoding = false;

    /** The ORB-wide interop a partner-specific one reads its settings from, or null. */
    private final Interop parent;

    private final PartnerVersion partner;

    public Interop(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
        this.parent = null;
        this.partner = null;
        this.useAlternativeRepIDEncoding = new Strategy() {
            public boolean inUse()
            {
                // Read on each call, so a value set by readProperties after construction takes
                // effect.
                return alternativeRepIDEncoding;
            }
        };
    }

    private Interop(Interop parent, PartnerVersion partner)
    {
        this.orb = parent.orb;
        this.parent = parent;
        this.partner = partner;
        this.useAlternativeRepIDEncoding = new Strategy() {
            public boolean inUse()
            {
                // Settings come from the parent, so one readProperties on the ORB-wide interop
                // governs every stream. A partner of major 0 (another vendor) or no partner at all
                // gets the strategy.
                return Interop.this.parent.alternativeRepIDEncoding
                        && (Interop.this.partner == null || Interop.this.partner.getPartnerMajor() == 0);
            }
        };
    }

    /** Reads the interop settings from the ORB's properties. */
    public void readProperties()
    {
        if (orb instanceof com.ibm.CORBA.iiop.ORB)
        {
            String value = ((com.ibm.CORBA.iiop.ORB) orb).getProperty("com.ibm.CORBA.UseAlternativeRepIDEncoding");
            // Only "true", ignoring case and surrounding blanks, turns it on; a missing or other
            // value leaves it off.
            alternativeRepIDEncoding = value != null && Boolean.valueOf(value.trim()).booleanValue();
            if (alternativeRepIDEncoding)
                Trc.info("UseAlternativeRepIDEncoding=true", CLASS, "readProperties:70");
        }
    }

    /** Strategies for the given partner; the partner is not queried here. */
    public Interop createPartnerSpecificInterop(PartnerVersion partner)
    {
        // NO_IBM_ORB has no ORB settings to read, so it stays all-off for every partner.
        if (this == NO_IBM_ORB)
            return this;
        // A partner-specific interop always points at the ORB-wide one, never at another
        // partner-specific one, so chains stay one level deep.
        return new Interop(parent != null ? parent : this, partner);
    }

    /** One interop choice. */
    public abstract static class Strategy
    {
        public abstract boolean inUse();
    }
}

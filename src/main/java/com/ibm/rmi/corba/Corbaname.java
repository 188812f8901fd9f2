/*
 * Splits a corbaname URL at the first '#'. The part before it is parsed as a corbaloc address
 * list, whose empty key becomes the naming service key. The part after it is %xx-decoded into a
 * stringified name. resolve first resolves the corbaloc part to a context object, then, when a
 * name is present, parses it into name components and resolves them in that context.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;

import java.util.ArrayList;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming._NamingContextStub;

/**
 * A corbaname URL: <code>corbaname:&lt;corbaloc addresses&gt;[/&lt;key&gt;][#&lt;string name&gt;]</code>.
 * The corbaloc part names a naming context (key "NameService" by default); the string name (INS
 * syntax: components split by '/', id and kind by '.', '\' escapes) is resolved in it. No string
 * name gives the context itself.
 */
public class Corbaname extends Corbaloc
{
    private final String name;

    public Corbaname(String s)
    {
        // locPart runs before the super call because that call must be the first statement; it
        // strips the "corbaname:" prefix and the fragment.
        super(s, locPart(s), true);
        int hash = s.indexOf('#');
        name = (hash < 0) ? "" : new String(decode(s.substring(hash + 1)), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String locPart(String s)
    {
        int hash = s.indexOf('#');
        return s.substring("corbaname:".length(), hash < 0 ? s.length() : hash);
    }

    public org.omg.CORBA.Object resolve(ORB orb)
    {
        org.omg.CORBA.Object ctx = super.resolve(orb);
        if (name.length() == 0)
            return ctx;
        NamingContext nc;
        if (ctx instanceof NamingContext)
        {
            nc = (NamingContext) ctx;
        } else
        {
            // A reference not already typed as a naming context gets a stub that shares its
            // delegate, so calls reach the same object without a narrow.
            _NamingContextStub stub = new _NamingContextStub();
            stub._set_delegate(((ObjectImpl) ctx)._get_delegate());
            nc = stub;
        }
        try
        {
            return nc.resolve(toName(name));
        } catch (org.omg.CORBA.UserException e)
        {
            BAD_PARAM ex = new BAD_PARAM("Cannot resolve " + name + ": " + e,
                                         MinorCodes.INS_OTHER, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Parses an INS stringified name.
     */
    static NameComponent[] toName(String s)
    {
        ArrayList result = new ArrayList();
        StringBuilder id = new StringBuilder();
        StringBuilder kind = null;
        // The loop runs one step past the end with a sentinel '/' so the last component is
        // emitted; "a.b/c" yields (a, b) then (c, ""), and only the first unescaped '.' starts the
        // kind, so "a.b.c" gives kind "b.c".
        for (int i = 0; i <= s.length(); i++)
        {
            char c = (i < s.length()) ? s.charAt(i) : '/';
            if (c == '\\' && i + 1 < s.length())
            {
                (kind == null ? id : kind).append(s.charAt(++i));
            } else if (c == '/')
            {
                // An empty component, as in "a//b" or a trailing '/', is rejected, while ".k"
                // passes and gives id "" and kind k.
                if (id.length() == 0 && kind == null)
                    throw new BAD_PARAM("Bad stringified name " + s, MinorCodes.INS_BAD_SCHEME_SPECIFIC_PART,
                                        CompletionStatus.COMPLETED_NO);
                result.add(new NameComponent(id.toString(), kind == null ? "" : kind.toString()));
                id = new StringBuilder();
                kind = null;
            } else if (c == '.' && kind == null)
            {
                kind = new StringBuilder();
            } else
            {
                (kind == null ? id : kind).append(c);
            }
        }
        return (NameComponent[]) result.toArray(new NameComponent[result.size()]);
    }
}

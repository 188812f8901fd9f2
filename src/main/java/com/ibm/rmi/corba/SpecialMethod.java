package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTF_REPOS;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.RepositoryHelper;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

/**
 * The CORBA::Object operations that a server answers itself rather than passing to the servant's
 * skeleton: _is_a, _non_existent (GIOP 1.0/1.1 name _not_existent) and _interface. The servant is
 * a POA Servant, or an ObjectImpl connected with ORB.connect.
 */
public abstract class SpecialMethod {
    private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

    /**
     * This map is filled only in the static initializer and is only read after that.
     */
    private static final Map methods = new HashMap();

    static {
        SpecialMethod nonExistent = new NonExistent();
        methods.put("_is_a", new IsA());
        methods.put("_non_existent", nonExistent);
        // Both spellings share one instance.
        methods.put("_not_existent", nonExistent);
        methods.put("_interface", new GetInterface());
    }

    public static boolean isSpecialMethod(String name) {
        return methods.containsKey(name);
    }

    /**
     * Returns null for any name that isSpecialMethod rejects.
     */
    public static SpecialMethod getSpecialMethod(String name) {
        return (SpecialMethod) methods.get(name);
    }

    /**
     * Reads the arguments from the request, runs the operation for the servant and returns the
     * reply with the result written.
     */
    public abstract ServerResponse invoke(Object servant, ServerRequestImpl request);

    /**
     * Looks the repository id up in the ORB's InterfaceRepository. INTF_REPOS when the ORB has none.
     */
    public static org.omg.CORBA.Object lookupInterface(org.omg.CORBA.ORB orb, String repId) {
        org.omg.CORBA.Object ir;
        try {
            // An ORB without this initial reference yields INTF_REPOS with the InvalidName kept as
            // its cause.
            ir = orb.resolve_initial_references("InterfaceRepository");
        } catch (InvalidName ex) {
            INTF_REPOS e = new INTF_REPOS("No InterfaceRepository available", MinorCodes.INITIAL_REF_ERROR,
                                          CompletionStatus.COMPLETED_NO);
            e.initCause(ex);
            throw e;
        }
        // RepositoryHelper.narrow fails if the reference is not a Repository.
        return RepositoryHelper.narrow(ir).lookup_id(repId);
    }

    private static final class IsA extends SpecialMethod {
        public ServerResponse invoke(Object servant, ServerRequestImpl request) {
            // The id argument must be read from the request before the reply is created.
            String id = request.read_string();
            boolean result;
            if (servant instanceof Servant) {
                result = ((Servant) servant)._is_a(id);
            } else {
                // The ids are checked here: asking the connected object would go through its
                // client delegate and come back to this server.
                result = OBJECT_ID.equals(id);
                // A servant that is not a POA Servant must be an ObjectImpl, or this cast fails.
                String[] ids = ((ObjectImpl) servant)._ids();
                for (int i = 0; !result && i < ids.length; i++)
                    result = id.equals(ids[i]);
            }
            OutputStream out = request.createReply();
            out.write_boolean(result);
            return (ServerResponse) out;
        }
    }

    private static final class NonExistent extends SpecialMethod {
        public ServerResponse invoke(Object servant, ServerRequestImpl request) {
            // A request that reached a servant has found an existing object.
            boolean result = (servant instanceof Servant) ? ((Servant) servant)._non_existent() : false;
            OutputStream out = request.createReply();
            out.write_boolean(result);
            return (ServerResponse) out;
        }
    }

    private static final class GetInterface extends SpecialMethod {
        public ServerResponse invoke(Object servant, ServerRequestImpl request) {
            org.omg.CORBA.Object def;
            if (servant instanceof Servant) {
                def = ((Servant) servant)._get_interface_def();
            } else {
                ObjectImpl obj = (ObjectImpl) servant;
                // Only the first of the object's ids is looked up. An object with no ids fails
                // here with ArrayIndexOutOfBoundsException.
                def = lookupInterface(obj._orb(), obj._ids()[0]);
            }
            OutputStream out = request.createReply();
            out.write_Object(def);
            return (ServerResponse) out;
        }
    }
}

/*
 * Routes each incoming request to a servant held by a POA, and answers locate requests for keys
 * held by POAs. dispatch first takes any exception already recorded by server interceptors and
 * checks the server id of transient keys. It then resolves the POA from the length-prefixed name
 * in the object key, starting at the root POA. internalDispatch asks that POA for a servant, and
 * dispatchToServant runs it through a special-method, static-skeleton or dynamic-skeleton path.
 * Failures become system-exception, location-forward or unknown-exception replies. A destroyed POA
 * makes internalDispatch return null, so dispatch resolves the POA again and retries.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Server subcontract that dispatches incoming requests to servants obtained
 * from the POA named in the object key.
 */
public class GenericPOAServerSC extends ServerDelegate {
	/**
	 * True only when this subcontract's id is the registry's transient POA id; dispatch and locate
	 * then reject any key whose server id differs from this ORB's.
	 */
	public boolean isTransient() {
		return id == SubcontractRegistry.TRANSIENT_POA_ID;
	}

	/**
	 * There is no ObjectManager for POAs
	 */
	protected void setObjectManager() {
	}

	/**
	 * Dispatches the given <code>ServerRequest</code> to the POA's servant and
	 * returns the appropriate response.
	 * 
	 * 1. Get the POA named in the object key. 2. Ask the POA for the servant
	 * and dispatch the request to it. If the POA is destroyed meanwhile, both
	 * steps are repeated.
	 * 
	 * @see com.ibm.CORBA.iiop.ServerDelegate#dispatch
	 */
	public ServerResponse dispatch(ServerRequest srq) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this,
					"dispatch:122");
		}

		ServerResponse sresp = null;
		Throwable pendingPIException = null;
		ServerRequestInfoImpl ri = null;

		ServerRequestImpl srqimpl = (ServerRequestImpl) srq;

		InterceptorManager im = (InterceptorManager) getOrb()
				.getInterceptorManager();
		// With server interceptors, the request info becomes this thread's current, and an
		// exception the interceptors already recorded is kept rather than thrown, so that it can
		// be turned into a reply below.
		if (im.haveServerInterceptors()) {
			ri = srqimpl.getServerRequestInfo();

			im.setThreadCurrent(ri.getRequestCurrent());

			try {
				srqimpl.throwInterceptorException();
			} catch (Throwable t) {
				pendingPIException = t;
			}
		}

		// Both the server-id check and the consumption of service contexts are skipped while an
		// interceptor exception is pending.
		if (pendingPIException == null) {
			int serverId = srqimpl.getObjectKeyObject().getServerId();
			// For example, a transient key with server id 0x1A on an ORB whose id is 0x2B throws
			// OBJECT_NOT_EXIST with "BAD_SERVER_ID (2):0x1a". This happens outside the try, so no
			// reply object is built for it.
			if (this.isTransient() && (serverId != getOrb().getServerId())) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this,
							"dispatch:155");
				}

				throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2):0x"
						+ Integer.toHexString(serverId), MinorCodes.BAD_SERVER_ID_2,
						CompletionStatus.COMPLETED_NO);
			}

			srqimpl.consumeServiceContexts();
		}

		ObjectKey oKey = srqimpl.getObjectKeyObject();

		UserKey systemKey = oKey.getUserKeyObject();

		byte[] poaId = oKey.getPOAName();

		POAImpl poa = null;

		try {
			// Rethrowing here sends the interceptor's exception through the same catch blocks as
			// dispatch failures, so a ForwardRequest from an interceptor becomes a
			// location-forward reply.
			if (pendingPIException != null) {
				throw pendingPIException;
			}

			while (sresp == null) {
				// Clearing poa before each lookup means that, if getPOA throws on a retry, the
				// finally block does not return the servant to the POA of the previous pass.
				poa = null;
				poa = (POAImpl) getPOA(poaId);
				sresp = internalDispatch(poa, systemKey, srqimpl, im, ri);
			}
		} catch (CancelRequestException crex) {
			throw crex;
		} catch (UnknownException uex) {
			if (uex.originalEx instanceof CancelRequestException) {
				throw (CancelRequestException) uex.originalEx;
			}

			ORBRas.orbTrcLogger.trace(4104L, this,
					"dispatch:193", srqimpl.getOperationName(), uex.originalEx);

			sresp = srqimpl.createUnknownExceptionResponse(uex);
		} catch (ThreadDeath death) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this,
						"dispatch:204");
			}

			throw death;
		} catch (Throwable e) {
			ORBRas.orbTrcLogger.trace(4104L, this,
					"dispatch:212", srqimpl.getOperationName(), e);

			// SystemException becomes a system-exception reply. Either kind of interceptor forward
			// becomes a location forward to the IOR of the forward object. Anything else is
			// wrapped as an UnknownException reply.
			if (e instanceof SystemException) {
				sresp = srqimpl.createSystemExceptionResponse((SystemException) e);
			} else if (e instanceof ForwardRequest) {
				org.omg.CORBA.Object object = ((ForwardRequest) e).forward;
				sresp = srqimpl.createLocationForward(getOrb().objectToIOR(
						object));
			} else if (e instanceof ForwardRequestWrapper) {
				org.omg.CORBA.Object object = ((ForwardRequestWrapper) e).forward.forward;
				sresp = srqimpl.createLocationForward(getOrb().objectToIOR(
						object));
			} else {
				// Wrap up and send back to client.
				sresp = srqimpl
						.createUnknownExceptionResponse(new UnknownException(
								e));
			}
		} finally {
			// This runs on success and on every exception, so a servant obtained for the request
			// is always handed back. It goes to the POA of the last pass, none if its lookup failed.
			if (poa != null) {
				poa.returnServant(systemKey.getBytes());
			}
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this,
					"dispatch:241");
		}

		return sresp;
	}

	/**
	 * Asks the POA for the servant and dispatches the request to it. Returns
	 * null if the POA was destroyed, so that the caller retries.
	 */
	private ServerResponse internalDispatch(POAImpl poa, UserKey systemKey,
			ServerRequestImpl srqimpl, InterceptorManager im,
			ServerRequestInfoImpl ri) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this,
					"internalDispatch");
		}

		String operationName = srqimpl.getOperationName();

		Servant servant = null;

		// getServant fills this holder, and the same holder is recorded with setPostInvoke, so the
		// later post-invoke step can cast the cookie back to CookieHolder.
		CookieHolder cookie = new CookieHolder();

		// minorCode marks which phase failed. It is SERVANT_LOOKUP until getServant returns and
		// SERVANT_DISPATCH afterwards, and it goes into the OBJ_ADAPTER thrown for non-system
		// failures.
		int minorCode = MinorCodes.SERVANT_LOOKUP;

		ServerResponse sresp = null;

		try {
			servant = poa.getServant(systemKey.getBytes(), cookie,
					operationName);

			srqimpl.setPostInvoke(this, poa, servant, cookie);

			minorCode = MinorCodes.SERVANT_DISPATCH;

			sresp = dispatchToServant(poa, servant, srqimpl, im, ri);
		} catch (POADestroyed poadex) {
			// retry
			return null;
		} catch (org.omg.PortableServer.ForwardRequest treq) {
			sresp = srqimpl.createLocationForward(((ClientSubcontract) ((ObjectImpl) treq.forward_reference)
					._get_delegate()).marshal());
		} catch (ForwardRequest freq) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(4104L, this,
						"internalDispatch:288", srqimpl.getOperationName(),
						freq);
			}

			sresp = srqimpl.createLocationForward(getOrb()
					.objectToIOR(freq.forward));
		} catch (SystemException se) {
			// Catch and rethrow any SystemExceptions,
			// such as what we throw at the end of this method.

			ORBRas.orbTrcLogger.trace(4104L, this,
					"internalDispatch:296", srqimpl.getOperationName(), se);

			throw se;
		} catch (Throwable t) {
			// Any other Throwable is wrapped in an OBJ_ADAPTER exception.

			ORBRas.orbTrcLogger.trace(4104L, this,
					"internalDispatch:304", srqimpl.getOperationName(), t);

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this,
						"internalDispatch:311");
			}

			// COMPLETED_NO is reported even when the failure occurs in the SERVANT_DISPATCH phase.
			throw new OBJ_ADAPTER(t.toString(), minorCode,
					CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this,
					"internalDispatch:319");
		}

		return sresp;
	}

	/**
	 * Walks down from the root POA. Each segment is one unsigned length byte followed by that many
	 * name bytes, which are decoded with the platform default charset. For example,
	 * {3,'a','b','c',1,'x'} finds "abc" under the root, then "x" under that. An empty id returns
	 * the root POA itself.
	 */
	public POA getPOA(byte[] poaId) {
		int i = 0;

		POAImpl poa = (POAImpl) getRootPOA();

		// The POA name is a sequence of length-prefixed path segments.
		while (i < poaId.length) {
			// The mask makes lengths 128 to 255 positive instead of negative.
			int l = poaId[i++] & 0xFF;

			byte[] poaIdChunk = new byte[l];

			System.arraycopy(poaId, i, poaIdChunk, 0, l);

			String poaIdString = new String(poaIdChunk);

			i += l;

			try {
				// AdapterNonExistent becomes OBJ_ADAPTER with POA_NOT_FOUND. System exceptions
				// pass through unchanged. Any other exception, or a null result, becomes
				// OBJ_ADAPTER with POA_LOOKUP_ERROR.
				poa = (POAImpl) poa.find_POA(poaIdString, true, true);
			} catch (AdapterNonExistent ex) {
				ORBRas.orbTrcLogger.exception(4104L, this,
						"getPOA:342", ex);

				throw new OBJ_ADAPTER(poaIdString + ":" + ex.getMessage(),
						MinorCodes.POA_NOT_FOUND, CompletionStatus.COMPLETED_NO);
			} catch (SystemException se) {
				ORBRas.orbTrcLogger.exception(4104L, this,
						"getPOA:351", se);

				throw se;
			} catch (Exception ex) {
				ORBRas.orbTrcLogger.exception(4104L, this,
						"getPOA:358", ex);

				throw new OBJ_ADAPTER(poaIdString + ":" + ex.getMessage(),
						MinorCodes.POA_LOOKUP_ERROR, CompletionStatus.COMPLETED_NO);
			}

			if (poa == null) {
				throw new OBJ_ADAPTER(poaIdString + ":POA not found",
						MinorCodes.POA_LOOKUP_ERROR, CompletionStatus.COMPLETED_NO);
			}
		}

		return poa;
	}

	/**
	 * Returns the root POA of this ORB.
	 * 
	 * @return the root POA for this ORB
	 */
	private POA getRootPOA() {
		try {
			// Resolved through the ORB's initial references on every call; any failure is reported
			// as OBJ_ADAPTER with POA_NOT_FOUND.
			return (POA) getOrb().resolve_initial_references("RootPOA");
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this,
					"getRootPOA:380", e);

			throw new OBJ_ADAPTER(e.toString(), MinorCodes.POA_NOT_FOUND,
					CompletionStatus.COMPLETED_NO);
		}
	}

	/**
	 * Calls the appropriate servant's _invoke method when there are no
	 * exception conditions.
	 * 
	 * @return a ServerResponse object returned by the servant's _invoke
	 *         implementation
	 * 
	 * @see com.ibm.CORBA.iiop.ServerDelegate#dispatch
	 */
	private ServerResponse dispatchToServant(POAImpl poa, Servant servant,
			ServerRequestImpl srqimpl, InterceptorManager im,
			ServerRequestInfoImpl ri) throws Throwable {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this,
					"dispatchToServant:400");
		}

		ServerResponse sresp = null;

		String operationName = srqimpl.getOperationName();

		// For special operations and InvokeHandler servants, the receive-request interception
		// point runs with the target and POA set before the servant is called. A dynamic-skeleton
		// servant gets the request info inside its request wrapper instead.
		if (SpecialMethod.isSpecialMethod(operationName)) {
			if (im.haveServerInterceptors()) {
				ri.setTarget(servant);
				ri.setPOA(poa);
				im.iterateReceiveRequest(ri);
			}

			SpecialMethod sm = SpecialMethod.getSpecialMethod(operationName);
			return sm.invoke(servant, srqimpl);
		} else if (servant instanceof InvokeHandler) {
			if (im.haveServerInterceptors()) {
				ri.setTarget(servant);
				ri.setPOA(poa);
				im.iterateReceiveRequest(ri);
			}

			return (ServerResponse) ((InvokeHandler) servant)._invoke(
					operationName, srqimpl, srqimpl);
		} else // dynamic skeleton servant
		{
			// A servant that is neither an InvokeHandler nor a DynamicImplementation fails the
			// cast below, and internalDispatch reports that as OBJ_ADAPTER with SERVANT_DISPATCH.
			com.ibm.rmi.corba.ServerRequestImpl csrq = new com.ibm.rmi.corba.ServerRequestImpl(
					srqimpl, getOrb(), im, ri, servant);

			DynamicImplementation di = (DynamicImplementation) servant;

			di.invoke(csrq);

			org.omg.CORBA.Any exception = csrq.checkResultCalled();

			// A null result gives a normal reply carrying the marshalled reply parameters.
			// Otherwise the exception's repository id decides the path: a system exception is read
			// back from the Any and sent as such, and anything else is written after a
			// user-exception reply header.
			if (exception == null) {
				sresp = srqimpl.createResponse(null);
				csrq.marshalReplyParams((OutputStream) sresp);
			} else {
				if (Utility.isSystemException(exception.type().id())) {
					SystemException sex = Utility
							.readSystemException(exception
									.create_input_stream());

					sresp = srqimpl.createSystemExceptionResponse(sex);
				} else {
					sresp = srqimpl.createUserExceptionResponse();
					exception.write_value((OutputStream) sresp);
				}
			}
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this,
					"dispatchToServant:474");
		}

		return sresp;
	}

	/**
	 * Creates a client delegate for an object reference in the given POA.
	 */
	Delegate createDelegate(String repId, byte[] poaid, byte[] userKeyBytes,
			POAImpl poa, Profile iiopProfile) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this,
					"createDelegate:488");
		}

		// The object key is built from the user key bytes and the POA id and placed in a new IOR.
		// The client subcontract class is then instantiated reflectively and bound to this ORB and
		// that IOR; any failure becomes OBJ_ADAPTER with ORB_CONNECT_ERROR_4.
		UserKey userKey = new UserKeyImpl(userKeyBytes);
		ObjectKey objectKey = constructSystemKey(userKey, poaid);
		IOR ior = new IOR(getOrb(),
				repId, iiopProfile, objectKey, null,
				poa);

		Object object = null;

		try {
			object = getClientSubcontractClass().newInstance();
			((ClientSubcontract) object).setOrb(getOrb(), ior);
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this,
					"createDelegate:508", e);

			throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (4) "
					+ e.getMessage(), MinorCodes.ORB_CONNECT_ERROR_4,
					CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this,
					"createDelegate:520");
		}

		return (Delegate) object;
	}

	// ===============================================================
	// ServerDelegate implementation

	/**
	 * @see ServerDelegate#locate
	 */
	public com.ibm.CORBA.iiop.IOR locate(ObjectKey key) {
		// As in dispatch, locate rejects transient keys from another server before trying any POA lookup.
		if (this.isTransient() && key.getServerId() != getOrb().getServerId()) {
			throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for key "
					+ key, MinorCodes.BAD_SERVER_ID_1, CompletionStatus.COMPLETED_NO);
		}

		// A failed POA lookup is reported to the caller as OBJECT_NOT_EXIST, not OBJ_ADAPTER. The
		// method returns null only when the POA reports that it can supply a servant for the user
		// key.
		byte[] poaid = key.getPOAName();
		POAImpl poa = null;
		try {
			poa = (POAImpl) getPOA(poaid);
		} catch (OBJ_ADAPTER e) {
			throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2) for key "
					+ key, MinorCodes.SERVANT_NOT_FOUND_2, CompletionStatus.COMPLETED_NO);
		}

		boolean exist = poa.canGetServant(key.getUserKeyObject().getBytes());

		if (exist) {
			return null;
		}

		throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2a) for key "
				+ key, MinorCodes.SERVANT_NOT_FOUND_2, CompletionStatus.COMPLETED_NO);
	}

	/**
	 * @see ServerDelegate#getClientSubcontractClass
	 */
	public Class getClientSubcontractClass() {
		return com.ibm.rmi.poa.GenericPOAClientSC.class;
	}

	/**
	 * @see ServerDelegate#isServantSupported
	 */
	public boolean isServantSupported() {
		// Servants are reached only through POAs, so the three object-level methods below always
		// throw OBJ_ADAPTER with WRONG_SERVERSC and COMPLETED_MAYBE.
		return false;
	}

	/**
	 * @see ServerDelegate#getServant
	 */
	public Object getServant(UserKey key) {
		throw new OBJ_ADAPTER("GenericPOAServerSC.getServant not implemented",
				MinorCodes.WRONG_SERVERSC, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * @see ServerDelegate#destroyObjref
	 */
	public void destroyObjref(java.lang.Object obj) {
		throw new OBJ_ADAPTER("GenericPOAServerSC.destroyObjref not implemented",
				MinorCodes.WRONG_SERVERSC, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * @see ServerDelegate#createObjref
	 */
	public Object createObjref(UserKey key, java.lang.Object obj) {
		throw new OBJ_ADAPTER("GenericPOAServerSC.creatObjref not implemented",
				MinorCodes.WRONG_SERVERSC, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Invoked after invocation by POA servant.
	 * 
	 * @see ServerDelegate#doPostinvoke
	 */
	public void doPostinvoke(POA poa, ObjectKey key, java.lang.Object servant,
			java.lang.Object cookie, String operation) {
		((POAImpl) poa).postInvoke((Servant) servant, key.getUserKeyObject()
				.getBytes(), (CookieHolder) cookie, operation);
	}

	// ===============================================================

	protected com.ibm.CORBA.iiop.Profile getServerIIOPProfile() {
		// Only delegates to the inherited implementation.
		return super.getServerIIOPProfile();
	}
}

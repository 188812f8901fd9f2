package com.ibm.CORBA;

/**
 * MinorCodes includes the minor codes for the standard CORBA system
 * exceptions, the minor codes for the OMG exceptions, and finally the
 * minor codes specific to the ORB vendor.
 *
 * MinorCodes assigned by the ORB vendor can be a maximum of 12 bits,
 * because the remaining 20 bits are reserved for the VMCID.
 *
 * The OMG ORB minor codes can also be a maximum of 12 bits, each of
 * the OMG minor codes is prefixed by OMGVMCID, which is the code set
 * for the OMG exceptions.
 *
 */

public final class MinorCodes {
    /**
     * VMCID for the ORB vendor.
     */
    public final static int VMCID = 0x4942F000;

    /**
     * Spacing between the minor code bases of the vendor exception
     * types, leaving room to encode the rest of each minor code.
     */
    private final static int VMCID_IBM_SPACING = 128;

    /**
     * VMCID used for the OMG minor codes.
     */
    private final static int OMGVMCID = 0x4F4D0000;

    // OMG minor codes; used when throwing OMG
    // CORBA Exceptions

    // ORBInitialization
    public final static int IN_INVOCATION_CONTEXT = OMGVMCID + 3;

    /**
     * BAD_INV_ORDER.ORB_SHUTDOWN.
     */
    public final static int ORB_SHUTDOWN = OMGVMCID + 4;

    /**
     * BAD_INV_ORDER.SERVANT_MANAGER_EXISTS.
     */
    public final static int SERVANT_MANAGER_EXISTS = OMGVMCID + 6;

    /**
     * BAD_INV_ORDER.POLICY_FACTORY_EXISTS.
     */
    public final static int POLICY_FACTORY_EXISTS = OMGVMCID + 12;

    /**
     * BAD_INV_ORDER.INVALID_PI_CALL.
     */
    public final static int INVALID_PI_CALL = OMGVMCID + 14;

    /**
     * BAD_INV_ORDER.SERVICE_CONTEXT_ID_EXISTS.
     */
    public final static int SERVICE_CONTEXT_ID_EXISTS = OMGVMCID + 15;

    /**
     * BAD_INV_ORDER.POA_DESTROYED.
     */
    public final static int POA_DESTROYED = OMGVMCID + 17;

    // Value Factory Info
    public final static int FAILURE_TO_REGISTER_OR_LOOKUP_VALUE_FACTORY =
        OMGVMCID + 1;


    // Interface Repository
    public final static int RID_ALREADY_DEFINED_IN_IFR = OMGVMCID + 2;
    /**
     * 0x4F4D0003, the same value as IN_INVOCATION_CONTEXT. OMG minor values are read together with
     * the exception class they travel in, so the same offset recurs across groups.
     */
    public final static int NAME_ALREADY_USED_IN_THE_CONTEXT_IN_IFR =
        OMGVMCID + 3;
    public final static int TARGET_IS_NOT_A_VALID_CONTAINER = OMGVMCID + 4;
    public final static int NAME_CLASH_IN_INHERITED_CONTEXT = OMGVMCID + 5;
    public final static int INCORRECT_TYPE_FOR_ABSTRACT_INTERFACE = OMGVMCID +
        6;

    // INS
    public final static int INS_BAD_SCHEME_NAME = OMGVMCID + 7;
    public final static int INS_BAD_ADDRESS = OMGVMCID + 8;
    public final static int INS_BAD_SCHEME_SPECIFIC_PART = OMGVMCID + 9;
    public final static int INS_OTHER = OMGVMCID + 10;

    // No code set
    public final static int NO_TRANSMISSION_CODE = OMGVMCID + 23;

    /**
     * OMGVMCID + 26. Like every OMG code here, the offset must stay below 4096 to fit the 12-bit
     * minor field.
     */
    public final static int INVALID_SERVICE_CONTEXT = OMGVMCID + 26;

    public final static int NULL_OBJECT_ON_REGISTER = OMGVMCID + 27;
    public final static int INVALID_COMPONENT_ID = OMGVMCID + 28;
    public final static int INVALID_IOR_PROFILE = OMGVMCID + 29;

    /**
     * OMGVMCID + 39 = 0x4F4D0027.
     */
    public final static int INVALID_STREAM_FORMAT_1 = OMGVMCID + 39;

    public final static int NOT_VALUE_OUTPUT_STREAM = OMGVMCID + 40;

    public final static int NOT_VALUE_INPUT_STREAM = OMGVMCID + 41;

    // Code set BAD_PARAM
    public final static int CHARACTER_NOT_MAPPED = OMGVMCID + 1;
    public final static int CODE_SET_NOT_SPECIFIED = OMGVMCID + 1;
    public final static int CODE_SET_REQUIRED = OMGVMCID + 2;

    public final static int BAD_POLICY_TYPE = OMGVMCID + 2;

    /**
     * The same offset as several other OMG codes. The exception class thrown with it tells them
     * apart.
     */
    public final static int UNABLE_TO_LOCATE_VALUE_FACTORY = OMGVMCID + 1;

    public final static int CANNOT_MARSHAL_LOCAL_OBJECT = OMGVMCID + 4;

    public final static int INVALID_DATA_FROM_CLIENT = OMGVMCID + 5;
    public final static int INVALID_DATA_FROM_SERVER = OMGVMCID + 6;

    /**
     * A separate constant from INVALID_STREAM_FORMAT_1 (+39), at OMGVMCID + 7.
     */
    public final static int INVALID_STREAM_FORMAT_2 = OMGVMCID + 7;

    public final static int CUSTOM_MARSHAL_STREAM_END = OMGVMCID + 8;

    public final static int MISSING_LOCAL_VALUE_IMPL = OMGVMCID + 1;

    public final static int INCOMPATIBLE_VALUE_IMPL = OMGVMCID + 2;

    // Invalid PI operation
    public final static int INVALID_PI_OPERATION = OMGVMCID + 1;

    // servantNotActivated
    public final static int SERVANT_NOT_ACTIVATED = OMGVMCID + 2;

    // POA not found
    public final static int OBJ_ADAPTER_NOT_FOUND = OMGVMCID + 1;

    public final static int BAD_SERVANT_MANAGER = OMGVMCID + 4;

    public final static int COMPONENTS_ESTABLISHED_EXCEPTION = OMGVMCID + 6;
    public final static int SERVANT_IS_NULL = OMGVMCID + 7;

    // POA discarding. More calls allowed
    // Transient Object Reference may occur
    public final static int POA_DISCARDING = OMGVMCID + 1;

    // POA Request Processing
    // Discard queued requests if policy is NON_RETAIN
    public final static int CANCEL_REQUEST = OMGVMCID + 3;
    /**
     * Its value, OMGVMCID + 4, differs from POA_DESTROYED (+17). It only has meaning together with
     * the exception type it is thrown with.
     */
    public final static int POA_DESTROYED_2 = OMGVMCID + 4;

    // SystemException type not found
    public final static int UNKNOWN_USER_EXC = OMGVMCID + 1;

    // Indices of the standard CORBA system exceptions, used to
    // compute the base of each exception's minor codes.

    private final static int _BAD_CONTEXT_INDEX = 1;
    /**
     * Each index times VMCID_IBM_SPACING (128) is added to VMCID to give that exception's base.
     * For example, index 2 gives 0x4942F000 + 256 = 0x4942F100. The indices must stay unique, or
     * two exception types would share a block.
     */
    private final static int _BAD_INV_ORDER_INDEX = 2;
    private final static int _BAD_OPERATION_INDEX = 3;
    private final static int _BAD_PARAM_INDEX = 4;
    private final static int _BAD_TYPECODE_INDEX = 5;
    private final static int _COMM_FAILURE_INDEX = 6;
    private final static int _DATA_CONVERSION_INDEX = 7;
    private final static int _FREE_MEM_INDEX = 8;
    private final static int _IMP_LIMIT_INDEX = 9;
    private final static int _INITIALIZE_INDEX = 10;
    private final static int _INTERNAL_INDEX = 11;
    private final static int _INTF_REPOS_INDEX = 12;
    private final static int _INV_FLAG_INDEX = 13;
    private final static int _INV_IDENT_INDEX = 14;
    private final static int _INV_OBJREF_INDEX = 15;
    private final static int _INVALID_TRANSACTION_INDEX = 16;
    private final static int _MARSHAL_INDEX = 17;
    private final static int _NO_IMPLEMENT_INDEX = 18;
    private final static int _NO_MEMORY_INDEX = 19;
    private final static int _NO_PERMISSION_INDEX = 20;
    private final static int _NO_RESOURCES_INDEX = 21;
    private final static int _NO_RESPONSE_INDEX = 22;
    private final static int _OBJ_ADAPTER_INDEX = 23;
    private final static int _OBJECT_NOT_EXIST_INDEX = 24;
    private final static int _PERSIST_STORE_INDEX = 25;
    private final static int _TRANSACTION_REQUIRED_INDEX = 26;
    private final static int _TRANSACTION_ROLLEDBACK_INDEX = 27;
    private final static int _TRANSIENT_INDEX = 28;
    private final static int _UNKNOWN_INDEX = 29;
    /**
     * 30 * 128 = 3840 (0xF00), so the INV_POLICY block begins at 0x4942FF00.
     */
    private final static int _INV_POLICY_INDEX = 30;

    /**
     * Index 31 is the highest that fits: 31 * 128 = 3968 (0xF80), so this block spans 0x4942FF80
     * to 0x4942FFFF, the top of the 12-bit vendor range. An index of 32 would give 0x49430000 and
     * change the VMCID bits.
     */
    private final static int _CODESET_INCOMPATIBLE_INDEX = 31;

    // minor codes for bad invocation context.

    private final static int _BAD_CONTEXT_BASE =
        VMCID + (_BAD_CONTEXT_INDEX * VMCID_IBM_SPACING);

    // Minor codes for bad invocation order.

    private final static int _BAD_INV_ORDER_BASE =
        VMCID + (_BAD_INV_ORDER_INDEX * VMCID_IBM_SPACING);

    /**
     * BAD_INV_ORDER base 0x4942F100 + 1 = 0x4942F101. Offsets +6 to +38 are not assigned here.
     */
    public final static int DSIMETHOD_NOTCALLED = _BAD_INV_ORDER_BASE + 1;
    public final static int BAD_INV_PARAMS = _BAD_INV_ORDER_BASE + 2;
    public final static int BAD_INV_RESULT = _BAD_INV_ORDER_BASE + 3;
    public final static int BAD_INV_CTX = _BAD_INV_ORDER_BASE + 4;
    public final static int ORB_NOTREADY = _BAD_INV_ORDER_BASE + 5;

    // PI minor error codes

    public final static int PI_NOT_POST_INIT = _BAD_INV_ORDER_BASE + 39;
    /**
     * 0x4942F100 + 40 = 0x4942F128.
     */
    public final static int INVALID_EXTENDED_PI_CALL = _BAD_INV_ORDER_BASE + 40;

    // minor codes for bad invocation operation. These errors
    // indicate that the user has called an invalid operation,
    // with invalid arguments that do not map to Java
    // primitive types.You need to examine the methods called
    // for these constants to see which one is relevant to
    // the mapping specifications.


    // Begin of bad operation related minor codes.
    private final static int _BAD_OPERATION_BASE =
        VMCID + (_BAD_OPERATION_INDEX * VMCID_IBM_SPACING);

    /**
     * BAD_OPERATION base is 3 * 128 = 384 (0x180) above VMCID, so this code is 0x4942F181.
     */
    public final static int BAD_OPERATION_EXTRACT_SHORT =
        (_BAD_OPERATION_BASE + 1);
    public final static int BAD_OPERATION_EXTRACT_LONG =
        (_BAD_OPERATION_BASE + 2);
    public final static int BAD_OPERATION_EXTRACT_USHORT =
        (_BAD_OPERATION_BASE + 3);
    public final static int BAD_OPERATION_EXTRACT_ULONG =
        (_BAD_OPERATION_BASE + 4);
    public final static int BAD_OPERATION_EXTRACT_FLOAT =
        (_BAD_OPERATION_BASE + 5);
    public final static int BAD_OPERATION_EXTRACT_DOUBLE =
        (_BAD_OPERATION_BASE + 6);
    public final static int BAD_OPERATION_EXTRACT_LONGLONG =
        (_BAD_OPERATION_BASE + 7);
    public final static int BAD_OPERATION_EXTRACT_ULONGLONG =
        (_BAD_OPERATION_BASE + 8);
    public final static int BAD_OPERATION_EXTRACT_BOOLEAN =
        (_BAD_OPERATION_BASE + 9);
    public final static int BAD_OPERATION_EXTRACT_CHAR =
        (_BAD_OPERATION_BASE + 10);
    public final static int BAD_OPERATION_EXTRACT_OCTET =
        (_BAD_OPERATION_BASE + 11);
    public final static int BAD_OPERATION_EXTRACT_WCHAR =
        (_BAD_OPERATION_BASE + 12);
    public final static int BAD_OPERATION_EXTRACT_STRING =
        (_BAD_OPERATION_BASE + 13);
    public final static int BAD_OPERATION_EXTRACT_WSTRING =
        (_BAD_OPERATION_BASE + 14);
    public final static int BAD_OPERATION_EXTRACT_ANY = (_BAD_OPERATION_BASE +
        15);
    public final static int BAD_OPERATION_INSERT_OBJECT_1 =
        (_BAD_OPERATION_BASE + 16);
    public final static int BAD_OPERATION_INSERT_OBJECT_2 =
        (_BAD_OPERATION_BASE + 17);
    public final static int BAD_OPERATION_EXTRACT_OBJECT_1 =
        (_BAD_OPERATION_BASE + 18);
    public final static int BAD_OPERATION_EXTRACT_OBJECT_2 =
        (_BAD_OPERATION_BASE + 19);
    public final static int BAD_OPERATION_EXTRACT_TYPECODE =
        (_BAD_OPERATION_BASE + 20);
    public final static int BAD_OPERATION_EXTRACT_PRINCIPAL =
        (_BAD_OPERATION_BASE + 21);
    public final static int BAD_OPERATION_EXTRACT_VALUE =
        (_BAD_OPERATION_BASE + 22);
    public final static int BAD_OPERATION_GET_PRIMITIVE_TC_1 =
        (_BAD_OPERATION_BASE + 23);
    public final static int BAD_OPERATION_GET_PRIMITIVE_TC_2 =
        (_BAD_OPERATION_BASE + 24);
    public final static int BAD_OPERATION_INVOKE_NULL_PARAM_1 =
        (_BAD_OPERATION_BASE + 25);
    public final static int BAD_OPERATION_INVOKE_NULL_PARAM_2 =
        (_BAD_OPERATION_BASE + 26);
    public final static int BAD_OPERATION_INVOKE_DEFAULT_1 =
        (_BAD_OPERATION_BASE + 27);
    public final static int BAD_OPERATION_INVOKE_DEFAULT_2 =
        (_BAD_OPERATION_BASE + 28);
    public final static int BAD_OPERATION_UNKNOWN_BOOTSTRAP_METHOD =
        (_BAD_OPERATION_BASE + 29);
    public final static int BAD_OPERATION_EMPTY_ANY = (_BAD_OPERATION_BASE +
        30);
    public final static int BAD_OPERATION_STUB_DISCONNECTED =
        (_BAD_OPERATION_BASE + 31);
    public final static int BAD_OPERATION_TIE_DISCONNECTED =
        (_BAD_OPERATION_BASE + 32);
    /**
     * The last BAD_OPERATION code, 0x4942F180 + 33 = 0x4942F1A1.
     */
    public final static int BAD_OPERATION_DELEGATE_DISCONNECTED =
        (_BAD_OPERATION_BASE + 33);


    // End of bad operation related minor codes.

    // Minor codes for bad parameters in invocations.
    // User is invoking a method with null parameters.


    private final static int _BAD_PARAM_BASE =
        VMCID + (_BAD_PARAM_INDEX * VMCID_IBM_SPACING);

    /**
     * NULL_PARAM_N is BAD_PARAM base + N for N from 1 to 20. The base is 0x4942F200, so
     * NULL_PARAM_1 is 0x4942F201.
     */
    public final static int NULL_PARAM_1 = _BAD_PARAM_BASE + 1;
    public final static int NULL_PARAM_2 = _BAD_PARAM_BASE + 2;
    public final static int NULL_PARAM_3 = _BAD_PARAM_BASE + 3;
    public final static int NULL_PARAM_4 = _BAD_PARAM_BASE + 4;
    public final static int NULL_PARAM_5 = _BAD_PARAM_BASE + 5;
    public final static int NULL_PARAM_6 = _BAD_PARAM_BASE + 6;
    public final static int NULL_PARAM_7 = _BAD_PARAM_BASE + 7;
    public final static int NULL_PARAM_8 = _BAD_PARAM_BASE + 8;
    public final static int NULL_PARAM_9 = _BAD_PARAM_BASE + 9;
    public final static int NULL_PARAM_10 = _BAD_PARAM_BASE + 10;
    public final static int NULL_PARAM_11 = _BAD_PARAM_BASE + 11;
    public final static int NULL_PARAM_12 = _BAD_PARAM_BASE + 12;
    public final static int NULL_PARAM_13 = _BAD_PARAM_BASE + 13;
    public final static int NULL_PARAM_14 = _BAD_PARAM_BASE + 14;
    public final static int NULL_PARAM_15 = _BAD_PARAM_BASE + 15;
    public final static int NULL_PARAM_16 = _BAD_PARAM_BASE + 16;
    public final static int NULL_PARAM_17 = _BAD_PARAM_BASE + 17;
    public final static int NULL_PARAM_18 = _BAD_PARAM_BASE + 18;
    public final static int NULL_PARAM_19 = _BAD_PARAM_BASE + 19;
    public final static int NULL_PARAM_20 = _BAD_PARAM_BASE + 20;
    /**
     * Continues directly after NULL_PARAM_20 at +21.
     */
    public final static int NULL_IOR_OBJECT = _BAD_PARAM_BASE + 21;

    // PI NULL minor error codes
    public final static int NULL_PI_NAME = _BAD_PARAM_BASE + 22;
    public final static int NULL_SC_DATA = _BAD_PARAM_BASE + 23;

    // SC minor error codes
    public final static int BAD_SERVANT_TYPE = _BAD_PARAM_BASE + 30;
    // System Exception type not found
    public final static int BAD_EXCEPTION = _BAD_PARAM_BASE + 31;
    public final static int BAD_MODIFIER_LIST = _BAD_PARAM_BASE + 32;

    public final static int NULL_PROP_MGR = _BAD_PARAM_BASE + 33;
    public final static int INVALID_PROPERTY = _BAD_PARAM_BASE + 34;

    /**
     * Parsing of ORBInitRef and ORBDefaultInitRef property values.
     */
    public final static int ORBINITREF_FORMAT = _BAD_PARAM_BASE + 35;
    public final static int ORBINITREF_MISSING_OBJECTURL = _BAD_PARAM_BASE + 36;
    public final static int ORBDEFAULTINITREF_FORMAT = _BAD_PARAM_BASE + 37;
    public final static int ORBDEFAULTINITREF_VALUE = _BAD_PARAM_BASE + 38;
    public final static int OBJECTKEY_SERVERUUID_LENGTH = _BAD_PARAM_BASE + 39;
    public final static int OBJECTKEY_SERVERUUID_NULL = _BAD_PARAM_BASE + 40;
    public final static int BAD_REPOSITORY_ID = _BAD_PARAM_BASE + 41;
    public final static int BAD_PARAM_LOCAL_OBJECT = _BAD_PARAM_BASE + 42;

    public final static int NULL_OBJECT_IOR = _BAD_PARAM_BASE + 43;
    public final static int WRONG_ORB = _BAD_PARAM_BASE + 44;

    public final static int NULL_OBJECT_KEY = _BAD_PARAM_BASE + 45;

    /**
     * 0x4942F200 + 46 = 0x4942F22E; NOT_A_NAMING_CONTEXT below takes +47, the highest BAD_PARAM offset.
     */
    public final static int NULL_OBJECT_URL = _BAD_PARAM_BASE + 46;

    // return this minor code to the user if their param obj
    // is non-nil and not a naming context
    public final static int NOT_A_NAMING_CONTEXT = _BAD_PARAM_BASE + 47;

    // minor codes for bad type codes in invocations.
    // Each of these errors are errors that indicate the user
    // has created or used the typecode returned from either a Helper
    // or an orb (across the various apis available to app programmers)
    // these errors indicate that the typecode does not
    // conform to the basicset of constraints listed
    // in the specifications of the certain mappings.

    private final static int _BAD_TYPECODE_BASE =
        VMCID + (_BAD_TYPECODE_INDEX * VMCID_IBM_SPACING);

    /**
     * BAD_TYPECODE base is 5 * 128 = 640 (0x280) above VMCID, so this code is 0x4942F281.
     */
    public final static int TYPECODEIMPL_CTOR_MISUSE_1 =
        (_BAD_TYPECODE_BASE + 1);
    public final static int TYPECODEIMPL_CTOR_MISUSE_2 =
        (_BAD_TYPECODE_BASE + 2);
    public final static int TYPECODEIMPL_NULL_INDIRECTTYPE =
        (_BAD_TYPECODE_BASE + 3);
    public final static int TYPECODEIMPL_RECURSIVE_TYPECODES =
        (_BAD_TYPECODE_BASE + 4);
    /**
     * +11. Offsets +5 to +10 are not assigned in this block.
     */
    public final static int TYPECODEIMPL_KIND_INVALID_1 =
        (_BAD_TYPECODE_BASE + 11);
    public final static int TYPECODEIMPL_KIND_INVALID_2 =
        (_BAD_TYPECODE_BASE + 12);
    public final static int TYPECODEIMPL_NATIVE_1 =
        (_BAD_TYPECODE_BASE + 13);
    public final static int TYPECODEIMPL_NATIVE_2 =
        (_BAD_TYPECODE_BASE + 14);
    public final static int TYPECODEIMPL_NATIVE_3 =
        (_BAD_TYPECODE_BASE + 15);
    public final static int TYPECODEIMPL_KIND_INDIRECT_1 =
        (_BAD_TYPECODE_BASE + 16);
    public final static int TYPECODEIMPL_KIND_INDIRECT_2 =
        (_BAD_TYPECODE_BASE + 17);
    public final static int TYPECODEIMPL_NULL_TYPECODE =
        (_BAD_TYPECODE_BASE + 18);
    public final static int TYPECODEIMPL_BODY_OF_TYPECODE =
        (_BAD_TYPECODE_BASE + 19);
    public final static int TYPECODEIMPL_KIND_RECURSIVE_1 =
        (_BAD_TYPECODE_BASE + 20);
    public final static int TYPECODEIMPL_KIND_RECURSIVE_2 =
        (_BAD_TYPECODE_BASE + 20);
    public final static int TYPECODEIMPL_COMPLEX_DEFAULT_1 =
        (_BAD_TYPECODE_BASE + 21);
    public final static int TYPECODEIMPL_COMPLEX_DEFAULT_2 =
        (_BAD_TYPECODE_BASE + 22);
    public final static int TYPECODEIMPL_COMPLEX_DEFAULT_3 =
        (_BAD_TYPECODE_BASE + 22);
    public final static int TYPECODEIMPL_INDIRECTION =
        (_BAD_TYPECODE_BASE + 23);
    public final static int TYPECODEIMPL_SIMPLE_DEFAULT =
        (_BAD_TYPECODE_BASE + 24);
    public final static int TYPECODEIMPL_NOT_CDROS =
        (_BAD_TYPECODE_BASE + 25);
    public final static int TYPECODEIMPL_NO_IMPLEMENT_1 =
        (_BAD_TYPECODE_BASE + 26);
    public final static int TYPECODEIMPL_NO_IMPLEMENT_2 =
        (_BAD_TYPECODE_BASE + 27);

    /**
     * Private base for factory and registration exceptions within the
     * code set implementation.
     */
    private final static int _CODESET_INCOMPATIBLE_BASE =
        VMCID + (_CODESET_INCOMPATIBLE_INDEX * VMCID_IBM_SPACING);

    // minor codes for COMMUNICATION FAILURE exception.
    private final static int _COMM_FAILURE_BASE =
        VMCID + (_COMM_FAILURE_INDEX * VMCID_IBM_SPACING);
    /**
     * COMM_FAILURE base is 6 * 128 = 768 (0x300) above VMCID, so this code is 0x4942F305.
     */
    public final static int CONN_PURGE_REBIND = _COMM_FAILURE_BASE + 5;
    public final static int CONN_PURGE_ABORT = _COMM_FAILURE_BASE + 6;
    public final static int CONN_NOT_ESTABLISH = _COMM_FAILURE_BASE + 7;
    public final static int CONN_CLOSE_REBIND = _COMM_FAILURE_BASE + 8;
    public final static int WRITE_ERROR_SEND = _COMM_FAILURE_BASE + 16;
    /**
     * 0x4942F300 + 24 = 0x4942F318.
     */
    public final static int GET_PROPERTIES_ERROR = _COMM_FAILURE_BASE + 24;
    /**
     * Minor code is added to COMM_FAILURE to indicate if a bootstrap failure
     * is due to invoking the bootstrap method on the BootstrapAgent.
     */
    public final static int BOOTSTRAP_SERVER_NOT_AVAIL = _COMM_FAILURE_BASE + 32;

    /*
    * Vendor Extension Minor Codes
    */
    public final static int INVOKE_ERROR = _COMM_FAILURE_BASE + 40;

    // minor codes for data conversion exception.
    private final static int _DATA_CONVERSION_BASE =
        VMCID + (_DATA_CONVERSION_INDEX * VMCID_IBM_SPACING);
    /**
     * DATA_CONVERSION base is 7 * 128 = 896 (0x380) above VMCID, so this code is 0x4942F381.
     */
    public final static int BAD_HEX_DIGIT = _DATA_CONVERSION_BASE + 1;
    public final static int BAD_STRINGIFIED_IOR_LEN = _DATA_CONVERSION_BASE + 2;
    // Invalid IOR format
    public final static int BAD_STRINGIFIED_IOR = _DATA_CONVERSION_BASE + 3;
    /**
     * Declared out of order. Offsets in a block need not be ascending, so check the whole block
     * before picking a new offset.
     */
    public final static int NULL_STRINGIFIED_IOR = _DATA_CONVERSION_BASE + 18;
    /**
     * Private sub-base at DATA_CONVERSION + 4. BAD_MODIFIER_1 and _2 follow at +5 and +6.
     */
    private final static int BAD_MODIFIER = _DATA_CONVERSION_BASE + 4;
    public final static int BAD_MODIFIER_1 = _DATA_CONVERSION_BASE + 5;
    public final static int BAD_MODIFIER_2 = _DATA_CONVERSION_BASE + 6;
    /**
     * Although it has the same name as the CODESET_INCOMPATIBLE index, this code is built from the
     * DATA_CONVERSION base: 0x4942F380 + 8 = 0x4942F388. It does not lie in the 0x4942FF80 block.
     */
    public final static int CODESET_INCOMPATIBLE = _DATA_CONVERSION_BASE + 8;
    /**
     * Private sub-base at DATA_CONVERSION + 9. The _1 to _3 codes below add 1 to 3, giving
     * 0x4942F38A to 0x4942F38C.
     */
    private final static int LONG_DOUBLE_NOT_IMPLEMENTED = _DATA_CONVERSION_BASE +
        9;
    public final static int LONG_DOUBLE_NOT_IMPLEMENTED_1 = LONG_DOUBLE_NOT_IMPLEMENTED +
        1;
    public final static int LONG_DOUBLE_NOT_IMPLEMENTED_2 = LONG_DOUBLE_NOT_IMPLEMENTED +
        2;
    public final static int LONG_DOUBLE_NOT_IMPLEMENTED_3 = LONG_DOUBLE_NOT_IMPLEMENTED +
        3;
    /**
     * +16, after the LONG_DOUBLE series ends at +12.
     */
    public final static int COMPLEX_TYPES_NOT_IMPLEMENTED = _DATA_CONVERSION_BASE +
        16;
    public final static int VALUE_BOX_NOT_IMPLEMENTED = _DATA_CONVERSION_BASE +
        17;

    // minor values for free memory exception.
    private final static int _FREE_MEM_BASE =
        VMCID + (_FREE_MEM_INDEX * VMCID_IBM_SPACING);

    // minor values for implementation limit exception.
    private final static int _IMP_LIMIT_BASE =
        VMCID + (_IMP_LIMIT_INDEX * VMCID_IBM_SPACING);

    // minor values for initialize exception.
    private final static int _INITIALIZE_BASE =
        VMCID + (_INITIALIZE_INDEX * VMCID_IBM_SPACING);
    /**
     * A sub-base inside INITIALIZE: 0x4942F500 + 1 = 0x4942F501. The two TRANS_NS codes take +1
     * and +2, and GLOBAL_ORB_EXISTS continues at +3.
     */
    private final static int _TRANS_NS_BASE = _INITIALIZE_BASE + 1;
    public final static int TRANS_NS_CANNOT_CREATE_INITIAL_NC_SYS =
        _TRANS_NS_BASE;
    public final static int TRANS_NS_CANNOT_CREATE_INITIAL_NC =
        _TRANS_NS_BASE + 1;
    public final static int GLOBAL_ORB_EXISTS = _INITIALIZE_BASE + 3;
    public final static int PLUGINS_ERROR = _INITIALIZE_BASE + 4;
    public final static int INCOMPATIBLE_JDK_VERSION = _INITIALIZE_BASE + 5;

    // minor values for internal errors exception.
    private final static int _INTERNAL_BASE =
        VMCID + (_INTERNAL_INDEX * VMCID_IBM_SPACING);
    /**
     * INTERNAL base is 11 * 128 = 1408 (0x580) above VMCID, so this code is 0x4942F581.
     */
    public final static int BAD_REPLYSTATUS = _INTERNAL_BASE + 1;
    public final static int PEEKSTRING_FAILED = _INTERNAL_BASE + 2;
    public final static int GET_LOCAL_HOST_FAILED = _INTERNAL_BASE + 3;
    public final static int CREATE_LISTENER_FAILED = _INTERNAL_BASE + 4;
    public final static int BAD_LOCATE_REQUEST_STATUS = _INTERNAL_BASE + 5;
    public final static int STRINGIFY_WRITE_ERROR = _INTERNAL_BASE + 6;
    /**
     * Private, so code outside this class cannot use it. The _1 to _4 codes below are this value +
     * 1 to + 4, that is INTERNAL + 8 to + 11.
     */
    private final static int BAD_GIOP_REQUEST_TYPE = _INTERNAL_BASE + 7;

    // + 12, after the BAD_GIOP_REQUEST_TYPE codes
    public final static int INBOUND_CHAIN_STARTUP_FAILED = _INTERNAL_BASE + 12;
    // "Request message of type X not implemented"
    public final static int BAD_GIOP_REQUEST_TYPE_1 =
        BAD_GIOP_REQUEST_TYPE + 1;
    /**
     * 0x4942F580 + 7 + 2 = 0x4942F589.
     */
    public final static int BAD_GIOP_REQUEST_TYPE_2 =
        BAD_GIOP_REQUEST_TYPE + 2;
    public final static int BAD_GIOP_REQUEST_TYPE_3 =
        BAD_GIOP_REQUEST_TYPE + 3;
    public final static int BAD_GIOP_REQUEST_TYPE_4 =
        BAD_GIOP_REQUEST_TYPE + 4;

    /**
     * Minor codes to represent INTERNAL error conditions..
     * These minor codes should never seen.  If they are, then
     * the ORB has run into an unexpected error and cannot
     * continue reliably.
     */
    public final static int NULL_ORB_REFERENCE = _INTERNAL_BASE + 13;
    public final static int NULL_NAME_REFERENCE = _INTERNAL_BASE + 14;
    public final static int ERROR_UNMARSHALING_USEREXC = _INTERNAL_BASE + 16;
    public final static int SUBCONTRACTREGISTRY_ERROR = _INTERNAL_BASE + 17;
    public final static int LOCATIONFORWARD_ERROR = _INTERNAL_BASE + 18;
    public final static int BAD_READER_THREAD = _INTERNAL_BASE + 19;
    public final static int BAD_REQUEST_ID = _INTERNAL_BASE + 21;
    public final static int BAD_SYSTEMEXCEPTION = _INTERNAL_BASE + 22;
    public final static int BAD_COMPLETION_STATUS = _INTERNAL_BASE + 23;
    public final static int INITIAL_REF_ERROR = _INTERNAL_BASE + 24;

    // PI codec factory not initialized
    public final static int NO_CODEC_FACTORY = _INTERNAL_BASE + 25;

    // Message Subcontract Registry
    public final static int BAD_SUBCONTRACT_ID = _INTERNAL_BASE + 26;
    public final static int BAD_SYSTEMEXCEPTION_2 = _INTERNAL_BASE + 27;

    public final static int NOT_PRIMITIVE_TYPECODE = _INTERNAL_BASE + 28;

    /**
     * A separate code from BAD_SUBCONTRACT_ID (+26), at INTERNAL + 29.
     */
    public final static int BAD_SUBCONTRACT_ID_2 = _INTERNAL_BASE + 29;
    // Subcontract registry is trying to either register or obtain a
    // subcontract which is of an invalid type.
    public final static int BAD_SUBCONTRACT_TYPE = _INTERNAL_BASE + 30;
    // Naming Context impl errors
    private final static int _NAMING_CTX_BASE = _INTERNAL_BASE + 31;
    // Naming Context rebind called, but the name is already bound
    // to a(n) object
    public final static int NAMING_CTX_REBIND_ALREADY_BOUND = _NAMING_CTX_BASE;
    // Naming Context rebindContext called, but the name is already bound
    // to a(n) object
    public final static int NAMING_CTX_REBINDCTX_ALREADY_BOUND =
        _NAMING_CTX_BASE + 1;
    // Naming Context bind called with an invalid BindingType
    public final static int NAMING_CTX_BAD_BINDINGTYPE = _NAMING_CTX_BASE + 2;
    // resolve called with a name bound to an object,
    // but the object could not be narrowed to type NamingContext
    public final static int NAMING_CTX_RESOLVE_CANNOT_NARROW_TO_CTX =
        _NAMING_CTX_BASE + 3;

    // TransientNameService implementation exceptions.
    private final static int _TRANS_NC_BASE = _INTERNAL_BASE + 40;
    // bindContext exception rethrown
    public final static int TRANS_NC_BIND_ALREADY_BOUND = _TRANS_NC_BASE;
    // list exception rethrown
    public final static int TRANS_NC_LIST_GOT_EXC = _TRANS_NC_BASE + 1;
    // newContext exception rethrown
    public final static int TRANS_NC_NEWCTX_GOT_EXC = _TRANS_NC_BASE + 2;
    // destroy exception rethrown
    public final static int TRANS_NC_DESTROY_GOT_EXC = _TRANS_NC_BASE + 3;
    //destroy exception rethrown by Transient Naming Service
    public final static int TRANS_BI_DESTROY_GOT_EXC = _TRANS_NC_BASE + 4;

    // Code Set/Manager
    public final static int INVALID_CHAR_CODESET_1 = _INTERNAL_BASE + 50;
    /**
     * The CHAR and WCHAR code-set errors occupy the contiguous offsets +50 to +53.
     */
    public final static int INVALID_CHAR_CODESET_2 = _INTERNAL_BASE + 51;
    public final static int INVALID_WCHAR_CODESET_1 = _INTERNAL_BASE + 52;
    public final static int INVALID_WCHAR_CODESET_2 = _INTERNAL_BASE + 53;

    // Factory Finder/Address
    public final static int GET_HOST_ADDR_FAILED = _INTERNAL_BASE + 54;

    /**
     * *** Reached unreachable path *** (orb=this)
     */
    public final static int REACHED_UNREACHABLE_PATH = _INTERNAL_BASE + 55;

    /**
     * Contact Info clone method has failed.
     */
    public final static int PROFILE_CLONE_FAILED = _INTERNAL_BASE + 56;

    /**
     * Invalid locate request status.
     */
    public final static int INVALID_LOCATE_REQUEST_STATUS = _INTERNAL_BASE + 57;

    /**
     * No Unsafe class found, or incompatible.
     */
    public final static int NO_UNSAFE_CLASS = _INTERNAL_BASE + 58;

    /*
     * Failed to use a connection for the purpose of handling a request
     * (send request, send cancel request, send locate request, or send close
     * connection).
     */
    public final static int REQUEST_WITHOUT_CONNECTION_1 = _INTERNAL_BASE + 59;

    /**
     * REQUEST_WITHOUT_CONNECTION_1 to _5 are the contiguous offsets +59 to +63.
     */
    public final static int REQUEST_WITHOUT_CONNECTION_2 = _INTERNAL_BASE + 60;

    public final static int REQUEST_WITHOUT_CONNECTION_3 = _INTERNAL_BASE + 61;

    public final static int REQUEST_WITHOUT_CONNECTION_4 = _INTERNAL_BASE + 62;

    public final static int REQUEST_WITHOUT_CONNECTION_5 = _INTERNAL_BASE + 63;

    /**
     * These are public, so offsets +64 to +66 count as taken. INTERNAL codes shown here reach +69
     * (0x4942F5C5).
     */
    public final static int NOT_USED_1 = _INTERNAL_BASE + 64;
    public final static int NOT_USED_2 = _INTERNAL_BASE + 65;
    public final static int NOT_USED_3 = _INTERNAL_BASE + 66;

    /**
     * Read Thread terminating.  Read thrown Indirection exception as
     * the read buffer was null.
     */
    public final static int READ_NEXT_BUFFER_NULL = _INTERNAL_BASE + 67;

    /**
     * Read Thread terminating.  Exception thrown on attempting to read
     * next from stream.
     */
    public final static int READ_NEXT_BUFFER_FAIL = _INTERNAL_BASE + 68;


    /**
     * Stringifying an IOR with an invalid repository Id.
     */
    public final static int INVALID_REPID_CHARS = _INTERNAL_BASE + 69;

    // Interface repository minor codes.

    private final static int _INTF_REPOS_BASE =
        VMCID + (_INTF_REPOS_INDEX * VMCID_IBM_SPACING);


    // Minor codes for  invalid flag exception.

    private final static int _INV_FLAG_BASE =
        VMCID + (_INV_FLAG_INDEX * VMCID_IBM_SPACING);


    // Minor codes for invalid ident exception.

    private final static int _INV_IDENT_BASE =
        VMCID + (_INV_IDENT_INDEX * VMCID_IBM_SPACING);


    // Minor codes for invalid objref exception.
    private final static int _INV_OBJREF_BASE =
        VMCID + (_INV_OBJREF_INDEX * VMCID_IBM_SPACING);

    /**
     * INV_OBJREF base is 15 * 128 = 1920 (0x780) above VMCID, so this code is 0x4942F788.
     */
    public final static int BAD_CODE_SET = _INV_OBJREF_BASE + 8;

    /*
     * Attempt to get an object reference from an uninitialized
     * Reference object.
     */
    public final static int INV_RMI_STUB = _INV_OBJREF_BASE + 16;

    /**
     * Follows INV_RMI_STUB (+16) at +17.
     */
    public final static int INV_LOAD_STUB = _INV_OBJREF_BASE + 17;
    public final static int INV_OBJ_IMPLEMENTATION = _INV_OBJREF_BASE + 18;

    /*
     * Malformed ObjectKey errors
     */
    // Magic string of the object key is not the expected one
    public final static int OBJECTKEY_NOMAGIC = _INV_OBJREF_BASE + 19;

    // HASH subsystem unable to decode serverID value
    // from the scID value
    public final static int OBJECTKEY_NOSCID = _INV_OBJREF_BASE + 20;

    // Unable to find ServerID stored in HASHtable
    // associated with the decoded scID value
    public final static int OBJECTKEY_NOSERVERID = _INV_OBJREF_BASE + 21;

    // Server UUID stored in the object key does not
    // match the local Server UUID
    public final static int OBJECTKEY_NOSERVERUUID = _INV_OBJREF_BASE + 22;

    // ServerUUIDKey string is the wrong length on reading
    public final static int OBJECTKEY_SERVERUUIDKEY = _INV_OBJREF_BASE + 23;

    // Encoded POAName not found in the POA HASHtable
    // associated with the decoded serverID value
    public final static int OBJECTKEY_NOPOANAME = _INV_OBJREF_BASE + 24;

    // Error encoding the ScID value required for the object key.
    public final static int OBJECTKEY_SETSCID = _INV_OBJREF_BASE + 25;

    // Error encoding the ServerID value required for the object key.
    public final static int OBJECTKEY_SETSERVERID = _INV_OBJREF_BASE + 26;

    // Unable to encode ID value for the User Key
    // into the object key for the POA
    public final static int OBJECTKEY_NOUSERKEY = _INV_OBJREF_BASE + 27;

    // Unable to append User Key array to object key
    public final static int OBJECTKEY_SETUSERKEY = _INV_OBJREF_BASE + 28;

    /**
     * Attempts to use an InteroperableServerURL with an
     * invalid major number to create a Thin ReferenceDelegate. i.e. major is
     * 0, 1, 2.
     */
    public final static int INVALID_INDEXED_PROFILE_1 = _INV_OBJREF_BASE + 29;

    /**
     * Attempts to use an InteroperableServerURL with no GIOP url
     * to create a Thin ReferenceDelegate. i.e. there is no way to connect to
     * the server.
     */
    public final static int INVALID_INDEXED_PROFILE_2 = _INV_OBJREF_BASE + 30;

    // Minor codes for  invalid policy exception.
    private final static int _INV_POLICY_BASE =
        VMCID + (_INV_POLICY_INDEX * VMCID_IBM_SPACING);


    // Minor codes for  invalid transaction  exception.
    private final static int _INVALID_TRANSACTION_BASE =
        VMCID + (_INVALID_TRANSACTION_INDEX * VMCID_IBM_SPACING);

    // Minor codes for  marshal exception.
    private final static int _MARSHAL_BASE =
        VMCID + (_MARSHAL_INDEX * VMCID_IBM_SPACING);

    // COMPLETION_STATUS_NO

    //
    // The following UNSPECIFIED_MARSHAL codes are already in use;
    // do not re-use them for other failures.
    //
    // UNSPECIFIED_MARSHAL - return this marshal error only if no
    // valid minor code applies.
    //

    public final static int UNSPECIFIED_MARSHAL_1 = _MARSHAL_BASE + 2;
    /**
     * In this series _N is base + N + 1. For example, UNSPECIFIED_MARSHAL_1 = 0x4942F880 + 2 =
     * 0x4942F882. Only _66 is base + 69, after the two READ_OBJECT_EXCEPTION codes at + 67 and + 68.
     */
    public final static int UNSPECIFIED_MARSHAL_2 = _MARSHAL_BASE + 3;
    public final static int UNSPECIFIED_MARSHAL_3 = _MARSHAL_BASE + 4;
    public final static int UNSPECIFIED_MARSHAL_4 = _MARSHAL_BASE + 5;
    public final static int UNSPECIFIED_MARSHAL_5 = _MARSHAL_BASE + 6;
    public final static int UNSPECIFIED_MARSHAL_6 = _MARSHAL_BASE + 7;
    public final static int UNSPECIFIED_MARSHAL_7 = _MARSHAL_BASE + 8;
    public final static int UNSPECIFIED_MARSHAL_8 = _MARSHAL_BASE + 9;
    public final static int UNSPECIFIED_MARSHAL_9 = _MARSHAL_BASE + 10;
    public final static int UNSPECIFIED_MARSHAL_10 = _MARSHAL_BASE + 11;
    public final static int UNSPECIFIED_MARSHAL_11 = _MARSHAL_BASE + 12;
    public final static int UNSPECIFIED_MARSHAL_12 = _MARSHAL_BASE + 13;
    public final static int UNSPECIFIED_MARSHAL_13 = _MARSHAL_BASE + 14;
    public final static int UNSPECIFIED_MARSHAL_14 = _MARSHAL_BASE + 15;
    public final static int UNSPECIFIED_MARSHAL_15 = _MARSHAL_BASE + 16;
    public final static int UNSPECIFIED_MARSHAL_16 = _MARSHAL_BASE + 17;
    public final static int UNSPECIFIED_MARSHAL_17 = _MARSHAL_BASE + 18;
    public final static int UNSPECIFIED_MARSHAL_18 = _MARSHAL_BASE + 19;
    public final static int UNSPECIFIED_MARSHAL_19 = _MARSHAL_BASE + 20;
    public final static int UNSPECIFIED_MARSHAL_20 = _MARSHAL_BASE + 21;
    public final static int UNSPECIFIED_MARSHAL_21 = _MARSHAL_BASE + 22;
    public final static int UNSPECIFIED_MARSHAL_22 = _MARSHAL_BASE + 23;
    public final static int UNSPECIFIED_MARSHAL_23 = _MARSHAL_BASE + 24;
    public final static int UNSPECIFIED_MARSHAL_24 = _MARSHAL_BASE + 25;
    public final static int UNSPECIFIED_MARSHAL_25 = _MARSHAL_BASE + 26;
    public final static int UNSPECIFIED_MARSHAL_26 = _MARSHAL_BASE + 27;
    public final static int UNSPECIFIED_MARSHAL_27 = _MARSHAL_BASE + 28;
    public final static int UNSPECIFIED_MARSHAL_28 = _MARSHAL_BASE + 29;
    public final static int UNSPECIFIED_MARSHAL_29 = _MARSHAL_BASE + 30;
    public final static int UNSPECIFIED_MARSHAL_30 = _MARSHAL_BASE + 31;
    public final static int UNSPECIFIED_MARSHAL_31 = _MARSHAL_BASE + 32;
    public final static int UNSPECIFIED_MARSHAL_32 = _MARSHAL_BASE + 33;
    public final static int UNSPECIFIED_MARSHAL_33 = _MARSHAL_BASE + 34;
    public final static int UNSPECIFIED_MARSHAL_34 = _MARSHAL_BASE + 35;
    public final static int UNSPECIFIED_MARSHAL_35 = _MARSHAL_BASE + 36;
    public final static int UNSPECIFIED_MARSHAL_36 = _MARSHAL_BASE + 37;
    public final static int UNSPECIFIED_MARSHAL_37 = _MARSHAL_BASE + 38;
    public final static int UNSPECIFIED_MARSHAL_38 = _MARSHAL_BASE + 39;
    public final static int UNSPECIFIED_MARSHAL_39 = _MARSHAL_BASE + 40;
    public final static int UNSPECIFIED_MARSHAL_40 = _MARSHAL_BASE + 41;
    public final static int UNSPECIFIED_MARSHAL_41 = _MARSHAL_BASE + 42;
    public final static int UNSPECIFIED_MARSHAL_42 = _MARSHAL_BASE + 43;
    public final static int UNSPECIFIED_MARSHAL_43 = _MARSHAL_BASE + 44;
    public final static int UNSPECIFIED_MARSHAL_44 = _MARSHAL_BASE + 45;
    public final static int UNSPECIFIED_MARSHAL_45 = _MARSHAL_BASE + 46;
    public final static int UNSPECIFIED_MARSHAL_46 = _MARSHAL_BASE + 47;
    public final static int UNSPECIFIED_MARSHAL_47 = _MARSHAL_BASE + 48;
    public final static int UNSPECIFIED_MARSHAL_48 = _MARSHAL_BASE + 49;
    public final static int UNSPECIFIED_MARSHAL_49 = _MARSHAL_BASE + 50;
    public final static int UNSPECIFIED_MARSHAL_50 = _MARSHAL_BASE + 51;
    public final static int UNSPECIFIED_MARSHAL_51 = _MARSHAL_BASE + 52;
    public final static int UNSPECIFIED_MARSHAL_52 = _MARSHAL_BASE + 53;
    public final static int UNSPECIFIED_MARSHAL_53 = _MARSHAL_BASE + 54;
    public final static int UNSPECIFIED_MARSHAL_54 = _MARSHAL_BASE + 55;
    public final static int UNSPECIFIED_MARSHAL_55 = _MARSHAL_BASE + 56;
    public final static int UNSPECIFIED_MARSHAL_56 = _MARSHAL_BASE + 57;
    public final static int UNSPECIFIED_MARSHAL_57 = _MARSHAL_BASE + 58;
    public final static int UNSPECIFIED_MARSHAL_58 = _MARSHAL_BASE + 59;
    public final static int UNSPECIFIED_MARSHAL_59 = _MARSHAL_BASE + 60;
    public final static int UNSPECIFIED_MARSHAL_60 = _MARSHAL_BASE + 61;
    public final static int UNSPECIFIED_MARSHAL_61 = _MARSHAL_BASE + 62;
    public final static int UNSPECIFIED_MARSHAL_62 = _MARSHAL_BASE + 63;
    public final static int UNSPECIFIED_MARSHAL_63 = _MARSHAL_BASE + 64;
    public final static int UNSPECIFIED_MARSHAL_64 = _MARSHAL_BASE + 65;
    public final static int UNSPECIFIED_MARSHAL_65 = _MARSHAL_BASE + 66;
    public final static int UNSPECIFIED_MARSHAL_66 = _MARSHAL_BASE + 69;

    public final static int READ_OBJECT_EXCEPTION_1 = _MARSHAL_BASE + 67;
    public final static int READ_OBJECT_EXCEPTION_2 = _MARSHAL_BASE + 68;

    /**
     * DII/DSI codes should continue with the MARSHAL minor code base
     * since several of the MARSHAL exceptions are dumped from these
     * classes.
     */

    /*
     * StreamStrategy for DII
     */
    public final static int UNSUPPORTED_IDLTYPE = _MARSHAL_BASE + 81;

    // DSIresult stream has too much data in the stream
    public final static int DSI_RESULT_EXCEPTION = _MARSHAL_BASE + 82;

    /*
     * CompletionStatus codes
     */
    // IIOPInputStream grow()
    public final static int IIOPINPUTSTREAM_GROW = _MARSHAL_BASE + 84;

    // IIOPInputStream. CharConverter is null (char)
    public final static int NO_CHAR_CONVERTER_1 = _MARSHAL_BASE + 87;
    // IIOPInputStream. CharConverter is null (String)
    public final static int NO_CHAR_CONVERTER_2 = _MARSHAL_BASE + 88;

    // CharToByteConverter reached end of data
    public final static int CHARACTER_MALFORMED_1 = _MARSHAL_BASE + 89;
    // CharToByteConverter reached an invalid surrogate pair
    public final static int CHARACTER_MALFORMED_2 = _MARSHAL_BASE + 90;
    // CharToByteConverter found character not in the Ascii set
    public final static int CHARACTER_MALFORMED_3 = _MARSHAL_BASE + 91;
    // ByteConverter reached end of data
    public final static int CHARACTER_MALFORMED_4 = _MARSHAL_BASE + 92;

    // IIOPInputStream chunkSize was smaller than 0 or larger than 
    // the amount of data left in the message
    public final static int INCORRECT_CHUNK_LENGTH = _MARSHAL_BASE + 94;
    // IIOPInputStream Overflow
    public final static int CHUNK_OVERFLOW = _MARSHAL_BASE + 96;
    // IIOPInputStream.grow(int) needMoreData != 1
    public final static int CANNOT_GROW = _MARSHAL_BASE + 98;

    /**
     * The MARSHAL block starts at 0x4942F880 and its highest shown offset is +111 (0x4942F8EF).
     * Offsets up to +127 (0x4942F8FF) remain before the NO_IMPLEMENT base at 0x4942F900.
     */
    public final static int CODESET_ALREADY_SET = _MARSHAL_BASE + 99;

    // Request cancelled by the deployer
    public final static int REQUEST_CANCELLED = _MARSHAL_BASE + 100;

    /*
     * Exceptions thrown during writes to put spec completionCode
     * in marshal exceptions
     */
    public final static int WRITE_TO_STREAM_1 = _MARSHAL_BASE + 101;
    public final static int WRITE_TO_STREAM_2 = _MARSHAL_BASE + 102;
    public final static int WRITE_TO_STREAM_3 = _MARSHAL_BASE + 103;
    public final static int WRITE_TO_STREAM_4 = _MARSHAL_BASE + 104;

    /*
     * Hierarchy value out of range
     */
    public final static int PROXY_MARSHAL_FAILURE = _MARSHAL_BASE + 105;
    public final static int PROXY_UNMARSHAL_FAILURE = _MARSHAL_BASE + 106;

    /*
     * CDRInputStream_CompoundingMediaEditer.readSimpleTypeDataFrom
     */
    public final static int INVALID_START_VALUE = _MARSHAL_BASE + 107;

    /*
     * UTFDataFormatException
     */
    public final static int INVALID_CHUNK_STATE = _MARSHAL_BASE + 108;

    /*
     * IOR decoding SEVERITY_MAYBE
     */
    public final static int NULL_CODEBASE_IOR = _MARSHAL_BASE + 109;

    /*
     * Invalid WChar data received i.e. missing low order surrogate
     * character.
     */
    public final static int INVALID_WCHAR_DATA_RECEIVED = _MARSHAL_BASE + 110;

    // VersionMarkingInputStream 
    // Thrown from markEndOfStream method on IOException
    public final static int STREAM_MARK_ERROR = _MARSHAL_BASE + 111;

    // No Implement
    private final static int _NO_IMPLEMENT_BASE =
        VMCID + (_NO_IMPLEMENT_INDEX * VMCID_IBM_SPACING);
    // Operation not supported
    public final static int DSI_NOT_IMPLEMENTED = _NO_IMPLEMENT_BASE + 1;
    /**
     * NO_IMPLEMENT base is 18 * 128 = 2304 (0x900) above VMCID. DSI_NOT_IMPLEMENTED is 0x4942F901
     * and this code is 0x4942F902.
     */
    public final static int GETINTERFACE_NOT_IMPLEMENTED = _NO_IMPLEMENT_BASE +
        2;
    public final static int SEND_DEFERRED_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE +
        3;

    /**
     * Private, but its offset +4 sits between SEND_DEFERRED_NOTIMPLEMENTED (+3) and
     * ARGUMENTS_NOTIMPLEMENTED (+5) in the NO_IMPLEMENT block.
     */
    private final static int UNSPECIFIED_NOTIMPLEMENTED =
        _NO_IMPLEMENT_BASE + 4;

    public final static int ARGUMENTS_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 5;
    public final static int RESULT_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 6;
    public final static int EXCEPTIONS_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 7;
    public final static int CONTEXTLIST_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 8;
    /**
     * +14, so offsets +9 to +13 are not assigned in this block.
     */
    public final static int CREATE_OBJ_REF_BYTE_NOTIMPLEMENTED =
        _NO_IMPLEMENT_BASE + 14;
    public final static int CREATE_OBJ_REF_IOR_NOTIMPLEMENTED =
        _NO_IMPLEMENT_BASE + 15;
    public final static int GET_KEY_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 16;
    public final static int GET_IMPL_ID_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 17;
    public final static int GET_SERVANT_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 18;
    public final static int SET_ORB_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 19;
    public final static int SET_ID_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 20;
    public final static int GET_CLIENT_SUBCONTRACT_NOTIMPLEMENTED =
        _NO_IMPLEMENT_BASE + 21;
    // Not implemented exceptions for IvContextImpl
    public final static int CONTEXTIMPL_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 25;
    public final static int CONTEXT_NAME_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 26;
    public final static int PARENT_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 27;
    public final static int CREATE_CHILD_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE +
        28;
    public final static int SET_ONE_VALUE_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE +
        29;
    public final static int SET_VALUES_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 30;
    public final static int DELETE_VALUES_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE +
        31;
    public final static int GET_VALUES_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 32;
    // Not implemented exceptions for IvCurrentImpl
    public final static int GET_CURRENT_NOTIMPLEMENTED_1 = _NO_IMPLEMENT_BASE +
        34;
    public final static int GET_CURRENT_NOTIMPLEMENTED_2 = _NO_IMPLEMENT_BASE +
        35;
    // Not implemented exceptions for IvORBImpl
    public final static int CREATE_OPERATION_LIST_NOTIMPLEMENTED_1 =
        _NO_IMPLEMENT_BASE + 36;
    public final static int CREATE_OPERATION_LIST_NOTIMPLEMENTED_2 =
        _NO_IMPLEMENT_BASE + 37;
    public final static int GET_DEFAULT_CONTEXT_NOTIMPLEMENTED_1 =
        _NO_IMPLEMENT_BASE + 38;
    public final static int GET_DEFAULT_CONTEXT_NOTIMPLEMENTED_2 =
        _NO_IMPLEMENT_BASE + 39;
    public final static int SHUTDOWN_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE + 40;
    public final static int WORK_PENDING_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE +
        41;
    public final static int PERFORM_WORK_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE +
        42;
    // Not implemented exceptions for IvTypeCodeFactoryImpl
    public final static int COPY_TK_ABSTRACT_NOTIMPLEMENTED = _NO_IMPLEMENT_BASE +
        43;
    // Not implemented exceptions for the PI request info get_policy
    public final static int PI_CLIENT_GET_POLICY_NOTIMPLEMENTED =
        _NO_IMPLEMENT_BASE + 44;
    public final static int PI_SERVER_GET_POLICY_NOTIMPLEMENTED =
        _NO_IMPLEMENT_BASE + 45;

    /*
     * Addressing disposition AddressingDispositionException message error
     */
    public final static int ADDRESSING_MODE_NOTIMPLEMENTED_1 = _NO_IMPLEMENT_BASE +
        46;
    public final static int ADDRESSING_MODE_NOTIMPLEMENTED_2 = _NO_IMPLEMENT_BASE +
        47;

    // Not implemented exceptions for IvObjectImpl
    public final static int SET_OBJECT_RESOLVER_NOTIMPLEMENTED =
        _NO_IMPLEMENT_BASE + 48;

    /*
     * Disconnected servant
     */
    public final static int DISCONNECTED_SERVANT_1 = _NO_IMPLEMENT_BASE + 49;
    public final static int DISCONNECTED_SERVANT_2 = _NO_IMPLEMENT_BASE + 50;
    // Disconnected Servant -- Close Connection
    public final static int DISCONNECTED_SERVANT_3 = _NO_IMPLEMENT_BASE + 51;
    // Disconnected Servant -- Reconnect to Server
    public final static int DISCONNECTED_SERVANT_4 = _NO_IMPLEMENT_BASE + 52;
    // URPProxyDelegate - createRequest  - Colocated - Call local servant
    public final static int DISCONNECTED_SERVANT_5 = _NO_IMPLEMENT_BASE + 53;
    // URPProxyDelegate - createRequest  - Remote - Call with REQUEST
    public final static int DISCONNECTED_SERVANT_6 = _NO_IMPLEMENT_BASE + 54;
    public final static int DISCONNECTED_SERVANT_7 = _NO_IMPLEMENT_BASE + 55;

    public final static int GET_INTERFACE_DEF_NOT_IMPLEMENTED =
        _NO_IMPLEMENT_BASE + 56;

    // Not implemented exception for IvPOAImpl constructSystemKey
    public final static int CONSTRUCT_SYSTEM_KEY_NOTIMPLEMENTED =
        _NO_IMPLEMENT_BASE + 57;

    // minor codes for NO_MEMORY exception
    private final static int _NO_MEMORY_BASE =
        VMCID + (_NO_MEMORY_INDEX * VMCID_IBM_SPACING);

    /*
     * root 'catch NO_MEMORY' error handler minor codes
     */
    // from CodeConverter
    public final static int MARSHAL_NO_MEMORY_1 = _NO_MEMORY_BASE + 1;
    // from MessageMediator
    public final static int MARSHAL_NO_MEMORY_2 = _NO_MEMORY_BASE + 2;
    // from UrpConnection
    public final static int MARSHAL_NO_MEMORY_3 = _NO_MEMORY_BASE + 3;
    // from URPInputStream
    public final static int MARSHAL_NO_MEMORY_4 = _NO_MEMORY_BASE + 4;
    // from URPOutputStream
    public final static int MARSHAL_NO_MEMORY_5 = _NO_MEMORY_BASE + 5;
    // from IORSystemException
    public final static int MARSHAL_NO_MEMORY_6 = _NO_MEMORY_BASE + 6;
    // from BootstrapServer and URPInternalError
    public final static int MARSHAL_NO_MEMORY_7 = _NO_MEMORY_BASE + 7;
    // from various
    public final static int MARSHAL_NO_MEMORY_8 = _NO_MEMORY_BASE + 8;
    // NO_MEM from ServerRequestDispatcherBase
    public final static int MARSHAL_NO_MEMORY_9 = _NO_MEMORY_BASE + 9;
    // NO_MEM from various exception handlers
    public final static int MARSHAL_NO_MEMORY_10 = _NO_MEMORY_BASE + 10;
    // NO_MEM from URPClientTransportImpl.connect()
    public final static int MARSHAL_NO_MEMORY_11 = _NO_MEMORY_BASE + 11;
    // NO_MEM from Request::checkForSendrError()
    public final static int MARSHAL_NO_MEMORY_12 = _NO_MEMORY_BASE + 12;
    // NO_MEM from ORB::resolve_initial_references()
    public final static int MARSHAL_NO_MEMORY_13 = _NO_MEMORY_BASE + 13;
    // NO_MEM from ServerDispatchContext.dispatch()
    public final static int MARSHAL_NO_MEMORY_14 = _NO_MEMORY_BASE + 14;
    // used when calculating ANY lengths
    public final static int MARSHAL_NO_MEMORY_15 = _NO_MEMORY_BASE + 15;
    // NO_MEM from BootstrapServer.main()
    public final static int MARSHAL_NO_MEMORY_16 = _NO_MEMORY_BASE + 16;
    // NO_MEM from UrpConnection ctor
    public final static int MARSHAL_NO_MEMORY_17 = _NO_MEMORY_BASE + 17;
    // NO_MEM specific to STRING, not DII
    public final static int MARSHAL_NO_MEMORY_18 = _NO_MEMORY_BASE + 18;
    // NO_MEMORY error for ssl.
    public final static int MARSHAL_NO_MEMORY_19 = _NO_MEMORY_BASE + 19;
    // CodeConverter for stream size recalculation
    public final static int MARSHAL_NO_MEMORY_20 = _NO_MEMORY_BASE + 20;
    // various SymbolTable/Hash items
    public final static int MARSHAL_NO_MEMORY_21 = _NO_MEMORY_BASE + 21;
    // Message.bufSize set parms to MAXINT because the FVD extension type is
    // too large.
    public final static int MARSHAL_NO_MEMORY_22 = _NO_MEMORY_BASE + 22;
    // MessageResolver.allocMessage() another too big FVD extension type.
    public final static int MARSHAL_NO_MEMORY_23 = _NO_MEMORY_BASE + 23;
    // NO_MEMORY in (CDROTumbler:_tumbleInfo) sign ->
    // struct SignBody init() triggered by server
    public final static int MARSHAL_NO_MEMORY_24 = _NO_MEMORY_BASE + 24;
    // CORBA.ORB.initialize()
    public final static int MARSHAL_NO_MEMORY_25 = _NO_MEMORY_BASE + 25;
    /**
     * NO_MEMORY base is 19 * 128 = 2432 (0x980) above VMCID, so this code is 0x4942F99A.
     */
    public final static int MARSHAL_NO_MEMORY_26 = _NO_MEMORY_BASE + 26;
    // CORBA.ORB.ReferenceDelegate.rmiMarshal
    public final static int MARSHAL_NO_MEMORY_27 = _NO_MEMORY_BASE + 27;
    public final static int MARSHAL_NO_MEMORY_28 = _NO_MEMORY_BASE + 28;
    public final static int MARSHAL_NO_MEMORY_29 = _NO_MEMORY_BASE + 29;
    public final static int MARSHAL_NO_MEMORY_30 = _NO_MEMORY_BASE + 30;
    /**
     * 0x4942F980 + 31 = 0x4942F99F, the highest NO_MEMORY offset shown.
     */
    public final static int MARSHAL_NO_MEMORY_31 = _NO_MEMORY_BASE + 31;

    // NO PERMISSION Exception
    private final static int _NO_PERMISSION_BASE =
        VMCID + (_NO_PERMISSION_INDEX * VMCID_IBM_SPACING);

    // NO Resources Exception
    private final static int _NO_RESOURCES_BASE =
        VMCID + (_NO_RESOURCES_INDEX * VMCID_IBM_SPACING);

    // NO Response - minor codes for NO Response exception
    // The messages in this section need to start with RESPONSE.  This
    // is necessary so that the selectorThreadList diagnostic logic can
    // locate the timed out threads for a logical connection.
    private final static int _NO_RESPONSE_BASE =
        VMCID + (_NO_RESPONSE_INDEX * VMCID_IBM_SPACING);
    /**
     * NO_RESPONSE base is 22 * 128 = 2816 (0xB00) above VMCID, so this code is 0x4942FB01.
     */
    public final static int RESPONSE_TIMED_OUT = _NO_RESPONSE_BASE + 1;
    public final static int FRAGMENT_TIMED_OUT = _NO_RESPONSE_BASE + 2;
    /**
     * Keeps the RESPONSE prefix required by the comment above this block.
     */
    public final static int RESPONSE_INTERRUPTED = _NO_RESPONSE_BASE + 3;
    /**
     * Failure while sending, e.g. from an improper code set
     * configuration, reported to the client as a system exception.
     */
    public final static int RESPONSE_CFW_SEND_EXCEPTION = _NO_RESPONSE_BASE + 4;

    // Object Adaptor minor codes

    private final static int _OBJ_ADAPTER_BASE =
        VMCID + (_OBJ_ADAPTER_INDEX * VMCID_IBM_SPACING);

    /**
     * OBJ_ADAPTER base is 23 * 128 = 2944 (0xB80) above VMCID, so this code is 0x4942FB81.
     */
    public final static int NO_SERVER_SC_IN_DISPATCH = _OBJ_ADAPTER_BASE + 1;
    public final static int NO_SERVER_SC_IN_LOOKUP = _OBJ_ADAPTER_BASE + 2;
    public final static int NO_SERVER_SC_IN_CREATE_DEFAULT_SERVER =
        _OBJ_ADAPTER_BASE + 3;
    public final static int NO_SERVER_SC_IN_SETUP = _OBJ_ADAPTER_BASE + 4;
    public final static int NO_SERVER_SC_IN_LOCATE = _OBJ_ADAPTER_BASE + 5;
    public final static int NO_SERVER_SC_IN_DISCONNECT = _OBJ_ADAPTER_BASE + 6;

    /*
     * ORB_CONNECT_ERROR block
     */
    private final static int ORB_CONNECT_ERROR = _OBJ_ADAPTER_BASE + 10;
    // Recoverable - via onTransport()
    public final static int ORB_CONNECT_ERROR_1 = ORB_CONNECT_ERROR + 1;
    // Recoverable - via onClose()
    public final static int ORB_CONNECT_ERROR_2 = ORB_CONNECT_ERROR + 2;
    // Recoverable - via onError()
    public final static int ORB_CONNECT_ERROR_3 = ORB_CONNECT_ERROR + 3;
    // Reconnect - via onTransport()
    public final static int ORB_CONNECT_ERROR_4 = ORB_CONNECT_ERROR + 4;
    // Reconnect - via onClose()
    public final static int ORB_CONNECT_ERROR_5 = ORB_CONNECT_ERROR + 5;
    // Reconnect - via onError()
    public final static int ORB_CONNECT_ERROR_6 = ORB_CONNECT_ERROR + 6;
    // Connect - via bootstrap() 
    public final static int ORB_CONNECT_ERROR_7 = ORB_CONNECT_ERROR + 7;
    // Connect - via onTransport()
    public final static int ORB_CONNECT_ERROR_8 = ORB_CONNECT_ERROR + 8;
    /**
     * ORB_CONNECT_ERROR_1 to _9 fill offsets +11 to +19. ORB_REGISTER_1 starts at +20, so a tenth
     * code in this series would take that value.
     */
    public final static int ORB_CONNECT_ERROR_9 = ORB_CONNECT_ERROR + 9;

    /*
     * ORB_REGISTER block
     */
    public final static int ORB_REGISTER_1 = _OBJ_ADAPTER_BASE + 20;
    /**
     * ORB_REGISTER takes +20 and +21, and the LOCAL variants skip to +25.
     */
    public final static int ORB_REGISTER_2 = _OBJ_ADAPTER_BASE + 21;
    public final static int ORB_REGISTER_LOCAL_1 = _OBJ_ADAPTER_BASE + 25;
    public final static int ORB_REGISTER_LOCAL_2 = _OBJ_ADAPTER_BASE + 26;
    public final static int LOCAL_SERVANT_LOOKUP = _OBJ_ADAPTER_BASE + 27;

    /*
     * POA errors
     */
    public final static int POA_LOOKUP_ERROR = _OBJ_ADAPTER_BASE + 28;
    /**
     * The POA error codes take the contiguous offsets +28 to +33.
     */
    public final static int POA_INACTIVE = _OBJ_ADAPTER_BASE + 29;
    public final static int POA_NO_SERVANT_MANAGER = _OBJ_ADAPTER_BASE + 30;
    public final static int POA_NO_DEFAULT_SERVANT = _OBJ_ADAPTER_BASE + 31;
    public final static int POA_WRONG_POLICY = _OBJ_ADAPTER_BASE + 32;
    public final static int FINDPOA_ERROR = _OBJ_ADAPTER_BASE + 33;
    /*
     * POA AdapterActivator errors
     */
    public final static int ADAPTER_ACTIVATOR_EXCEPTION = _OBJ_ADAPTER_BASE + 34;
    // Unable to lookup ServantActivator
    public final static int POA_SERVANT_ACTIVATOR_LOOKUP_FAILED = _OBJ_ADAPTER_BASE +
        35;
    // access to ServantActivator failed because the ServantManager
    // is not a ServantActivator
    public final static int POA_BAD_SERVANT_MANAGER = _OBJ_ADAPTER_BASE + 36;

    /*
     * POA ServantLocator errors
     */
    // Unable to lookup ServantLocator
    public final static int POA_SERVANT_LOCATOR_LOOKUP_FAILED = _OBJ_ADAPTER_BASE +
        37;

    /**
     * Continues the OBJ_ADAPTER block at +38 after the ServantLocator code at +37.
     */
    public final static int POA_UNKNOWN_POLICY = _OBJ_ADAPTER_BASE + 38;
    public final static int POA_NOT_FOUND = _OBJ_ADAPTER_BASE + 39;
    public final static int SERVANT_LOOKUP = _OBJ_ADAPTER_BASE + 40;
    public final static int SERVANT_IS_ACTIVE = _OBJ_ADAPTER_BASE + 41;
    public final static int SERVANT_DISPATCH = _OBJ_ADAPTER_BASE + 42;

    // starting up a server after it was previously shutdown
    // results in a org.omg.CORBA.OBJECT_NOT_EXIST exception
    public final static int WRONG_CLIENTSC = _OBJ_ADAPTER_BASE + 43;
    public final static int WRONG_SERVERSC = _OBJ_ADAPTER_BASE + 44;

    // Direct Connection EntityURP
    public final static int SERVANT_IS_NOT_ACTIVE = _OBJ_ADAPTER_BASE + 45;

    /**
     * A separate code from POA_WRONG_POLICY (+32), at +46.
     */
    public final static int POA_WRONG_POLICY_1 = _OBJ_ADAPTER_BASE + 46;
    // Null pointer on Put_Context def. in POA extension
    public final static int POA_NOCONTEXT_1 = _OBJ_ADAPTER_BASE + 47;
    // Null pointer on Put_Context def. in POA extension
    public final static int POA_NOCONTEXT_2 = _OBJ_ADAPTER_BASE + 48;

    /**
     * POA_INVALID_NAME_1 to _3 take +49 to +51.
     */
    public final static int POA_INVALID_NAME_1 = _OBJ_ADAPTER_BASE + 49;
    public final static int POA_INVALID_NAME_2 = _OBJ_ADAPTER_BASE + 50;
    public final static int POA_INVALID_NAME_3 = _OBJ_ADAPTER_BASE + 51;
    public final static int POA_NOCONTEXT_FOR_PREINVOKE = _OBJ_ADAPTER_BASE + 52;
    public final static int POA_NOCONTEXT_FOR_CHECKING_PREINVOKE =
        _OBJ_ADAPTER_BASE + 53;
    public final static int POA_NOCONTEXT_FOR_POSTINVOKE = _OBJ_ADAPTER_BASE +
        54;
    /**
     * 0x4942FB80 + 55 = 0x4942FBB7, the highest OBJ_ADAPTER offset shown.
     */
    public final static int POA_NON_EXISTENT = _OBJ_ADAPTER_BASE + 55;

    // Object not exist minor codes.
    private final static int _OBJECT_NOT_EXIST_BASE =
        VMCID + (_OBJECT_NOT_EXIST_INDEX * VMCID_IBM_SPACING);
    /**
     * Locate code and garbage collection minor codes used in
     * ObjectAdapter subcontracts. (but searched for in DispatchContexts
     * and called by ClientSubcontracts)
     */
    public final static int LOCATE_UNKNOWN_OBJECT = _OBJECT_NOT_EXIST_BASE + 1;
    /**
     * SSC_ObjectAdapter subcontract minor codes (called by DispatchContext
     * in RequestDispatcher for Anonymous & Persistent SSCs).
     */
    private final static int BAD_SERVER_ID = _OBJECT_NOT_EXIST_BASE + 1;

    // Persistent SSC server ID confusion
    public final static int BAD_SERVER_ID_1 = _OBJECT_NOT_EXIST_BASE + 2;
    // Persistent SSC Server does not exist for the requested POA
    public final static int BAD_SERVER_ID_2 = _OBJECT_NOT_EXIST_BASE + 3;

    // Invalid ImplId
    public final static int BAD_IMPLID = _OBJECT_NOT_EXIST_BASE + 4;

    /**
     * Private sub-base at +8. BAD_SKELETON_1 and _2 take +9 and +10.
     */
    private final static int BAD_SKELETON = _OBJECT_NOT_EXIST_BASE + 8;
    /**
     * 0x4942FC00 + 9 = 0x4942FC09.
     */
    public final static int BAD_SKELETON_1 = _OBJECT_NOT_EXIST_BASE + 9;
    public final static int BAD_SKELETON_2 = _OBJECT_NOT_EXIST_BASE + 10;
    //DirectSkeleton
    private final static int SERVANT_NOT_FOUND = _OBJECT_NOT_EXIST_BASE + 16;

    // Cannot find appropriate servant to use for the specified objectID
    public final static int SERVANT_NOT_FOUND_1 = _OBJECT_NOT_EXIST_BASE + 17;
    // Direct Connection EntityURP.
    // Port has not been bound to a servant
    public final static int SERVANT_NOT_FOUND_2 = _OBJECT_NOT_EXIST_BASE + 18;
    // Incoming OID doesn't match servant Instance- DirectSkeleton()
    public final static int SERVANT_NOT_FOUND_3 = _OBJECT_NOT_EXIST_BASE + 19;
    // DirectSubcontract:sendInDirectContext - StreamBuffer is null
    public final static int SERVANT_NOT_FOUND_4 = _OBJECT_NOT_EXIST_BASE + 20;
    // receiveInDirectContext StreamBuffer is null
    public final static int SERVANT_NOT_FOUND_5 = _OBJECT_NOT_EXIST_BASE + 21;
    // from DirectSkeleton.invoke
    public final static int SERVANT_NOT_FOUND_6 = _OBJECT_NOT_EXIST_BASE + 22;
    /**
     * Last of the SERVANT_NOT_FOUND series, which takes +17 to +23 above the private base at +16.
     */
    public final static int SERVANT_NOT_FOUND_7 = _OBJECT_NOT_EXIST_BASE + 23;
    // from EntityConnection Closed-DirectSkeleton()
    private final static int SERVANT_DISCONNECTED = _OBJECT_NOT_EXIST_BASE + 30;
    // Inside Request.send: DirectStream tmpBuf not readAndLock'd
    public final static int SERVANT_DISCONNECTED_1 = _OBJECT_NOT_EXIST_BASE + 31;
    // Inside Request.getResult: DirectStream tmpBuf or Request input both not
    //readAndLock'd
    public final static int SERVANT_DISCONNECTED_2 = _OBJECT_NOT_EXIST_BASE + 32;
    // Servant fetched during Zero Level Fast Path and found to be Uninitialized
    public final static int NULL_SERVANT = _OBJECT_NOT_EXIST_BASE + 33;
    /**
     * While executing an AdapterActivator, in the POAImpl:find_POA, some
     * exception was caught will not allow further processing
     */
    public final static int ADAPTER_ACTIVATOR_FAILED = _OBJECT_NOT_EXIST_BASE +
        34;
    /**
     * A CORBA.ORB is being destroyed, some internal record needs to be
     * updated to reflect this
     */
    public final static int ORB_DESTROYED = _OBJECT_NOT_EXIST_BASE + 36;

    /**
     * A CORBA_2_3.ORB is being destroyed and the TypeCodeFactory is
     * destroying all dyn anys created by it
     */
    public final static int DYNANY_DESTROYED = _OBJECT_NOT_EXIST_BASE + 37;

    /**
     * 25 * 128 = 3200 (0xC80), so the base is 0x4942FC80.
     */
    private final static int _PERSIST_STORE_BASE =
        VMCID + (_PERSIST_STORE_INDEX * VMCID_IBM_SPACING);

    /**
     * 26 * 128 = 3328 (0xD00), so the base is 0x4942FD00.
     */
    private final static int _TRANSACTION_REQUIRED_REQU_BASE =
        VMCID + (_TRANSACTION_REQUIRED_INDEX * VMCID_IBM_SPACING);

    /**
     * 27 * 128 = 3456 (0xD80), so the base is 0x4942FD80.
     */
    private final static int _TRANSACTION_ROLLEDBACK_BASE =
        VMCID + (_TRANSACTION_ROLLEDBACK_INDEX * VMCID_IBM_SPACING);

    // minor codes for transient failure exception.
    // The transient minor codes are also used to set the
    // AlternateChain information to forward a request to an
    // alternate server chain (but to do this an exception of type
    // ForwardRequest is thrown).

    private final static int _TRANSIENT_BASE =
        VMCID + (_TRANSIENT_INDEX * VMCID_IBM_SPACING);

    /**
     * In this series CONNECT_FAILURE_N is TRANSIENT base + N + 1. The base is 28 * 128 = 3584
     * (0xE00) above VMCID, so _1 is 0x4942FE02.
     */
    public final static int CONNECT_FAILURE_1 = _TRANSIENT_BASE + 2;
    public final static int CONNECT_FAILURE_2 = _TRANSIENT_BASE + 3;
    public final static int CONNECT_FAILURE_3 = _TRANSIENT_BASE + 4;
    public final static int CONNECT_FAILURE_4 = _TRANSIENT_BASE + 5;
    /**
     * 0x4942FE00 + 6 = 0x4942FE06.
     */
    public final static int CONNECT_TIMEOUT = _TRANSIENT_BASE + 6;

    // minor values corresponding to the standard
    // minor code for a UNKNOWN exception
    private final static int _UNKNOWN_BASE =
        VMCID + (_UNKNOWN_INDEX * VMCID_IBM_SPACING);

    /**
     * UNKNOWN base is 29 * 128 = 3712 (0xE80) above VMCID, so this code is 0x4942FE81.
     */
    public final static int UNKNOWN_CORBA_EXC = _UNKNOWN_BASE + 1;
    // RuntimeException in CDRMarshalNoContext 
    public final static int RUNTIMEEXCEPTION = _UNKNOWN_BASE + 2;
    // >  0 in SkeletonRuntimeBehavior::processRequestCallImpl
    public final static int UNKNOWN_SERVER_ERROR = _UNKNOWN_BASE + 3;
    public final static int UNKNOWN_DSI_SYSEX = _UNKNOWN_BASE + 4;
    // >  0 in SkeletonOperation::internalDispatchImpl
    public final static int UNEXPECTED_CHECKED_EXCEPTION = _UNKNOWN_BASE + 5;
    public final static int UNKNOWN_CREATE_EXCEPTION_RESPONSE = _UNKNOWN_BASE +
        6;

    /**
     * +16, so offsets +7 to +15 are not assigned in the UNKNOWN block.
     */
    public final static int UNKNOWN_PI_EXC = _UNKNOWN_BASE + 16;
    // Minor code needed when unknownPI exception in preprocessing PI insubsystem
    public final static int UNKNOWN_PI_EXC_2 = _UNKNOWN_BASE + 17;
    public final static int PI_ARGS_FAILURE = _UNKNOWN_BASE + 18;
    public final static int PI_EXCEPTS_FAILURE = _UNKNOWN_BASE + 19;
    public final static int PI_CONTEXTS_FAILURE = _UNKNOWN_BASE + 20;
    // reset op context
    public final static int PI_OP_CONTEXT_FAILURE = _UNKNOWN_BASE + 21;

    /**
     * Case where exceptions are thrown from users.
     * WorkManager.queueWork().
     */
    public final static int USER_DEFINED_ERROR = _UNKNOWN_BASE + 30;

    /**
     * Block of minor codes for bootstrap validation
     * i.e. cycle through each bootstrap protocol and issues more
     * detailed error information.
     */
    public final static int UNKNOWN_RUNTIME_IN_BOOTSTRAP = _UNKNOWN_BASE + 31;
    public final static int UNKNOWN_THROWABLE_IN_BOOTSTRAP = _UNKNOWN_BASE + 32;

    /**
     * The INSAGENT pair follows the BOOTSTRAP pair at +33 and +34.
     */
    public final static int UNKNOWN_RUNTIME_IN_INSAGENT = _UNKNOWN_BASE + 33;
    public final static int UNKNOWN_THROWABLE_IN_INSAGENT = _UNKNOWN_BASE + 34;

    /**
     * Interceptor PI exceptions block.
     */
    public final static int UNEXPECTED_IN_PROCESSING_CLIENTSIDE_INTERCEPTOR = _UNKNOWN_BASE +
        35;
    /**
     * Paired with the client-side code at +35, so the server side takes +36.
     */
    public final static int UNEXPECTED_IN_PROCESSING_SERVERSIDE_INTERCEPTOR =
        _UNKNOWN_BASE + 36;

    public final static int UNEXPECTED_PI_LOCAL_REQUEST = _UNKNOWN_BASE + 37;

    /**
     * 0x4942FE80 + 38 = 0x4942FEA6, the highest UNKNOWN offset shown.
     */
    public final static int UNEXPECTED_PI_LOCAL_RESPONSE = _UNKNOWN_BASE + 38;

}

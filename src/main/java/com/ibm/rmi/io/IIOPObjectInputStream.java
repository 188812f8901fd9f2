/*
 * Reads back one class level of a value for readObject or readExternal. init sets up the call's
 * stream, object, class, format version and mode, and clear drops those references, so one
 * instance can serve successive calls. In CUSTOM mode every data read first goes through
 * beforeData. If readObject did not call defaultReadObject or readFields, beforeData reads and
 * discards the sent default fields, then opens the custom valuetype, so the data is always taken
 * from the right place. endCustom runs the same step and then closes the valuetype, so reading
 * ends in the right place even when readObject read little or nothing. The handler decodes fields
 * and takes validations.
 */
package com.ibm.rmi.io;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.portable.ValueInputStream;

/**
 * The ObjectInputStream handed to readObject and readExternal: every read comes from the CDR
 * stream in the RMI-IIOP form. For a custom value (one whose writer has writeObject) it mirrors
 * the writer's state: default fields if they were sent, then (format version 2) the
 * org.omg.custom valuetype holding the rest of the data, which end_value skips if unread.
 */
final class IIOPObjectInputStream extends ObjectInputStream {

    /** readExternal. */
    static final int EXTERNAL = 0;
    /** readObject of a class written with writeObject: custom header present. */
    static final int CUSTOM = 1;
    /** readObject of a class written without writeObject: fields only. */
    static final int PLAIN = 2;

    /**
     * Shared field decoder and validation sink; unlike the per-call fields below, it is set once
     * and kept across init calls.
     */
    private final ValueHandlerImpl handler;

    private org.omg.CORBA_2_3.portable.InputStream in;

    private Object obj;

    /**
     * The class level being read; its fields decide what readFieldValues consumes and which names
     * GetField accepts.
     */
    private ObjectStreamClass desc;

    /**
     * Only format version 2 wraps the data after the defaults in a custom valuetype, which
     * start_value and end_value open and close.
     */
    private byte version;

    /**
     * One of EXTERNAL, CUSTOM or PLAIN; the default-field and valuetype bookkeeping runs only for
     * CUSTOM, while PLAIN still allows one defaultReadObject.
     */
    private int mode;

    /**
     * The writer's flag telling whether default fields follow; when false nothing is read for them
     * and readFields reports every field as defaulted.
     */
    private boolean defaultsSent;

    /**
     * Set once the defaults are consumed, explicitly or by beforeData, so they are never read
     * twice and a later defaultReadObject is refused.
     */
    private boolean defaultsRead;

    /**
     * Guards start_value so the custom valuetype is opened at most once per call.
     */
    private boolean customStarted;

    IIOPObjectInputStream(ValueHandlerImpl handler) throws IOException {
        super();
        this.handler = handler;
    }

    /**
     * Resets every per-call flag as well, so state from a previous call cannot leak; must come
     * before any read of the call.
     */
    void init(org.omg.CORBA_2_3.portable.InputStream in, Object obj, ObjectStreamClass desc, byte version,
              int mode, boolean defaultsSent) {
        this.in = in;
        this.obj = obj;
        this.desc = desc;
        this.version = version;
        this.mode = mode;
        this.defaultsSent = defaultsSent;
        this.defaultsRead = false;
        this.customStarted = false;
    }

    void clear() {
        in = null;
        obj = null;
        desc = null;
    }

    /**
     * Finishes a readObject call: default fields that readObject left are consumed and the
     * custom valuetype (format version 2) is closed, skipping what was not read.
     */
    void endCustom() throws IOException {
        // readExternal and PLAIN calls have no defaults or valuetype left to finish.
        if (mode != CUSTOM)
            return;
        // Runs even when readObject read nothing, so unread defaults are consumed and end_value
        // below always follows a start_value.
        beforeData();
        if (version == 2)
            ((ValueInputStream) in).end_value();
    }

    private void beforeData() throws IOException {
        if (mode != CUSTOM)
            return;
        // Implicit path for a readObject that went straight to its own data: the sent defaults are
        // read and their values dropped to reach that data.
        if (!defaultsRead) {
            defaultsRead = true;
            if (defaultsSent)
                handler.readFieldValues(in, desc.getFields());
        }
        startCustom();
    }

    private void startCustom() {
        if (mode == CUSTOM && version == 2 && !customStarted) {
            customStarted = true;
            ((ValueInputStream) in).start_value();
        }
    }

    /**
     * Refused for readExternal and once the defaults are taken, which includes any earlier data
     * read in CUSTOM mode because beforeData marks them read.
     */
    private void beginDefaults() throws IOException {
        if (mode == EXTERNAL || defaultsRead)
            throw new NotActiveException("defaultReadObject/readFields must be the first read, once");
        defaultsRead = true;
    }

    public void defaultReadObject() throws IOException, ClassNotFoundException {
        beginDefaults();
        // In PLAIN mode startCustom does nothing, so only the fields are read.
        if (defaultsSent)
            handler.readFields(in, obj, desc);
        startCustom();
    }

    public ObjectInputStream.GetField readFields() throws IOException, ClassNotFoundException {
        beginDefaults();
        // An empty map makes every field report defaulted, so each get returns the caller's
        // default.
        Map<String, Object> values = defaultsSent ? handler.readFieldValues(in, desc.getFields())
                                                  : new HashMap<String, Object>();
        startCustom();
        return new GetFieldImpl(values);
    }

    public void registerValidation(ObjectInputValidation v, int priority)
        throws NotActiveException, InvalidObjectException {
        if (v == null)
            throw new InvalidObjectException("null validation");
        handler.addValidation(v, priority);
    }

    protected Object readObjectOverride() throws IOException, ClassNotFoundException {
        beforeData();
        // Read as an abstract interface, the form IIOPObjectOutputStream writes with
        // Util.writeAbstractObject.
        return in.read_abstract_interface();
    }

    public Object readUnshared() throws IOException, ClassNotFoundException {
        return readObjectOverride();
    }

    public int read() throws IOException {
        beforeData();
        // Masked to 0..255 as InputStream.read requires; e.g. octet -1 gives 255.
        return in.read_octet() & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        beforeData();
        // Exactly len octets are read, so len is returned, never a shorter count.
        in.read_octet_array(b, off, len);
        return len;
    }

    public void readFully(byte[] b) throws IOException {
        read(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        read(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        // Skipped octets are read into a scratch array so beforeData still runs; a negative n
        // skips nothing and returns 0.
        if (n > 0)
            read(new byte[n], 0, n);
        return Math.max(n, 0);
    }

    public int available() {
        return 0;
    }

    public void close() {
    }

    public boolean readBoolean() throws IOException {
        beforeData();
        return in.read_boolean();
    }

    public byte readByte() throws IOException {
        beforeData();
        return in.read_octet();
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xff;
    }

    public char readChar() throws IOException {
        beforeData();
        // One wchar, pairing with writeChar of the output stream, not two octets.
        return in.read_wchar();
    }

    public short readShort() throws IOException {
        beforeData();
        return in.read_short();
    }

    public int readUnsignedShort() throws IOException {
        return readShort() & 0xffff;
    }

    public int readInt() throws IOException {
        beforeData();
        // A CORBA long is 32 bits, hence read_long here and read_longlong for a Java long.
        return in.read_long();
    }

    public long readLong() throws IOException {
        beforeData();
        return in.read_longlong();
    }

    public float readFloat() throws IOException {
        beforeData();
        return in.read_float();
    }

    public double readDouble() throws IOException {
        beforeData();
        return in.read_double();
    }

    public String readUTF() throws IOException {
        beforeData();
        // A wstring rather than modified UTF-8, pairing with writeUTF of the output stream.
        return in.read_wstring();
    }

    /** Octets up to a line end, as DataInput.readLine. */
    @Deprecated
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Stops only at '\n' and drops every '\r' on the way, e.g. octets a, \r, b, \n give "ab".
        for (int c = read(); c != '\n'; c = read()) {
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    /** Field values read by readFields. */
    private final class GetFieldImpl extends ObjectInputStream.GetField {

        /**
         * Values by field name as decoded; a name missing from the map counts as defaulted.
         */
        private final Map<String, Object> values;

        GetFieldImpl(Map<String, Object> values) {
            this.values = values;
        }

        public java.io.ObjectStreamClass getObjectStreamClass() {
            // Looked up from the local class of desc, not from anything in the stream.
            return java.io.ObjectStreamClass.lookup(desc.forClass());
        }

        public boolean defaulted(String name) {
            // An unknown name throws even when the caller supplies a default.
            if (desc.getField(name) == null)
                throw new IllegalArgumentException("no serial field " + name + " in " + desc.getName());
            return !values.containsKey(name);
        }

        private Object value(String name, Object def) {
            return defaulted(name) ? def : values.get(name);
        }

        /**
         * Each typed get casts the stored wrapper, so asking for a field with the wrong primitive
         * type throws ClassCastException.
         */
        public boolean get(String name, boolean v) { return ((Boolean) value(name, Boolean.valueOf(v))).booleanValue(); }
        public byte get(String name, byte v) { return ((Byte) value(name, Byte.valueOf(v))).byteValue(); }
        public char get(String name, char v) { return ((Character) value(name, Character.valueOf(v))).charValue(); }
        public short get(String name, short v) { return ((Short) value(name, Short.valueOf(v))).shortValue(); }
        public int get(String name, int v) { return ((Integer) value(name, Integer.valueOf(v))).intValue(); }
        public long get(String name, long v) { return ((Long) value(name, Long.valueOf(v))).longValue(); }
        public float get(String name, float v) { return ((Float) value(name, Float.valueOf(v))).floatValue(); }
        public double get(String name, double v) { return ((Double) value(name, Double.valueOf(v))).doubleValue(); }
        public Object get(String name, Object v) { return value(name, v); }
    }
}

/*
 * Writes one class level of a value for writeObject or writeExternal. init sets up a call, the
 * data methods write through to the CDR stream, endCustom closes a writeObject call and clear
 * drops references. For writeObject, the state field makes the header right whatever the caller
 * writes first. beginDefaults writes true and is allowed only at START. beforeData runs before any
 * data: it writes false if nothing was written yet and, in format version 2, opens the custom
 * valuetype. The handler encodes the field values, and IIOPObjectInputStream reads this layout
 * back with the same ordering checks.
 */
package com.ibm.rmi.io;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.omg.CORBA.portable.ValueOutputStream;

import com.ibm.rmi.util.RepositoryId;

/**
 * The ObjectOutputStream handed to writeObject and writeExternal: every write goes to the CDR
 * stream in the RMI-IIOP form. For writeObject it keeps the custom-data state: the boolean telling
 * whether defaultWriteObject was called comes first, and with stream format version 2 the data
 * after the default fields is wrapped in an org.omg.custom valuetype (a null value when absent).
 */
final class IIOPObjectOutputStream extends ObjectOutputStream {

    /** writeExternal: no header state. */
    private static final int EXTERNAL = 0;
    /** writeObject entered, nothing written yet. */
    private static final int START = 1;
    /** defaultWriteObject or writeFields done. */
    private static final int DEFAULTS_WRITTEN = 2;
    /** Custom data begun. */
    private static final int CUSTOM_DATA = 3;

    /**
     * Shared field encoder; set once and kept across calls, unlike the per-call fields below.
     */
    private final ValueHandlerImpl handler;

    private org.omg.CORBA_2_3.portable.OutputStream out;

    private Object obj;

    private ObjectStreamClass desc;

    private byte version;

    /**
     * One of EXTERNAL, START, DEFAULTS_WRITTEN or CUSTOM_DATA; within a writeObject call it only
     * moves forward.
     */
    private int state;

    /**
     * Created on first putFields and dropped by init and clear, so values put in one call never
     * reach the next.
     */
    private PutFieldImpl putField;

    IIOPObjectOutputStream(ValueHandlerImpl handler) throws IOException {
        super();
        this.handler = handler;
    }

    /**
     * Prepares for one writeObject (custom) or writeExternal call on obj at the level desc.
     */
    void init(org.omg.CORBA_2_3.portable.OutputStream out, Object obj, ObjectStreamClass desc,
              byte version, boolean custom) {
        this.out = out;
        this.obj = obj;
        this.desc = desc;
        this.version = version;
        // Custom calls start at START because the leading boolean is still owed; writeExternal
        // gets no header at all.
        this.state = custom ? START : EXTERNAL;
        this.putField = null;
    }

    void clear() {
        out = null;
        obj = null;
        desc = null;
        putField = null;
    }

    /**
     * Closes the custom data of a writeObject call.
     */
    void endCustom() {
        switch (state) {
            // Nothing written: false says no defaults, and in version 2 the long 0, a null value
            // tag, stands in for the absent custom valuetype.
            case START:
                out.write_boolean(false);
                if (version == 2)
                    out.write_long(0);
                break;
            case DEFAULTS_WRITTEN:
                // Defaults only, no custom data: version 2 still owes the null value in place of
                // the valuetype.
                if (version == 2)
                    out.write_long(0);
                break;
            case CUSTOM_DATA:
                // Closes the valuetype that beforeData opened.
                if (version == 2)
                    ((ValueOutputStream) out).end_value();
                break;
            // EXTERNAL: writeExternal data needs no closing.
            default:
        }
    }

    private void beforeData() {
        // In EXTERNAL state neither branch runs and data goes straight out.
        if (state == START)
            out.write_boolean(false);
        if (state == START || state == DEFAULTS_WRITTEN) {
            if (version == 2)
                ((ValueOutputStream) out).start_value(optionalDataRepId());
            // Set even for version 1, so the false and the valuetype header are written only once.
            state = CUSTOM_DATA;
        }
    }

    /** RMI:org.omg.custom.<class>:<hash>:<suid> */
    private String optionalDataRepId() {
        String id = RepositoryId.createForJavaType(desc.forClass());
        // E.g. RMI:p.C:H:S becomes RMI:org.omg.custom.p.C:H:S; an id without the RMI: prefix is
        // used unchanged.
        return id.startsWith("RMI:") ? "RMI:org.omg.custom." + id.substring(4) : id;
    }

    private void beginDefaults() throws IOException {
        // Only allowed at START: after any data or an earlier defaults call the boolean is already
        // out, so this throws rather than write a second header.
        if (state != START)
            throw new NotActiveException("defaultWriteObject/writeFields must be the first write, once");
        out.write_boolean(true);
        state = DEFAULTS_WRITTEN;
    }

    public void defaultWriteObject() throws IOException {
        beginDefaults();
        handler.writeFields(out, obj, desc.getFields());
    }

    public ObjectOutputStream.PutField putFields() throws IOException {
        // Allowed in any writeObject state; the same PutField is handed back until the next init.
        if (state == EXTERNAL)
            throw new NotActiveException("not in writeObject");
        if (putField == null)
            putField = new PutFieldImpl();
        return putField;
    }

    public void writeFields() throws IOException {
        // Checked before beginDefaults, so a failed call leaves the state and the stream
        // untouched.
        if (putField == null)
            throw new NotActiveException("putFields was not called");
        beginDefaults();
        handler.writeFieldValues(out, desc.getFields(), putField.values);
    }

    protected void writeObjectOverride(Object o) throws IOException {
        beforeData();
        javax.rmi.CORBA.Util.writeAbstractObject(out, o);
    }

    public void writeUnshared(Object o) throws IOException {
        writeObjectOverride(o);
    }

    public void write(int b) throws IOException {
        beforeData();
        // Only the low 8 bits are written, e.g. 0x1FF goes out as 0xFF.
        out.write_octet((byte) b);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        beforeData();
        out.write_octet_array(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException {
        beforeData();
        out.write_boolean(v);
    }

    public void writeByte(int v) throws IOException {
        beforeData();
        out.write_octet((byte) v);
    }

    public void writeShort(int v) throws IOException {
        beforeData();
        out.write_short((short) v);
    }

    public void writeChar(int v) throws IOException {
        beforeData();
        out.write_wchar((char) v);
    }

    public void writeInt(int v) throws IOException {
        beforeData();
        out.write_long(v);
    }

    public void writeLong(long v) throws IOException {
        beforeData();
        out.write_longlong(v);
    }

    public void writeFloat(float v) throws IOException {
        beforeData();
        out.write_float(v);
    }

    public void writeDouble(double v) throws IOException {
        beforeData();
        out.write_double(v);
    }

    /** The low byte of each char, as DataOutput.writeBytes. */
    public void writeBytes(String s) throws IOException {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) s.charAt(i);
        write(b, 0, b.length);
    }

    public void writeChars(String s) throws IOException {
        beforeData();
        char[] c = s.toCharArray();
        // No length prefix is written; a reader has to know how many wchars to read.
        out.write_wchar_array(c, 0, c.length);
    }

    public void writeUTF(String s) throws IOException {
        beforeData();
        // A wstring, pairing with readUTF of the input stream.
        out.write_wstring(s);
    }

    /**
     * These four calls do nothing: no buffering or protocol switch applies to the CDR stream.
     */
    public void flush() {
    }

    public void close() {
    }

    public void reset() {
    }

    public void useProtocolVersion(int v) {
    }

    /** Field values given through putFields, written by writeFields. */
    private final class PutFieldImpl extends ObjectOutputStream.PutField {

        final HashMap<String, Object> values = new HashMap<String, Object>();

        private void set(String name, Object value) {
            // Names are checked against desc when put, so an unknown field fails before anything
            // is written; putting a name again replaces its value.
            if (desc.getField(name) == null)
                throw new IllegalArgumentException("no serial field " + name + " in " + desc.getName());
            values.put(name, value);
        }

        public void put(String name, boolean v) { set(name, Boolean.valueOf(v)); }
        public void put(String name, byte v) { set(name, Byte.valueOf(v)); }
        public void put(String name, char v) { set(name, Character.valueOf(v)); }
        public void put(String name, short v) { set(name, Short.valueOf(v)); }
        public void put(String name, int v) { set(name, Integer.valueOf(v)); }
        public void put(String name, long v) { set(name, Long.valueOf(v)); }
        public void put(String name, float v) { set(name, Float.valueOf(v)); }
        public void put(String name, double v) { set(name, Double.valueOf(v)); }
        public void put(String name, Object v) { set(name, v); }

        public void write(ObjectOutput o) throws IOException {
            // The values are checked against this stream's desc, so only this stream may write
            // them.
            if (o != IIOPObjectOutputStream.this)
                throw new IllegalArgumentException("PutField belongs to another stream");
            writeFields();
        }
    }
}

package com.ibm.CORBA.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *
 * Tracing routines for the ORB.  It provides a set of methods to perform tracing to a
 * log etc.  The methods are grouped together as follows:
 *
 * <ul>
 * <li> <b>begin*()</b> Methods that trace the method's entry level.
 * <li> <b>complete*()</b> Methods that trace the method's exit.
 * <li> <b>fail*()</b> Methods that trace the method's exit during error flow.
 * <li> <b>info*()</b> Methods to perform a simple trace of progress through a method.
 * <li> <b>info*()</b> Methods to perform a simple trace of progress through a method and trace an exception.
 * <li> <b>stack*()</b> Methods to obtain a String representation of the current stack.
 * <li> <b>hex*()</b> Methods to obtain a String of Hex bytes.
 * <li> <b>str*()</b> Methods to obtain a String representation of various objects.
 * <li> <b>vals*()</b> Methods to trace a variable amount of key=value pairs.
 * </ul>
 *
 * Note:  Caution should be exercised when calling these methods to coerce the compiler
 * into using the most efficient call.  Using primatives already encoded in signatures
 * and avoiding the need to convert an Object to a String is just a couple of examples.
 *
 *
 */
public class Trc{

    ////////////////////////////////////////////////////////////////////////////////
    // Trace Defines
    private static final String UNCOMPUTED  = "<not calculated>";
    /**
     * Placeholder returned by stackImpl when the runtime supplies no stack frames, so callers can
     * tell this apart from tracing being switched off.
     */
    private static final String UNAVAILABLE = "<not available>";

    /**
     * These level values are handed to the logger unchanged. BEGIN and COMPLETE hold the same
     * value, so entry and exit are told apart only by calling entry() or exit(), not by the level.
     */
    private static final long BEGIN         = 4100L;
    private static final long COMPLETE      = 4100L; // issued when exiting normally
    /**
     * FAIL is a different value from COMPLETE. That lets a normal exit and an error exit be
     * filtered separately, even though both go through exit().
     */
    private static final long FAIL          = 8196L; // issued when exiting due to error
    /**
     * WARN and FFDC share one value, as do WARN_EXC and FFDC_EXC below. The logger therefore sees
     * a warning and an FFDC entry at the same level.
     */
    private static final long INFO          = 4112L; // 0x1010;
    private static final long WARN          = 8208L;
    private static final long FFDC          = 8208L;

    // used with Exceptions to have the exception stack traced if appropriate.
    private static final long INFO_EXC        = 4104L;
    private static final long WARN_EXC        = 8200L;
    private static final long FFDC_EXC        = 8200L;


    // never instantiated
    private Trc(){
        // Throwing here, rather than only keeping the constructor private, also stops creation
        // through reflection. Every member is static, so no instance is ever needed.
        throw new Error("Illegal construction of Trc object.");
    }


    /**
     *
     * Method to determine whether ORB trace logging is turned on.
     *
     * @return <b>true</b> if trace logging is enabled, otherwise <b>false</b>.
     */
    public static final boolean enabled(){
        // Nearly every method checks this flag first. When it is false, the str/hex/stack helpers
        // return UNCOMPUTED without touching their argument, so callers can build trace text
        // inline at almost no cost.
        return ORBRas.isTrcLogging;
    }




    /**
     *
     * Method to return a reference to the current OrbTrcLogger instance.
     *
     * @return an instance of the ORB TRace Logger.
     */
    public static final OrbTrcLogger logger(){
        // This reads the shared ORBRas field on every call, so a logger installed through
        // logger(OrbTrcLogger) is picked up at once by all trace calls.
        return ORBRas.orbTrcLogger;
    }




    /**
     *
     * Method to return a reference to the current OrbMsgLogger instance.
     *
     * @return an instance of the ORB MSG Logger.
     */
    public static final OrbMsgLogger msgLogger(){
        return ORBRas.orbMsgLogger;
    }




    /**
     *
     * Method to set the OrbTrcLogger instance.
     *
     * @param orbTrcLogger An OrbTrcLogger class instance.
     */
    public final static void logger(OrbTrcLogger orbTrcLogger){
        // The new logger replaces the old one for every caller in the process. Trace calls made
        // while tracing is enabled go straight to it, and so do ffdc calls, which never check
        // enabled().
        ORBRas.orbTrcLogger = orbTrcLogger;
    }




    /**
     *
     * Method to set the OrbMsgLogger instance.
     *
     * @param orbMsgLogger An OrbMsgLogger class instance.
     */
    public final static void msgLogger(OrbMsgLogger orbMsgLogger){
        // Like the trace logger, this is one process-wide setting kept in ORBRas.
        ORBRas.orbMsgLogger = orbMsgLogger;
    }




    /**
     *
     * Inform the ORB if it is running in an applet or not.
     */
    public final static void inApplet(boolean inApplet){
        // This only records the flag in ORBRas. Nothing in this class reads it.
        ORBRas.isRunningInApplet = inApplet;
    }




    /*=================================================================*/
    /* Tracing utilities                                               */
    /*=================================================================*/
    /**
     * @param i Input long value
     * @return a Hex String representation of a long value.  e.g. 0xABCD ABCD ABCD ABCD
     */
    public static String hex(long i){
        if(!enabled()){return UNCOMPUTED;}
        // A long already fills 16 hex digits, so no mask is needed. For example, -1L gives
        // "0xffffffffffffffff".
        return paddedHex(i, 16);
    }




    /**
     * @param i Input int value
     * @return a Hex String representation of an int value.  e.g. 0xABCD ABCD
     */
    public static String hex(int i){
        if(!enabled()){return UNCOMPUTED;}
        // The mask stops sign extension when the int widens to long. Without it, -1 would print
        // sixteen f's instead of "0xffffffff".
        return paddedHex(i & 0xFFFFFFFFL, 8);
    }


    /**
     * @param i Input short value
     * @return a Hex String representation of a short value. eg  0xABCD
     */
    public static String hex(short i){
        if(!enabled()){return UNCOMPUTED;}
        // The mask keeps only the low 16 bits. For example, (short)-2 gives "0xfffe", not a
        // sign-extended long.
        return paddedHex(i & 0xFFFFL, 4);
    }




    /**
     * @param i Input byte value
     * @return a Hex String representation of a byte value. eg  0xAB
     */
    public static String hex(byte i){
        if(!enabled()){return UNCOMPUTED;}
        // The mask keeps only the low 8 bits. For example, (byte)-1 gives "0xff", and (byte)10
        // gives "0x0a".
        return paddedHex(i & 0xFFL, 2);
    }



    /*
     * A method to pad the input long int value with leading zeros as required.
     * Thus, a 32 bit int will be represented by 8 characters left padded with
     * leading zeros as needed.
     */
    private static String paddedHex(long i, int size){
        // This pads on the left with zeros up to size digits. If Long.toHexString returns more
        // digits than size, the loop runs zero times and nothing is cut. For example,
        // paddedHex(0xAB, 4) gives "0x00ab".
        StringBuffer sb = new StringBuffer("0x");
        String s = Long.toHexString(i);
        // This count is zero or negative once the digits already fill the width, so the loop below
        // adds no zeros in that case.
        int numLeadingZeros = size-s.length();
        for(int i2=0; i2<numLeadingZeros; i2++){
            sb.append("0");
        }
        sb.append(s);
        return sb.toString();
    }




    /**
     * Return a string representation of the input value.
     */
    public static String str(long i){
        // Unlike the array helpers, the scalar str overloads need no null handling, except
        // str(Object) below.
        return enabled() ? Long.toString(i) : UNCOMPUTED;
    }




    /**
     * Return a string representation of the input value.
     */
    public static String str(double i){
        return enabled() ? Double.toString(i) : UNCOMPUTED;
    }


    /**
     * Return a string representation of the input value.
     */
    public static String str(boolean i){
        return enabled() ? Boolean.toString(i) : UNCOMPUTED;
    }




    /**
     * Return a string representation of the input value.
     */
    public static String str(Object i){
        // A null argument with tracing on throws NullPointerException here, because toString() is
        // called directly. Use the array form, or string concatenation, when null is possible.
        return enabled() ? i.toString() : UNCOMPUTED;
    }




    /**
     * Return a string representation of the input value.
     */
    public static String str(long iArray[]){
        // The order matters: the enabled check comes first, then null, then empty. A null array
        // with tracing off returns UNCOMPUTED, not "null".
        if (!enabled())
            return UNCOMPUTED;

        if (iArray == null)     return "null";
        if (iArray.length == 0) return "{}";

        StringBuffer sb = new StringBuffer("{");

        int lastIndex = iArray.length-1;
        for(int i=0; i<iArray.length; i++){
            // Each element gets an "L" suffix, so {1, 2} prints as "{1L, 2L}" and reads like a
            // Java long literal.
            sb.append(iArray[i]).append("L");
            // The separator is left off after the last element, so there is no trailing comma to
            // trim.
            if (i != lastIndex) sb.append(", ");
        }

        sb.append("}");

        return sb.toString();
    }




    /**
     * Return a string representation of the input value.
     */
    public static String str(int iArray[]){
        if(!enabled()){return UNCOMPUTED;}

        if(iArray==null){
            return "null";
        }

        if(iArray.length==0){
            return "{}";
        }

        StringBuffer sb = new StringBuffer("{");

        int lastIndex = iArray.length-1;

        for(int i=0; i<iArray.length; i++){
            // For example, {3, -4} prints as "{3, -4}".
            sb.append(iArray[i]);
            if (i != lastIndex) sb.append(", ");
        }

        sb.append("}");
        return sb.toString();
    }




    /**
     * Return a string representation of the input value.
     */
    public static String str(byte iArray[]){
        if(!enabled()){return UNCOMPUTED;}

        if(iArray==null){
            return "null";
        }

        if(iArray.length==0){
            return "{}";
        }

        StringBuffer sb = new StringBuffer("{");

        int lastIndex = iArray.length-1;

        for(int i=0; i<iArray.length; i++){
            // Each byte is masked to its 8 bits before Integer.toHexString: (byte)-1 prints as
            // "0xff" and (byte)10 as "0xa".
            sb.append("0x").append(Integer.toHexString(iArray[i] & 0xFF));
            if (i != lastIndex) sb.append(", ");
        }

        sb.append("}");
        return sb.toString();
    }




    /**
     * Return a string representation of the input value.
     * Note: The list is processed to allow null Objects to be in the array.
     */
    public static String str(Object iArray[]){
        if(!enabled()){return UNCOMPUTED;}

        if(iArray==null){
            return "null";
        }

        if(iArray.length==0){
            return "{}";
        }

        StringBuffer sb = new StringBuffer("{");

        int lastIndex = iArray.length-1;

        for(int i=0; i<iArray.length; i++){
            // StringBuffer.append(Object) writes "null" for a null element, which is why null
            // entries are allowed here without a check.
            sb.append(iArray[i]);
            if (i != lastIndex) sb.append(", ");
        }

        sb.append("}");
        return sb.toString();
    }




    /*
     * Stack trace from a given throwable.
     */
    public static String stackTrace(Throwable t){
        // A null Throwable with tracing on throws NullPointerException at t.toString().
        if(!enabled()){return UNCOMPUTED;}

        // The first line is the throwable's own toString(). Each frame then follows on its own
        // tab-indented "at" line, with a newline after it, including the last.
        StringBuffer sb     = new StringBuffer(t.toString());
        StackTraceElement[] stackTrace = t.getStackTrace();

        sb.append("\n");
        for(int i=0; i<stackTrace.length; i++){
            sb.append("\tat ");
            sb.append(stackTrace[i].toString());
            sb.append("\n");
        }

        return sb.toString();
    }




    /**
     * Returns the current method's invocation stack as a String.
     * Outermost caller -> ... -> Caller -> Current Method
     */
    public static String stack(){
        if(!enabled()){return UNCOMPUTED;}
        // stack(int) adds one more frame to this 1, so the trace stops at the caller of stack()
        // and leaves out both helper methods.
        return stack(1);
    }




    /**
     * Returns the invocation stack as a String to be printed.
     *
     * @param highestFrame the lowest stack level to be traced.  0=This Method,
     *                     1=Current Method's caller, etc.  For example, if a
     *                     method passes a 1 then the current Method will not
     *                     be traced; only the current method's caller and up.
     */
    public static String stack(int highestFrame){
        if(!enabled()){return UNCOMPUTED;}
        // The Throwable is created inside this method, so frame 0 is this method. Adding 1 makes a
        // caller's 0 mean "stop at my frame". The check repeated in stackImpl is then redundant
        // but harmless.
        highestFrame += 1;                  // skip this method in the trace
        return stackImpl(new Throwable(),highestFrame,null);
    }




    /**
     * Returns the invocation stack as a String to be printed.
     *
     * @param lowestPackage  If the package of the traced method begins
     *                       with this string then the stack will end.
     */
    public static String stack(String lowestPackage){
        if(!enabled()){return UNCOMPUTED;}
        // Frame limit 0 means the walk runs down to this method's own frame unless a frame's text
        // starts with lowestPackage first.
        return stackImpl(new Throwable(),0,lowestPackage);
    }




    /**
     * This walks frames from the outermost caller (the last array index) inward, joining them with
     * " -> ". The frame that triggers a stop is still appended, so it ends the string.
     */
    private static String stackImpl(Throwable t, int highestFrame, String lowestPackage){
        if(!enabled()){return UNCOMPUTED;}

        StackTraceElement[] stackTrace = t.getStackTrace();

        // getStackTrace() may return an empty array when the runtime leaves out frames. In that
        // case no partial text is built.
        if(stackTrace==null || stackTrace.length==0){
            return UNAVAILABLE;
        }

        StringBuffer sb     = new StringBuffer();

        // Going backwards puts the outermost caller first, giving "main -> ... -> current".
        for(int i=stackTrace.length-1; i>=0; i--){
            String methodName = stackTrace[i].toString();
            sb.append(methodName);
            // This check runs after the append, so the frame at index highestFrame is included and
            // nothing deeper is. If highestFrame is at or beyond the array length, this never
            // matches and every frame is printed.
            if(i==highestFrame){
                break;
            }
            // The match uses the full frame text, which begins with the fully qualified class
            // name. A package prefix such as "com.ibm" therefore ends the walk at the first frame
            // inside it.
            if(lowestPackage!=null && methodName.startsWith(lowestPackage)){
                break;
            }
            // The separator is added only after both stop checks, so the result never ends with "
            // -> ".
            sb.append(" -> ");
        }

        return sb.toString();
    }




    /**
     * Return a class name of the input object.
     */
    public static String clz(Object obj){
        if(!enabled()){return UNCOMPUTED;}

        if(obj==null){
            return "null";
        }
        else{
            // The result is the runtime class name, so a subclass instance reports the subclass
            // and not the declared type.
            return obj.getClass().getName();
        }
    }




    /**
     *
     * Obtain a basic String representation of an array of WsByteBuffers.
     *
     */
    public static String array(WsByteBuffer[] wsBuff){
        // Each buffer is shown by identity hash plus position and limit. Its contents are not
        // read, so buffers are neither moved nor read.
        if(!enabled()){return UNCOMPUTED;}
        if(wsBuff==null){
            return "null";
        }

        if(wsBuff.length==0){
            return "{}";
        }

        StringBuffer sb = new StringBuffer("{");

        for(int i=0; i<wsBuff.length; i++){
            // A null slot prints as "null" rather than throwing, so partly filled arrays can be
            // traced.
            if(wsBuff[i]==null){
                sb.append("null, ");
            }
            else{
                // The identity hash is used in place of the buffer's own toString. The same buffer
                // then shows the same number in every trace line, and buffers with equal contents
                // are not merged.
                sb.append(System.identityHashCode(wsBuff[i]));
                // There is no separator between the hash and "p=". For example, a buffer with hash
                // 1234, position 0 and limit 8 prints as "1234p=0l=8".
                sb.append("p=").append(wsBuff[i].position());
                sb.append("l=").append(wsBuff[i].limit());
                sb.append(", ");
            }
        }
        // Every element, null or not, ends with ", ", and the array is known to be non-empty.
        // Replacing the last comma with '}' and then dropping the final space closes the list. For
        // example, "{1234p=0l=8, " becomes "{1234p=0l=8}".
        sb.setCharAt(sb.length()-2, '}');
        sb.setLength(sb.length()-1);

        return sb.toString();
    }




    // hi, lo, HEX and Zeros are used by the hex(WsByteBuffer[]) routine.

    private static final char HEX[] = "0123456789ABCDEF".toCharArray();

    /**
     * The shift and mask pick the upper nibble as a value from 0 to 15, whatever the byte's sign.
     * For example, (byte)0xA5 gives 'A'.
     */
    private static final char hi(byte b){
        return HEX[(b>>4)&0x0F];
    }
    /**
     * The mask picks the lower nibble. For example, (byte)0xA5 gives '5'.
     */
    private static final char lo(byte b){
        return HEX[b&0x0F];
    }


    /**
     * Index n holds 8-n zeros, so that an offset printed with n hex digits is padded to 8. Index 0
     * is never used, because Integer.toHexString always returns at least one digit. A non-negative
     * int counter never needs more than 8 digits, so index 8 is the upper bound.
     */
    private static final String ZEROES[] = {                              // used by the Hex output
        null, "0000000", "000000", "00000", "0000", "000", "00", "0", ""
    };




    /**
     * Generate a Hex string of data contained within the input <i>ByteBuffer[]</i>.
     * A counter has been put into the output indicating the number of Bytes output so far.
     */
    public static String hex(WsByteBuffer[] wsBuff){
        // This is a dump of every byte from index 0 up to each buffer's limit. The position is
        // ignored, and the absolute get(j) leaves it unchanged. Buffers run on in one stream with
        // a single running offset.
        if(!enabled()){return UNCOMPUTED;}
        if(wsBuff==null){
            return "null";
        }

        StringWriter stringWriter = new StringWriter();
        PrintWriter  output = new PrintWriter(stringWriter);

        int counter = 0;

        for(int i=0; i<wsBuff.length; i++){                           // For the set of ByteBuffers
            // A null slot of a partly filled array is skipped, as array(WsByteBuffer[]) allows it.
            if(wsBuff[i]==null) continue;
            int limit = wsBuff[i].limit();

            for(int j=0; j<limit; j++){                       // and each byte in those ByteBuffers
                // Every 16 bytes a new line starts with an 8-digit hex offset. For example, offset
                // 16 prints as "00000010: ". Inside a line, a space goes before each group of 4
                // bytes.
                if(counter%16==0){                            // and output in 16 byte segments
                    output.println();
                    output.print("\t");
                    // This offset counts bytes across all buffers, so the offsets keep going
                    // across buffer boundaries instead of restarting at 0.
                    String hexOffset = Integer.toHexString(counter);
                    output.print(ZEROES[hexOffset.length()]);
                    output.print(hexOffset);
                    output.print(": ");
                }else if(counter%4==0){
                    output.print(" ");
                }

                byte b = wsBuff[i].get(j);

                // Two upper-case hex digits are written per byte, with no separator inside a
                // 4-byte group.
                output.print(hi(b));
                output.print(lo(b));
                counter++;
            }
        }

        // The PrintWriter is never flushed or closed. That is fine here, because PrintWriter
        // writes straight through to the StringWriter without extra buffering. The output starts
        // with a line break, and an empty array gives "".
        return stringWriter.toString();
    }




    /////////////////////////////////////////////////////////////////////////////////////////////
    // Entering a method
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Trace that a method has began.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>BEGIN&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void begin(String className, String methodName){
        // Each entry/exit/trace call is guarded by enabled(), so no message strings are
        // concatenated when tracing is off.
        if(enabled()){logger().entry(BEGIN, className, methodName);}
    }




    /**
     * Trace that a method has began and also trace the key=value pair of the
     * objects being processed by the method.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>BEGIN&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;objectStr</i>
     * </blockquote>
     *
     * @param objectStr  A String representing an Object that the method will process.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void begin1(Object objectStr, String className, String methodName){
        if(enabled()){logger().entry(BEGIN, className, methodName, objectStr);}
    }




    /**
     * Trace that a method has began and also trace the key=value pair of the
     * objects being processed by the method.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>BEGIN&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;key=value</i>
     * </blockquote>
     *
     * @param key   The key that identifies the object.
     * @param value Any Object that needs to be be traced.  The <b>toString()</b> method
     *              will be used to represent the value.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void begin1(String key, Object value, String className, String methodName){
        // The key and value are joined with no "=" between them. Callers must put the "=" in the
        // key, for example "id=".
        if(enabled()){logger().entry(BEGIN, className, methodName, key+value);}
    }




    /**
     * Trace that a method has began and also trace the key=value pair of the
     * objects being processed by the method.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>BEGIN&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;objOne, objTwo</i>
     * </blockquote>
     *
     * @param objOne  An Object to be traced.
     * @param objTwo  An Object to be traced.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void begin2(Object objOne, Object objTwo, String className, String methodName){
        // This passes both objects to the logger separately, unlike the complete/fail forms, which
        // join them into one string.
        if(enabled()){logger().entry(BEGIN, className, methodName, objOne, objTwo);}
    }




    /**
     * Trace that a method has began and also trace the key=value pair of the
     * objects being processed by the method.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>BEGIN&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;key=value, anotherKey=value</i>
     * </blockquote>
     *
     * @param keyOne   The key that identifies the first object.
     * @param valueOne Any Object that needs to be be traced.  The <b>toString()</b> method
     *                 will be used to represent the value.
     * @param keyTwo   The key that identifies the second object.
     * @param valueTwo Any Object that needs to be be traced.  The <b>toString()</b> method
     *                 will be used to represent the value.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void begin2(String keyOne, Object valueOne, String keyTwo, Object valueTwo, String className, String methodName){
        // As in begin1, no "=" or separator is added. Each key must carry its own "=" and the
        // second key its own leading ", ".
        if(enabled()){logger().entry(BEGIN, className, methodName, keyOne+valueOne, keyTwo+valueTwo);}
    }




    /**
     * Trace that a method has began and also trace the key=value pair of the
     * objects being processed by the method.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>BEGIN&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj[0], obj[1], obj[2], ......</i>
     * </blockquote>
     *
     * @param objects  A set of objects that need to be traced.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void beginN(Object[] objects, String className, String methodName){
        // The array is handed to the logger whole. How it is shown depends on the logger's entry
        // overload, not on str(Object[]).
        if(enabled()){logger().entry(BEGIN, className, methodName, objects);}
    }




    /**
     * Trace that a method has began and also trace the set of values
     * supplied.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>BEGIN&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;objectName[] = value[0], value[1], .....</i>
     * </blockquote>
     *
     * @param objectName invented name for the String array of values you are passing to this method.
     * @param parameters A set of "toString()" representations values that need to be traced.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void beginN(String objectName, Object[] parameters, String className, String methodName){
        // This produces two records: the entry, then an INFO trace carrying the named array.
        // enabled() is checked again for the second call, so a switch-off between the two drops
        // the second.
        if(enabled()){logger().entry(BEGIN, className, methodName);}
        if(enabled()){logger().trace(INFO, className, methodName, objectName, parameters);}
    }




    /**
     * Trace that a method has began and also trace the set of objects
     * supplied.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>BEGIN&nbsp;&nbsp;&nbsp;&nbsp;className.methodName&nbsp;&nbsp;&nbsp;&nbsp;this=thisName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;objectName[] = obj[0], obj[1], .....</i>
     * </blockquote>
     *
     * @param thisName name of the object
     * @param objectName invented name for the String array of values you are passing to this method.
     * @param objects A set of objects that need to be traced.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void beginN(Object thisName, String objectName, Object[] objects, String className, String methodName){
        // Here thisName goes on the entry record, and the array goes on the INFO record that
        // follows.
        if(enabled()){logger().entry(BEGIN, className, methodName, thisName);}
        if(enabled()){logger().trace(INFO, className, methodName, objectName, objects);}
    }




    /////////////////////////////////////////////////////////////////////////////////////////////
    // Exiting a method
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Trace that a method has completed successfully.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>COMPLETE&nbsp;className.methodName</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void complete(String className, String methodName){
        // This uses the same level value as begin. Only the exit() call marks it as a method exit.
        if(enabled()){logger().exit(COMPLETE, className, methodName);}
    }




    /**
     * Trace that a method has completed and also trace the method's return
     * object.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>COMPLETE&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObj</i>
     * </blockquote>
     *
     * @param returnObj  An object for the method's return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void complete(Object returnObj, String className, String methodName){
        if(enabled()){logger().exit(COMPLETE, className, methodName, returnObj);}
    }




    /**
     * Trace that a method has completed and also trace the method's return
     * objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>COMPLETE&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObjOne, returnObjTwo</i>
     * </blockquote>
     *
     * @param returnObjOne  An object for the method's first return type.
     * @param returnObjTwo  An object for the method's second return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void complete(Object returnObjOne,
                                Object returnObjTwo,
                                String className,
                                String methodName){
        // The leading "" forces string concatenation, so null values print as "null". The objects
        // are joined with no separator.
        if(enabled()){logger().exit(COMPLETE, className, methodName, ""+returnObjOne+returnObjTwo);}
    }




    /**
     * Trace that a method has completed and also trace the method's return
     * objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>COMPLETE&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObjOne, returnObjTwo, returnObjThree</i>
     * </blockquote>
     *
     * @param returnObjOne    An object for the method's first return type.
     * @param returnObjTwo    An object for the method's second return type.
     * @param returnObjThree  An object for the method's third return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void complete(Object returnObjOne,
                                Object returnObjTwo,
                                Object returnObjThree,
                                String className,
                                String methodName){
        // As above, the values are joined with no separator, so callers must put any ", " into the
        // objects they pass.
        if(enabled()){logger().exit(COMPLETE, className, methodName, ""+returnObjOne+returnObjTwo+returnObjThree);}
    }




    /**
     * Trace that a method has completed and also trace the method's return
     * objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>COMPLETE&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj0, obj1, obj2, obj3</i>
     * </blockquote>
     *
     * @param obj0    An object for the method's 1st return type.
     * @param obj1    An object for the method's 2nd return type.
     * @param obj2    An object for the method's 3rd return type.
     * @param obj3    An object for the method's 4th return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void complete(Object obj0,
                                Object obj1,
                                Object obj2,
                                Object obj3,
                                String className,
                                String methodName){
        if(enabled()){logger().exit(COMPLETE, className, methodName, ""+obj0+obj1+obj2+obj3);}
    }




    /**
     * Trace that a method has completed and also trace the method's return
     * objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>COMPLETE&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj0, obj1, obj2, obj3, obj4</i>
     * </blockquote>
     *
     * @param obj0    An object for the method's 1st return type.
     * @param obj1    An object for the method's 2nd return type.
     * @param obj2    An object for the method's 3rd return type.
     * @param obj3    An object for the method's 4th return type.
     * @param obj4    An object for the method's 5th return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void complete(Object obj0,
                                Object obj1,
                                Object obj2,
                                Object obj3,
                                Object obj4,
                                String className,
                                String methodName){
        if(enabled()){logger().exit(COMPLETE, className, methodName, ""+obj0+obj1+obj2+obj3+obj4);}
    }




    /**
     * Trace that a method has completed and also trace the method's return
     * objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>COMPLETE&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj0, obj1, obj2, obj3, obj4, obj5</i>
     * </blockquote>
     *
     * @param obj0    An object for the method's 1st return type.
     * @param obj1    An object for the method's 2nd return type.
     * @param obj2    An object for the method's 3rd return type.
     * @param obj3    An object for the method's 4th return type.
     * @param obj4    An object for the method's 5th return type.
     * @param obj5    An object for the method's 6th return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void complete(Object obj0,
                                Object obj1,
                                Object obj2,
                                Object obj3,
                                Object obj4,
                                Object obj5,
                                String className,
                                String methodName){
        if(enabled()){logger().exit(COMPLETE, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5);}
    }




    /**
     * Trace that a method has completed and also trace the method's return
     * objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>COMPLETE&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj0, obj1, obj2, obj3, obj4, obj5, obj6</i>
     * </blockquote>
     *
     * @param obj0    An object for the method's 1st return type.
     * @param obj1    An object for the method's 2nd return type.
     * @param obj2    An object for the method's 3rd return type.
     * @param obj3    An object for the method's 4th return type.
     * @param obj4    An object for the method's 5th return type.
     * @param obj5    An object for the method's 6th return type.
     * @param obj6    An object for the method's 7th return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void complete(Object obj0,
                                Object obj1,
                                Object obj2,
                                Object obj3,
                                Object obj4,
                                Object obj5,
                                Object obj6,
                                String className,
                                String methodName){
        if(enabled()){logger().exit(COMPLETE, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6);}
    }




    /////////////////////////////////////////////////////////////////////////////////////////////
    // Error return from a method
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Trace that a method has been exited and terminated abnormally.  For example, exceptions
     * and errors.  This type of tracing is usually used in short methods to trace entry and
     * exit without introspection of the code between those points.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FAIL&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void fail(String className, String methodName){
        // This is logged through exit(), so the FAIL record also closes the method's entry in the
        // trace.
        if(enabled()){logger().exit(FAIL, className, methodName);}
    }




    /**
     * Trace that a method has been exited and terminated abnormally.  For example, exceptions
     * and errors.  This type of tracing is usually used in short methods to trace entry and
     * exit without introspection of the code between those points.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FAIL&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObj</i>
     * </blockquote>
     *
     * @param returnObj  An object for the method's return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void fail(Object returnObj, String className, String methodName){
        // Concatenating with "" means a null returnObj is logged as "null" rather than reaching
        // the logger as null.
        if(enabled()){logger().exit(FAIL, className, methodName, ""+returnObj);}
    }




    /**
     * Trace that a method has been exited and terminated abnormally.  For example, exceptions
     * and errors.  This type of tracing is usually used in short methods to trace entry and
     * exit without introspection of the code between those points.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FAIL&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObjOne, returnObjTwo</i>
     * </blockquote>
     *
     * @param returnObjOne  An object for the method's first return type.
     * @param returnObjTwo  An object for the method's second return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void fail(Object returnObjOne,
                            Object returnObjTwo,
                            String className,
                            String methodName){
        // The values are joined with no separator, so the text shows exactly the objects passed.
        if(enabled()){logger().exit(FAIL, className, methodName, ""+returnObjOne+returnObjTwo);}
    }




    /**
     * Trace that a method has been exited and terminated abnormally.  For example, exceptions
     * and errors.  This type of tracing is usually used in short methods to trace entry and
     * exit without introspection of the code between those points.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FAIL&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObjOne, returnObjTwo, returnObjThree</i>
     * </blockquote>
     *
     * @param returnObjOne    An object for the method's first return type.
     * @param returnObjTwo    An object for the method's second return type.
     * @param returnObjThree  An object for the method's third return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void fail(Object returnObjOne,
                            Object returnObjTwo,
                            Object returnObjThree,
                            String className,
                            String methodName){
        if(enabled()){logger().exit(FAIL, className, methodName, ""+returnObjOne+returnObjTwo+returnObjThree);}
    }




    /**
     * Trace that a method has been exited and terminated abnormally.  For example, exceptions
     * and errors.  This type of tracing is usually used in short methods to trace entry and
     * exit without introspection of the code between those points.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FAIL&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj0, obj1, obj2, obj3</i>
     * </blockquote>
     *
     * @param obj0    An object for the method's 1st return type.
     * @param obj1    An object for the method's 2nd return type.
     * @param obj2    An object for the method's 3rd return type.
     * @param obj3    An object for the method's 4th return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void fail(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            String className,
                            String methodName){
        if(enabled()){logger().exit(FAIL, className, methodName, ""+obj0+obj1+obj2+obj3);}
    }




    /**
     * Trace that a method has been exited and terminated abnormally.  For example, exceptions
     * and errors.  This type of tracing is usually used in short methods to trace entry and
     * exit without introspection of the code between those points.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FAIL&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj0, obj1, obj2, obj3, obj4</i>
     * </blockquote>
     *
     * @param obj0    An object for the method's 1st return type.
     * @param obj1    An object for the method's 2nd return type.
     * @param obj2    An object for the method's 3rd return type.
     * @param obj3    An object for the method's 4th return type.
     * @param obj4    An object for the method's 5th return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void fail(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            String className,
                            String methodName){
        if(enabled()){logger().exit(FAIL, className, methodName, ""+obj0+obj1+obj2+obj3+obj4);}
    }




    /**
     * Trace that a method has been exited and terminated abnormally.  For example, exceptions
     * and errors.  This type of tracing is usually used in short methods to trace entry and
     * exit without introspection of the code between those points.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FAIL&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj0, obj1, obj2, obj3, obj4, obj5</i>
     * </blockquote>
     *
     * @param obj0    An object for the method's 1st return type.
     * @param obj1    An object for the method's 2nd return type.
     * @param obj2    An object for the method's 3rd return type.
     * @param obj3    An object for the method's 4th return type.
     * @param obj4    An object for the method's 5th return type.
     * @param obj5    An object for the method's 6th return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void fail(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            String className,
                            String methodName){
        if(enabled()){logger().exit(FAIL, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5);}
    }




    /**
     * Trace that a method has been exited and terminated abnormally.  For example, exceptions
     * and errors.  This type of tracing is usually used in short methods to trace entry and
     * exit without introspection of the code between those points.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FAIL&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i><br>
     *   <i>&nbsp;&nbsp;&nbsp;&nbsp;INFO&nbsp;&nbsp;&nbsp;&nbsp;obj0, obj1, obj2, obj3, obj4, obj5, obj6</i>
     * </blockquote>
     *
     * @param obj0    An object for the method's 1st return type.
     * @param obj1    An object for the method's 2nd return type.
     * @param obj2    An object for the method's 3rd return type.
     * @param obj3    An object for the method's 4th return type.
     * @param obj4    An object for the method's 5th return type.
     * @param obj5    An object for the method's 6th return type.
     * @param obj6    An object for the method's 7th return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void fail(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            String className,
                            String methodName){
        if(enabled()){logger().exit(FAIL, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6);}
    }





    /////////////////////////////////////////////////////////////////////////////////////////////
    // Within Methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Trace only that code that has been reached.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>INFO&nbsp;&nbsp;&nbsp;&nbsp;className.methodName</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void info(String className, String methodName){
        // An empty message is passed, so the record shows only that className.methodName was
        // reached.
        if(enabled()){logger().trace(INFO, className, methodName, "");}
    }




    /**
     * Trace only that code that has been reached and include information from the point.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObj</i>
     * </blockquote>
     *
     * @param returnObj  An object for the method's return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void info(Object returnObj, String className, String methodName){
        // Concatenating with "" makes a null argument safe and gives the logger a String.
        if(enabled()){logger().trace(INFO, className, methodName, ""+returnObj);}
    }




    /**
     * Trace only that code that has been reached and include information from the point.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObjOne, returnObjTwo</i>
     * </blockquote>
     *
     * @param returnObjOne  An object for the method's first return type.
     * @param returnObjTwo  An object for the method's second return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void info(Object returnObjOne,
                            Object returnObjTwo,
                            String className,
                            String methodName){
        // The values are joined with no separator. Callers usually pass label strings such as "x="
        // among the objects.
        if(enabled()){logger().trace(INFO, className, methodName, ""+returnObjOne+returnObjTwo);}
    }




    /**
     * Trace only that code that has been reached and include information from the point.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>INFO&nbsp;&nbsp;&nbsp;&nbsp;returnObjOne, returnObjTwo, returnObjThree</i>
     * </blockquote>
     *
     * @param returnObjOne    An object for the method's first return type.
     * @param returnObjTwo    An object for the method's second return type.
     * @param returnObjThree  An object for the method's third return type.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void info(Object returnObjOne,
                            Object returnObjTwo,
                            Object returnObjThree,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+returnObjOne+returnObjTwo+returnObjThree);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            String className,
                            String methodName){
        // This overload and the larger ones below differ only in arity. They let callers avoid
        // building an array, and the concatenation happens only when tracing is on.
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            Object obj7,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6+obj7);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            Object obj7,
                            Object obj8,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6+obj7+obj8);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            Object obj7,
                            Object obj8,
                            Object obj9,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6+obj7+obj8+obj9);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            Object obj7,
                            Object obj8,
                            Object obj9,
                            Object obj10,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6+obj7+obj8+obj9+obj10);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            Object obj7,
                            Object obj8,
                            Object obj9,
                            Object obj10,
                            Object obj11,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6+obj7+obj8+obj9+obj10+obj11);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            Object obj7,
                            Object obj8,
                            Object obj9,
                            Object obj10,
                            Object obj11,
                            Object obj12,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6+obj7+obj8+obj9+obj10+obj11+obj12);}
    }




    /**
     * Trace that code has been reached along with the supplied objects.
     */
    public static void info(Object obj0,
                            Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            Object obj7,
                            Object obj8,
                            Object obj9,
                            Object obj10,
                            Object obj11,
                            Object obj12,
                            Object obj13,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(INFO, className, methodName, ""+obj0+obj1+obj2+obj3+obj4+obj5+obj6+obj7+obj8+obj9+obj10+obj11+obj12+obj13);}
    }




    /**
     * Trace that an Exception has occured.  The entire stack if appropriate.
     */
    public static void info(Exception exception, String className, String methodName){
        // This goes to exception() with INFO_EXC. Whether the stack is written is up to the
        // logger.
        if(enabled()){logger().exception(INFO_EXC, className, methodName, exception);}
    }



    //////////////////////////////////////////////////////////////////////////////////////////////
    // Variable number of values within a method
    //////////////////////////////////////////////////////////////////////////////////////////////


    /**
     *
     * <p>Trace the name/value pair supplied.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>INFO&nbsp;&nbsp;nameOne=valueOne</i>
     * </blockquote>
     *
     */
    public static void vals(String nameOne, Object valOne,
                            String className, String methodName){

        // Unlike begin1 and begin2, the vals methods add the "=" and the ", " separators
        // themselves.
        if(enabled()){logger().trace(INFO, className, methodName, nameOne+"="+valOne);}
    }




    /**
     *
     * <p>Trace the two name/value pairs supplied.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>INFO&nbsp;&nbsp;nameOne=valueOne, nameTwo=valueTwo</i>
     * </blockquote>
     *
     */
    public static void vals(String nameOne, Object valOne,
                            String nameTwo, Object valTwo,
                            String className, String methodName){

        // This prints as "a=1, b=2".
        if(enabled()){logger().trace(INFO, className, methodName,
                                     nameOne+"="+valOne+", "+nameTwo+"="+valTwo);}
    }




    /**
     *
     * <p>Trace the three name/value pairs supplied.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>INFO&nbsp;&nbsp;nameOne=valueOne, nameTwo=valueTwo, nameThree=valueThree</i>
     * </blockquote>
     *
     */
    public static void vals(String nameOne, Object valOne,
                            String nameTwo, Object valTwo,
                            String nameThree, Object valThree,
                            String className, String methodName){

        if(enabled()){logger().trace(INFO, className, methodName,
                                     nameOne+"="+valOne+", "+nameTwo+"="+valTwo+", "+nameThree+"="+valThree);}
    }




    /**
     *
     * <p>Trace the four name/value pairs supplied.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>INFO&nbsp;&nbsp;nameOne=valueOne, nameTwo=valueTwo, nameThree=valueThree, nameFour=valueFour</i>
     * </blockquote>
     *
     */
    public static void vals(String nameOne, Object valOne,
                            String nameTwo, Object valTwo,
                            String nameThree, Object valThree,
                            String nameFour, Object valFour,
                            String className, String methodName){

        if(enabled()){logger().trace(INFO, className, methodName,
                                     nameOne+"="+valOne+", "+nameTwo+"="+valTwo+", "+nameThree+"="+valThree+", "+nameFour+"="+valFour);}
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // Error from within a method
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Trace an isolated warning.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>WARN&nbsp;&nbsp;&nbsp;&nbsp;processObj</i>
     * </blockquote>
     *
     * @param processObj  The object involved in the process which had the failure.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void warn(Object processObj, String className, String methodName){
        // A warning is written only while tracing is enabled, unlike ffdc.
        if(enabled()){logger().trace(WARN, className, methodName, ""+processObj);}
    }




    /**
     * Trace an isolated warning with two processing flow objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>WARN&nbsp;&nbsp;&nbsp;&nbsp;obj1, obj2</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void warn(Object obj1, Object obj2, String className, String methodName){
        // The values are joined with no separator, as in info and fail.
        if(enabled()){logger().trace(WARN, className, methodName, ""+obj1+obj2);}
    }




    /**
     * Trace an isolated warning with three processing flow objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>WARN&nbsp;&nbsp;&nbsp;&nbsp;obj1, obj2, obj3</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void warn(Object obj1,
                            Object obj2,
                            Object obj3,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(WARN, className, methodName, ""+obj1+obj2+obj3);}
    }




    /**
     * Trace an isolated warning with 4 processing flow objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>WARN&nbsp;&nbsp;&nbsp;&nbsp;obj1, obj2, obj3, obj4</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void warn(Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(WARN, className, methodName, ""+obj1+obj2+obj3+obj4);}
    }




    /**
     * Trace an isolated warning with five processing flow objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>WARN&nbsp;&nbsp;&nbsp;&nbsp;obj1, obj2, obj3, obj4, obj5</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void warn(Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(WARN, className, methodName, ""+obj1+obj2+obj3+obj4+obj5);}
    }




    /**
     * Trace an isolated warning with six processing flow objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>WARN&nbsp;&nbsp;&nbsp;&nbsp;obj1, obj2, obj3, obj4, obj5, obj6</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void warn(Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(WARN, className, methodName, ""+obj1+obj2+obj3+obj4+obj5+obj6);}
    }




    /**
     * Trace an isolated warning with seven processing flow objects.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>WARN&nbsp;&nbsp;&nbsp;&nbsp;obj1, obj2, obj3, obj4, obj5, obj6, obj7</i>
     * </blockquote>
     *
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void warn(Object obj1,
                            Object obj2,
                            Object obj3,
                            Object obj4,
                            Object obj5,
                            Object obj6,
                            Object obj7,
                            String className,
                            String methodName){
        if(enabled()){logger().trace(WARN, className, methodName, ""+obj1+obj2+obj3+obj4+obj5+obj6+obj7);}
    }




    /**
     * Trace that an Exception has occured.  The entire stack if appropriate.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>WARN&nbsp;&nbsp;&nbsp;&nbsp;exception.getMessage()</i>
     * </blockquote>
     * and...
     * <p>a complete stack trace of the provided exception if tracing beyond INFO is
     * enabled.
     */
    public static void warn(Exception exception, String className, String methodName){
        // Whether the full stack is written depends on the logger's handling of WARN_EXC.
        if(enabled()){logger().exception(WARN_EXC, className, methodName, exception);}
    }




    /////////////////////////////////////////////////////////////////////////////////////////////
    // First Failure Data Capture
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Trace an error with useful diagnostic information.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FFDC&nbsp;&nbsp;&nbsp;&nbsp;diagInfo</i>
     * </blockquote>
     *
     * @param diagInfo    A diagnostic information String of what info the FFDC entry is for.
     * @param className  The class of the method being traced.
     * @param methodName The name of the method being traced.
     */
    public static void ffdc(String diagInfo, String className, String methodName){
        // There is no enabled() check here, so this writes even when tracing is off. A logger must
        // therefore be installed before ffdc is called, or logger() returns whatever ORBRas holds.
        logger().trace(FFDC, className, methodName, diagInfo); // always high
    }




    /**
     * Trace that an Exception has occured (FFDC). The entire stack if appropriate.
     *
     * <p>The following information will be traced:
     *
     * <blockquote>
     *   <i>FFDC&nbsp;&nbsp;&nbsp;&nbsp;exception.getMessage()</i>
     * </blockquote>
     * and...
     * <p>a complete stack trace of the provided exception if tracing beyond INFO is
     * enabled.
     */
    public static void ffdc(Exception exception, String className, String methodName){
        // This also skips the enabled() check, so the exception is always passed to the logger.
        // Any null-logger concern from ffdc(String, ...) applies here too.
        logger().exception(FFDC_EXC, className, methodName, exception); // always traces stack
    }


}

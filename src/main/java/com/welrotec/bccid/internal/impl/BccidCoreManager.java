/*
 * Wraps a native library in a lazily created singleton. Most native methods take an int handle and
 * return an int status: check methods treat zero as success and otherwise throw BccidException,
 * while read and query methods return the raw value. computeChecksum and readBytes also create and
 * convert their native buffers through static methods called reflectively on a class from
 * ClassResolver. The static initializer builds the library name and loads it, so it must succeed
 * before any native method can run.
 */
package com.welrotec.bccid.internal.impl;

import com.welrotec.bccid.exception.BccidError;
import com.welrotec.bccid.exception.BccidException;

public final class BccidCoreManager
{
	/**
	 * Source characters for the library name; initNativeData fills it and only the static
	 * initializer reads it.
	 */
	private static char[] nativeData;
	/**
	 * Set on the first getInstance call and cleared by reset; every native method is an instance
	 * method, so each call goes through an object.
	 */
	private static BccidCoreManager instance;
	
	public static BccidCoreManager getInstance() {
        if(instance == null)
            instance = new BccidCoreManager();
        return instance;
    }
	
	/**
	 * Only clears the static reference; the loaded library is untouched, and the next getInstance
	 * builds a new object.
	 */
	public final void reset() { 
        instance = null;
    }
		
    public final void verifyBuffer(byte[] data)
    throws BccidException
    {
        // No handle is involved, so any non-zero result maps to the fixed INVALID_RESPONSE error;
        // a null data throws NullPointerException at data.length first.
        int result = ga(data, data.length);
        if(result != 0) {
            throw new BccidException(BccidError.BCCID_ERROR_INVALID_RESPONSE);
        }
    }
	
    public final void checkStatus()
    throws BccidException
    {
        int result = gx();
        if (0 != result)
        {
            throw new BccidException(BccidError.BCCID_ERROR_INVALID_RESPONSE);
        }
    }
	
	// the output buffer and its conversion to an int come from a helper class resolved at runtime
	public final int computeChecksum(byte data[])
	throws BccidException {
		// Every throwable from the body, checked or not, goes through the rethrow helper and
		// escapes even though only BccidException is declared.
		try {
			byte[] checksum;
			try {
				Object[] args = {0};
				// Reflectively calls the resolved class's static one-int method with 0 to get the
				// byte array that gl receives as its third argument.
				checksum = (byte[]) ((Class) ClassResolver.resolve(21, '\0', 417)).getMethod("", int.class).invoke(null, args);
			} catch (Throwable thrown) {
				// Unwraps InvocationTargetException so the invoked method's own exception
				// propagates; a lookup failure such as NoSuchMethodException has no cause and is
				// rethrown as is.
				Throwable cause = thrown.getCause();
				if (cause != null) {
					throw cause;
				}
				throw thrown;
			}
			// A non-zero result is reported as INVALID_RESPONSE, because no handle is available to
			// look up a code.
			int result = gl(data, data.length, checksum);
			if(result != 0)
				throw new BccidException(BccidError.BCCID_ERROR_INVALID_RESPONSE);
			try {
				Object[] args = {checksum};
				// The byte[] overload on the same class turns the array, as it is after gl, into
				// the returned int, unboxed from Integer.
				return (Integer) ((Class) ClassResolver.resolve(21, '\0', 417)).getMethod("", byte[].class).invoke(null, args);
			} catch (Throwable thrown) {
				Throwable cause = thrown.getCause();
				if (cause != null) {
					throw cause;
				}
				throw thrown;
			}
		} catch (Throwable undeclared) {
			throw motherfuckingRethrow(undeclared);
		}
	}
	
	/**
	 * Like each check method that takes a handle, this forwards to its native counterpart and lets
	 * throwIfError turn a non-zero result into an exception.
	 */
	public final void checkCall(int handle)
	throws BccidException
	{
		final int result = fa(handle);
		throwIfError(result, handle);
	}
	
	public final void checkGetResult(int handle)
        throws BccidException
    {
        final int result = gt(handle);
        throwIfError(result, handle);
    }
	
	public final void checkSetResult(int handle)
            throws BccidException
        {
            final int result = fw(handle);
            throwIfError(result, handle);
        }
	
	// on a non-zero result, throws a BccidException built from the error
    // code reported for handle
    public final void throwIfError(int result, int handle)
    throws BccidException
    {
        // Only zero versus non-zero is tested: result 5 or -1 both throw, and the error code comes
        // from readCount(handle), not from result.
        if(result != 0)
            throw new BccidException(BccidError.getError(readCount(handle)));
    }
	
	/**
	 * Returns the native result unchecked, as readSized, readIntoBuffers, queryOne and queryCount
	 * also do, so callers must test it themselves.
	 */
	public final int readWithBuffers(int handle, byte b[], int offsets[])
	{
		return ef(handle, b, offsets);
	}
	
	public final void checkWriteWithBuffers(int handle, byte b[], int offsets[])
	throws BccidException
	{
		int result = mx(handle, b, offsets);
		throwIfError(result, handle);
	}
	
	public final int readSized(int handle, byte b[], int dataLength)
	{
		return nu(handle, b, dataLength);
	}
	
	public final int readCount(int handle)
    throws BccidException
    {
		// This value is also what throwIfError passes to BccidError.getError.
		int n = nx(handle);
		return n;
    }
	
	public final void checkDelete(int handle)
	throws BccidException
	{
		int result = lx(handle);
		throwIfError(result, handle);
	}
	
	public final void checkHash(int handle)
    throws BccidException
    {
        final int result = fl(handle);
        throwIfError(result, handle);
    }
	
	public final byte[] readBytes(int handle)
	throws BccidException {
		try {
			int[] offsets;
			try {
				Object[] args = {0};
				// Reflectively obtains the int array passed to ft in both calls; after the first
				// call, that array is converted into the data length.
				offsets = (int[]) ((Class) ClassResolver.resolve(21, '\0', 417)).getMethod("", int.class).invoke(null, args);
			} catch (Throwable thrown) {
				Throwable cause = thrown.getCause();
				if (cause != null) {
					throw cause;
				}
				throw thrown;
			}
			// first call with a null buffer to get the data length
			int result = ft(handle, null, offsets);
			// A failure here throws before any buffer is allocated, with readCount(handle)
			// supplying the error code.
			if (result != 0)
				throw new BccidException(BccidError.getError(readCount(handle)));
			int dataLength;
			try {
				Object[] args = {offsets};
				// The int[] overload turns the array into the byte count; a negative count makes
				// the allocation below throw NegativeArraySizeException.
				dataLength = (Integer) ((Class) ClassResolver.resolve(21, '\0', 417)).getMethod("", int[].class).invoke(null, args);
			} catch (Throwable thrown) {
				Throwable cause = thrown.getCause();
				if (cause != null) {
					throw cause;
				}
				throw thrown;
			}
			byte[] returnValue = new byte[dataLength];
			// second call with a properly sized buffer
			if (ft(handle, returnValue, offsets) != 0)
				throw new BccidException(BccidError.getError(readCount(handle)));
			return returnValue;
		} catch (Throwable undeclared) {
			throw motherfuckingRethrow(undeclared);
		}
	}
	
	public final void checkGenerate(int handle)
            throws BccidException
        {
            int result = mq(handle);
            throwIfError(result, handle);
        }
	
	public final void checkLoadData(int handle, byte[] data)
        throws BccidException
    {
        // data.length is read before the native call, so a null array throws NullPointerException;
        // checkWriteData accepts null instead.
        int result = lm(handle, data, data.length);
        throwIfError(result, handle);
    }
	
	public final void checkWriteData(int handle, byte data[])
        throws BccidException
    {
        // A null array is passed on with size 0, so checkWriteData(h, null) calls fj(h, null, 0).
        final int size = (data == null) ? 0 : data.length;
        int result = fj(handle, data, size);
        throwIfError(result, handle);
    }
	
	public final void checkInit(int handle)
	throws BccidException
	{
		final int result = fc(handle);
		throwIfError(result, handle);
	}
	
	public final void checkCompute(int handle, int first, int second, int third)
	        throws BccidException
	    {
	        int result = lc(handle, first, second, third);
	        throwIfError(result, handle);
	    }
	
	public final void checkPair(int handle, int value)
	        throws BccidException
	    {
	        int result = lt(handle, value);
	        throwIfError(result, handle);
	    }
	
	public final void checkSign(int handle, int level)
    throws BccidException
    {
        // The int is narrowed to its low 8 bits, so level 300 (0x12C) arrives as 44 and 200
        // arrives as -56; checkEraseByte and checkWriteByte narrow the same way.
        int result = sx(handle, (byte) level);
        throwIfError(result, handle);
    }
	
	public final void checkWriteIndexed(int handle, int index, byte data[])
    throws BccidException
    {
        // The length is always the whole array, and a null data throws NullPointerException before
        // the native call.
        int result = ex(handle, index, data, data.length);
        throwIfError(result, handle);
    }
	
	public final void checkJoin(int handle)
            throws BccidException
        {
            final int result = mk(handle);
            throwIfError(result, handle);
        }
	
	public final int readIntoBuffers(int handle, byte b[], int[] offsets)
    {
        return tl(handle, b, offsets);
    }
	
	public final void checkWriteSized(int handle, byte data[], int dataLength)
    throws BccidException
    {
        // Here the caller chooses the length, and the Java side does not compare it with
        // data.length.
        int result = tx(handle, data, dataLength);
        throwIfError(result, handle);
    }
	
	public final int queryOne(int handle)
	{
		int result = tm(handle);
		return result;
	}
	
	 public final int queryCount(int handle)
     {
         final int result = tt(handle);
         return result;
     }
	 
	 public final void checkWriteQuad(int handle, int first, int second, byte[] data)
     throws BccidException
     {
         final int result = ed(handle, first, second, data, data.length);
         throwIfError(result, handle);
     }
	
	public final void checkWriteTriple(int handle, int value, byte[] b)
	throws BccidException
	{  
		int result = et(handle, value, b, b.length);
		throwIfError(result, handle);
	}
	
	public final void checkWriteBytes(int handle, byte data[])
    throws BccidException
    {
        int result = wk(handle, data, data.length);
        throwIfError(result, handle);
    }
	
	public final void checkEraseByte(int handle, int level)
    throws BccidException
    {
        int result = kl(handle, (byte) level);
        throwIfError(result, handle);
    }
	
	public final void checkLock(int handle)
            throws BccidException
        {
            final int result = wt(handle);
            throwIfError(result, handle);
        }
	
	public final void checkUnlock(int handle)
            throws BccidException
        {
            final int result = wx(handle);
            throwIfError(result, handle);
        }
	
	public final void checkKill(int handle)
            throws BccidException
        {
            final int result = kc(handle);
            throwIfError(result, handle);
        }
	
	public final void checkFirstByte(int handle, byte[] data)
	throws BccidException
	{
		// Only the first byte is passed; an empty array throws ArrayIndexOutOfBoundsException and
		// a null one throws NullPointerException.
		int result = md(handle, data[0]);
		throwIfError(result, handle);
	}
	
	public final void checkWriteByte(int handle, int level)
	throws BccidException
	{
		int result = fx(handle, (byte) level);
		throwIfError(result, handle);
	}
		
	// decodes the native library name from nativeData and loads it
	static {
		
		try {
            initNativeData();
            // The entries are read below, in order, as the start index into nativeData, the
            // character count, a per-character subtraction and a rotation amount.
            int arrayOffset[] = {};
            byte cs[] = "".getBytes("ISO-8859-1");
            int offset = arrayOffset[0];
            int dataLength = arrayOffset[1];
            int s1 = arrayOffset[2];
            int s2 = arrayOffset[3];
            char[] buf = new char[dataLength];
            System.arraycopy(nativeData, offset, buf, 0, dataLength);
            if (!(cs == null)) {
                char[] ccs = new char[dataLength];
                char p = 0;
                // Each output char is twice the input char, plus 1 if its flag in cs is 1, minus
                // the previous output char: inputs 3 and 5 with flags 1 and 0 give 7, then 10 - 7
                // = 3.
                for (int i = 0; !(i >= dataLength); i ++) {
                    if (cs[i] == 1)
                        ccs[i] = (char) (((buf[i] << 1) + 1) - p);
                    else ccs[i] = (char) ((buf[i] << 1) - p);
                    p = ccs[i];
                }
                buf = ccs;
            }
            // Rotates left by s2: with length 5 and s2 = 2, the characters at 0 and 1 move to 3
            // and 4, and those at 2 to 4 move to 0 to 2.
            if (!(s2 <= 0)) {
                char[] tmp = new char[dataLength];
                System.arraycopy(buf, 0, tmp, 0, dataLength);
                System.arraycopy(tmp, 0, buf, dataLength - s2, s2);
                System.arraycopy(tmp, s2, buf, 0, dataLength - s2);
            }
            // Subtracts s1 from every character, wrapping at 16 bits as chars do.
            if (!(s1 <= 0)) {
                for (int i = 0; !(i >= dataLength); i++) {
                    buf[i] = (char) (buf[i] - arrayOffset[2]);
                }
            }
            // loadLibrary maps the name to the platform's file naming and searches the library
            // path.
            System.loadLibrary(new String(buf).intern());

		} catch (Throwable paramThrowable) {
			// Any failure, including an UnsatisfiedLinkError from loadLibrary, leaves the class
			// uninitialized, so none of its native methods can be reached afterwards.
			throw motherfuckingRethrow(paramThrowable);
		}
	}
	
	static void initNativeData()
    {
        nativeData = new char[] {

        };
    }
	
	private native int ed(int handle, int first, int second, byte[] data, int dataLength);
	private native int ef(int handle, byte[] b, int[] offsets);
	private native int et(int handle, int value, byte[] b, int dataLength);
	private native int ex(int handle, int index, byte[] data, int dataLength);
	private native int fa(int handle);
	private native int fc(int handle);
	private native int fj(int handle, byte[] data, int size);
	private native int fl(int handle);
	private native int ft(int handle, byte[] returnValue, int[] dataIndices);
	private native int fw(int handle);
	private native int fx(int handle, byte b);
	private native int ga(byte[] data, int length);
	private native int gl(byte[] data, int length, byte[] output);
	private native int gt(int handle);
	private native int gx();
	private native int kc(int handle);
	private native int kl(int handle, byte level);
	private native int lc(int handle, int first, int second, int third);
	private native int lm(int handle, byte[] data, int length);
	private native int lt(int handle, int value);
	private native int lx(int handle);
	private native int md(int handle, byte data);
	private native int mk(int handle);
	private native int mq(int handle);
	private native int mx(int handle, byte[] b, int[] offsets);
	private native int nu(int handle, byte[] b, int dataLength);
	private native int nx(int handle);
	private native int sx(int handle, byte level);
	private native int tl(int handle, byte[] b, int[] offsets);
	private native int tm(int handle);
	private native int tt(int handle);
	private native int tx(int handle, byte[] data, int dataLength);
	private native int wk(int handle, byte[] data, int dataLength);
	private native int wt(int handle);
	private native int wx(int handle);
	
	private BccidCoreManager()
    {
    }
	
	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException motherfuckingRethrow(Throwable paramThrowable) throws T {
		// T is erased, so the cast does nothing at runtime and the original throwable is thrown
		// unchanged; the RuntimeException return type lets callers write throw, although the
		// method never returns.
		throw (T) paramThrowable;
	}

}

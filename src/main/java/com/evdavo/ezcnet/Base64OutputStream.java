package com.evdavo.ezcnet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
    private boolean encoding;
    private int     bufferLength;
    private byte[]  buffer;
    private int     bufferSize;
    private int     lineLength;
    private boolean breakLines;
    private byte[]  singleBuffer;
    private boolean passThrough;
    private int options;       // Record options used to create the stream.
    private byte[] encodeTable;
    private byte[] decodeTable;

    /**
     * Constructs an {@link Base64OutputStream} in ENCODE or DECODE mode.
     * 
     * @param o
     *            the {@link OutputStream} to which data will be written.
     * @param options
     *            Specified options: bit 1 selects encoding (otherwise decoding),
     *            bit 8 enables line breaks when encoding.
     */
    public Base64OutputStream(OutputStream o, int options) {
        super(o);
        this.breakLines = (options & 8) > 0;
        this.encoding = (options & 1) > 0;
        this.bufferSize = encoding ? 3 : 4;
        this.buffer = new byte[bufferSize];
        this.bufferLength = 0;
        this.lineLength = 0;
        this.passThrough = false;
        this.singleBuffer = new byte[4];
        this.options = options;
        encodeTable = Base64Codec.getEncodeTable(options);
        decodeTable = Base64Codec.getDecodeTable(options);
    }

    /**
     * Writes the byte to the output stream after converting to/from Base64 notation. When decoding, bytes are buffered
     * until 4 of them arrive and then the 3 bytes are written to the stream. When encoding, 3 bytes
     * are read in and converted to 4 bytes before writing.
     * 
     * @param theByte
     *            the byte to write
     */
    @Override
    public void write(int theByte) throws java.io.IOException {
        // Encoding suspended?
        if (passThrough) {
            this.out.write(theByte);
            return;
        } // end if: supsended

        // Encode?
        if (encoding) {
            buffer[bufferLength++] = (byte) theByte;
            if (bufferLength >= bufferSize) {
                out.write(Base64Codec.encodeBlock(singleBuffer, buffer, bufferSize, options));

                lineLength += 4;
                if (breakLines && lineLength >= 76) {
                    out.write((byte) '\n');
                    lineLength = 0;
                } // end if: end of line

                bufferLength = 0;
            } // end if: buffer full
        } // end if: enocding

        // Else, Decoding
        else {
            // Meaningful Base64 character? (-5 marks white space)
            if (decodeTable[theByte & 0x7f] > -5) {
                buffer[bufferLength++] = (byte) theByte;
                if (bufferLength >= bufferSize) {
                    int len = Base64Codec.decodeBlock(buffer,0,singleBuffer, 0, options);
                    out.write(singleBuffer,0,len);
                    bufferLength = 0;
                } // end if: buffer full
            } // end if: meaningful base 64 character

            else if (decodeTable[theByte & 0x7f] != -5) {

                throw new java.io.IOException("Invalid character in EzcBase64Manager data.");
            } // end else: white space skip
        } // end else: decoding
    } // end write

    /**
     * Calls {@link #write(int)} repeatedly until <var>len</var> bytes are written.
     * 
     * @param theBytes
     *            array from which to read bytes
     * @param off
     *            offset for array
     * @param len
     *            max number of bytes to read into array
     */
    @Override
    public void write(byte[] theBytes, int off, int len) throws java.io.IOException {
        // Encoding suspended?
        if (passThrough) {
            this.out.write(theBytes, off, len);
            return;
        } // end if: supsended

        for (int i = 0; i < len; i++) {
            write(theBytes[(off + i)]);
        } // end for: each byte written

    } // end write

    /**
     * This method finishes writing the output stream which
     * is handy if you want to skip the <tt>close</tt>
     * method.
     */
    public void finish() throws IOException {
        if(bufferLength > 0)
        {
            if( encoding ) {
                out.write(Base64Codec.encodeBlock( singleBuffer, buffer, bufferLength , options));
            } // end if: encoding

            else {
                throw new IOException("EzcBase64Manager input not properly padded.");
            } // end else: decoding
            bufferLength = 0;
        } // end if: buffer partially full

    }   // end finish

    /**
     * Flushes the stream; pending bytes of a partial block wait for more input or for finish.
     */
    @Override
    public void flush() throws java.io.IOException {
        super.flush();
    } // end flush

    /**
     * Finishes and closes the stream.
     */
    @Override
    public void close() throws java.io.IOException {
        // 1. Ensure that pending characters are written
        finish();

        // 2. Actually close the stream
        // Base class both flushes and closes.
        super.close();

        buffer = null;
        out = null;
    } // end close

} // end class Base64OutputStream

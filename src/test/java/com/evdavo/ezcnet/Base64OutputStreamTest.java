package com.evdavo.ezcnet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.Test;

public class Base64OutputStreamTest {

	@Test
	public void flushInTheMiddleOfABlockKeepsTheEncodingWhole() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		Base64OutputStream encoder = new Base64OutputStream(sink, 1);
		encoder.write("abcd".getBytes("US-ASCII"));
		encoder.flush();
		encoder.write("ef".getBytes("US-ASCII"));
		encoder.close();
		assertEquals(Base64.getEncoder().encodeToString("abcdef".getBytes("US-ASCII")), sink.toString("US-ASCII"));
	}
}

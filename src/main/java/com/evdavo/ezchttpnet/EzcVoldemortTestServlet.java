/*
 * Measures storage write throughput for an uploaded body by pushing it through three write paths
 * and printing timings to standard output. A POST either streams the body once through one path,
 * chosen by the fromservlet parameter, or holds the whole body in memory and runs five rounds of
 * each path. The paths are a chunk write per buffer, a BlockOutputStream over a ChunkStore, and
 * that same stream behind buffering and an Md5OutputStream. All three upload methods share the
 * static buffer length, which a POST may change, and split input into buffer-sized pieces the same
 * way. A GET only prints the current subscription of a fixed drive owner.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.BlockOutputStream;
import com.evdavo.storage.billing.Subscription2;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.chunk.ChunkStore;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.crypto.StorageException;
import com.evdavo.ezcnet.cache.Md5OutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class EzcVoldemortTestServlet extends HttpServlet implements  Servlet {
	/**
	 * Read size in bytes for every upload method; being static, a readbuflen value set by one POST
	 * stays in effect for later requests.
	 */
	static int	bufferLength	= 16384;	// 16KB

	
	/**
	 * Writes nothing to the HTTP response. It resolves the owner of the fixed drive name, calls
	 * recordUsage on the owner's current subscription and prints that subscription as indented XML
	 * to standard output, or NONE when there is none. Any exception is printed and swallowed.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			String ownerId = DriveManager.getDriveOwnerId("TV1_EZC_NET");
			System.out.println("Using master drive:" + ownerId);
					
			XmlResponse xmlResponse = new XmlResponse(ownerId);
			
			System.out.println("Current subscription:");
			Subscription2 subscription = SubscriptionService.getCurrentSubscription(ownerId);
			if (subscription != null)
			{
				subscription.recordUsage(xmlResponse, ownerId);
				Element rootElement = subscription.toElement();
				
				XMLOutputter outputter = new XMLOutputter();
				outputter.setFormat(Format.getPrettyFormat());
				outputter.output(rootElement, System.out);
			}
			else
			{
				System.out.println("NONE");
			}	

		} catch (Exception exc) {
			System.out.println(exc.toString());
			exc.printStackTrace();
		}

	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try {
			// A non-numeric readbuflen makes parseInt throw, which lands in the catch and returns
			// 500; a valid value changes the shared buffer length before any upload below.
			String inputParam = request.getParameter("readbuflen");
			if (inputParam != null)
				bufferLength = Integer.parseInt(inputParam);
			
			boolean testBasic = false;
			boolean testPreprov = false;
			// simple streams the request body once through uploadBasic, preprov once through
			// uploadPreprov; any other value, or none, runs the full benchmark.
			String testType = request.getParameter("fromservlet");
			if ((testType != null) && "simple".equals(testType))
				testBasic = true;
			else if ((testType != null) && "preprov".equals(testType))
				testPreprov = true;
			
			System.out.println("BIGBUFLEN is " +  bufferLength);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedInputStream bis = new BufferedInputStream(request.getInputStream());	
			if (testBasic)
			{
				// Basic
				uploadBasic(ConcernProcessor.generateId(), bis);
				// Returns without calling setStatus, so the servlet container's default status is
				// sent.
				return;
			}
			else if (testPreprov)
			{
				// Pre-provisioning
				uploadPreprov(ConcernProcessor.generateId(), bis);
				return;
			}
			else
			{
				// Create test set
				IOUtils.copy(bis, baos);
				long fSize = baos.size();
				System.out.println("File recovered, size is " +  fSize);
				
				// Repeat N times
				long sum = 0;
				final int round = 5;
				int i;
				// Each round takes a fresh id, so its chunk names differ from earlier rounds, and
				// a fresh copy of the bytes from toByteArray.
				for (i = 0; i < round; i++)
				{
					String guid = ConcernProcessor.generateId();
					byte[] testSet = baos.toByteArray();
					sum += uploadBasic(guid, new ByteArrayInputStream(testSet));
					// Drops this round's references and asks for a collection before the next
					// round starts; System.gc is only a request to the JVM.
					testSet = null;
					bis = null;
					System.gc();
				}
				// Integer average of the five per-run rates: rates 100, 101, 99, 100 and 102 sum
				// to 502 and print as 100.
				System.out.println("[BASIC-PUT]\t" + sum / round + " KBytes/s avg.");
				
				// Pre provisioning
				sum = 0;
				for (i = 0; i < round; i++)
				{
					String guid = ConcernProcessor.generateId();
					byte[] testSet = baos.toByteArray();
					sum += uploadPreprov(guid, new ByteArrayInputStream(testSet));
					testSet = null;
					bis = null;
					System.gc();
				}
				System.out.println("[PPROV-PUT]\t" + sum / round + " KBytes/s avg.");
				
				sum = 0;
				for (i = 0; i < round; i++)
				{
					String guid = ConcernProcessor.generateId();
					byte[] testSet = baos.toByteArray();
					sum += uploadFull(guid, new ByteArrayInputStream(testSet));
					testSet = null;
					bis = null;
					System.gc();
				}
				System.out.println("[FULLS-PUT]\t" + sum / round + " KBytes/s avg.");
			}

			// Reached only on the benchmark path, since both single-run branches return above.
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			// Unprocessable
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Fills a buffer until it is full or the stream ends, and stores each filled part as its own
	 * object in the chunk container. Objects are named with the guid and a part number starting at
	 * 1, and only the writeBytes calls are timed. With a 16384-byte buffer, 40000 bytes become
	 * parts 1 and 2 of 16384 bytes and part 3 of 7232 bytes.
	 */
	private static long	uploadBasic(String guid, InputStream inputStream) throws StorageException, IOException {
		long size = 0;
		int partNumber = 1;
		int partStart = 0;
		long insertTotal = 0;
		String chunkNamePrefix = "UL-TEST-" + guid + "-";
		byte[] buffer = new byte[bufferLength];
		int readOffset = 0;
		int readRemaining = bufferLength;
		boolean chunkTerminated = true;
		while (chunkTerminated)
		{
			int thisChunkRead = 0;
			// Keeps reading until the buffer is full or read returns -1, since one read may return
			// fewer bytes than asked.
			while (readRemaining > 0 && (thisChunkRead = inputStream.read(buffer, readOffset, readRemaining)) != -1) {
				readOffset += thisChunkRead;
				readRemaining -= thisChunkRead;
				size += thisChunkRead;
			}
			if (readOffset > 0)
			{
				// Write the data
				String oid = chunkNamePrefix + partNumber;
				long t = System.currentTimeMillis();
				// copyOf trims the buffer to the bytes read, so a short last part carries no stale
				// bytes from the part before it.
				StorageLocator.getStorage().writeBytes(Container.FILECHUNKS, oid, Arrays.copyOf(buffer, readOffset));
				partNumber++;
				insertTotal += System.currentTimeMillis() - t;
				
				// New chunk ?
				if (readRemaining > 0)
					chunkTerminated = false;
				readOffset = 0;
				readRemaining = bufferLength;	
			}
			else
				chunkTerminated = false;
			
		}
		
		// All done
		inputStream.close();
		inputStream = null;
		// Bytes per millisecond, which equals thousands of bytes per second: 1048576 bytes over 64
		// ms gives 16384.
		long gKBytesPerSec = (size / Math.max(insertTotal, 1)); // a transfer under 1 ms counts as 1 ms				
		System.out.println("[BASIC-PUT]\t" + size + " bytes\t" + insertTotal + "ms\t->" + gKBytesPerSec + " KBytes/s");
		return gKBytesPerSec;
	}
	
	/**
	 * Same read loop as uploadBasic, but every buffer goes into one BlockOutputStream over a new
	 * ChunkStore for the guid, so the stream decides how data is split into stored objects. The
	 * part names built inside the loop are not used. Only the write calls are timed; flush and
	 * close run afterwards and are not counted.
	 */
	private static long uploadPreprov(String guid, InputStream inputStream) throws IOException {
		long size = 0;
		int partNumber = 1;
		int partStart = 0;
		long insertTotal = 0;
		String chunkNamePrefix = "UL-TEST-" + guid + "-";
		byte[] buffer = new byte[bufferLength];
		int readOffset = 0;
		int readRemaining = bufferLength;
		XmlResponse xmlResponse = new XmlResponse("TEST-NODE");
		ChunkStore chunkStore = new ChunkStore(xmlResponse, guid, 1);

		BlockOutputStream bos = new BlockOutputStream(chunkStore);
		
		boolean chunkTerminated = true;
		while (chunkTerminated)
		{
			int thisChunkRead = 0;
			while (readRemaining > 0 && (thisChunkRead = inputStream.read(buffer, readOffset, readRemaining)) != -1) {
				readOffset += thisChunkRead;
				readRemaining -= thisChunkRead;
				size += thisChunkRead;
			}
			if (readOffset > 0)
			{
				// Write the data
				String oid = chunkNamePrefix + partNumber;
				long t = System.currentTimeMillis();
				
				bos.write(buffer, 0, readOffset);
				insertTotal += System.currentTimeMillis() - t;
				
				// New chunk ?
				if (readRemaining > 0)
					chunkTerminated = false;
				readOffset = 0;
				readRemaining = bufferLength;	
			}
			else
				chunkTerminated = false;
			
		}
		
		bos.flush();
		bos.close();
		// All done
		inputStream.close();
		long gKBytesPerSec = (size / Math.max(insertTotal, 1)); // a transfer under 1 ms counts as 1 ms				
		System.out.println("[PPROV-PUT]\t" + size + " bytes\t" + insertTotal + "ms\t->" + gKBytesPerSec + " KBytes/s");
		return gKBytesPerSec;
	}
	
	/**
	 * Same read loop as uploadPreprov with the block stream wrapped in an Md5OutputStream and a
	 * BufferedOutputStream, so the timed writes include that layering. As in uploadPreprov, the
	 * final flush and close are untimed.
	 */
	private static long uploadFull(String guid, InputStream inputStream) throws IOException, NoSuchAlgorithmException {
		long size = 0;
		int partNumber = 1;
		int partStart = 0;
		long insertTotal = 0;
		String chunkNamePrefix = "UL-TEST-" + guid + "-";
		byte[] buffer = new byte[bufferLength];
		int readOffset = 0;
		int readRemaining = bufferLength;
		XmlResponse xmlResponse = new XmlResponse("TEST-NODE");
		ChunkStore chunkStore = new ChunkStore(xmlResponse, guid, 1);

		BlockOutputStream bos = new BlockOutputStream(chunkStore);
		// BufferedOutputStream passes writes at least as long as its 8192-byte default buffer
		// straight through. With the default 16384-byte reads, each write reaches the
		// Md5OutputStream directly; smaller readbuflen values are gathered first.
		OutputStream os = new BufferedOutputStream( new Md5OutputStream(bos));
		
		boolean chunkTerminated = true;
		while (chunkTerminated)
		{
			int thisChunkRead = 0;
			while (readRemaining > 0 && (thisChunkRead = inputStream.read(buffer, readOffset, readRemaining)) != -1) {
				readOffset += thisChunkRead;
				readRemaining -= thisChunkRead;
				size += thisChunkRead;
			}
			if (readOffset > 0)
			{
				// Write the data
				String oid = chunkNamePrefix + partNumber;
				long t = System.currentTimeMillis();
				
				os.write(buffer, 0, readOffset);
				insertTotal += System.currentTimeMillis() - t;
				
				// New chunk ?
				if (readRemaining > 0)
					chunkTerminated = false;
				readOffset = 0;
				readRemaining = bufferLength;	
			}
			else
				chunkTerminated = false;
			
		}
		
		os.flush();
		// Closing the outer buffered stream also closes the Md5OutputStream it wraps.
		os.close();
		// All done
		inputStream.close();
		long gKBytesPerSec = (size / Math.max(insertTotal, 1)); // a transfer under 1 ms counts as 1 ms				
		System.out.println("[FULLS-PUT]\t" + size + " bytes\t" + insertTotal + "ms\t->" + gKBytesPerSec + " KBytes/s");
		return gKBytesPerSec;
	}

}

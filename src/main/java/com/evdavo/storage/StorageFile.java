/*
 * Represents one stored file and streams its content into or out of a ChunkStore. Each constructor
 * resolves the billing drive id through initKey, then parses and checks the storage ticket, and a
 * non-zero ticketError makes upload and download return that code without touching data. upload
 * chains the incoming bytes through an optional cipher and GZIP into block storage, computing size
 * and MD5 digests under a RateLimiter chosen from subscription state. download rebuilds the chain
 * in reverse, charges transfer counters and compares the digest of what it delivered with fileMd5.
 * toElement and writeXml report the resulting metadata.
 */
package com.evdavo.storage;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.cache.Md5InputStream;
import com.evdavo.ezcnet.cache.Md5OutputStream;
import com.evdavo.storage.billing.DriveQuota;
import com.evdavo.storage.billing.Subscription2;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storage.chunk.ChunkStore;
import com.evdavo.storage.drive.DriveManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

import lombok.SneakyThrows;

import org.apache.commons.fileupload.MultipartStream;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Storage node file: contains info and can perform put or get on the chunk store holding the content
 *
 */
public class StorageFile {

	public long getSize() {
		return size;
	}

	private XmlResponse  node = null;
	private UserCredentials user = null;
	private String masterNodeId = null;
	private String fileId = null;
	private String createdTs = "";
	/**
	 * Drive id that counters, quota and subscription lookups are charged to, set by initKey.
	 */
	private String subscriptionId = "";
	/**
	 * Bytes read by the last upload, reset to 0 when it starts, or the value taken from the ticket
	 * in the existing-fid constructor.
	 */
	private long size = 0;
	TransferCallback listener = null; 
	private String fileMd5 = "";
	private String rawMd5 = "";
	/**
	 * Chunk store opened by the last upload, download or resetChunks; discardChunks acts only on
	 * it.
	 */
	private ChunkStore dataFile = null;
	private SecretKey secretKey = null;
	private String cipherAlgorithm = null;
	private String contentType = "";
	private String fileName = "";
	private String filePath = ""; // absolute path into drive
	private String modifiedTs = "";
	/**
	 * Base64 IV; when empty, upload lets the cipher choose one and stores it back here.
	 */
	private String iv = "";
	private String physicalPath = "";
	private String compression = "";
	/**
	 * -1 means no expected size; any value of 0 or more makes upload reject a body of a different
	 * length.
	 */
	private long targetSize = -1;

	private boolean verbose = false;
	private long maxSize = 4000000000L;
	/**
	 * 0 when the ticket checks passed, otherwise the negative code from validateTicket that upload
	 * and download return at once.
	 */
	private int ticketError = 0;
	private String storageTicket = "";

	/**
	 * 
	 * @param node
	 * @param fileName
	 * @param filePath
	 * @param modifiedTs : client side modification time for smart synchro
	 * @param storageTicket
	 * @throws IOException
	 */
	public StorageFile(XmlResponse node, String fileName, String filePath, String modifiedTs, String storageTicket) throws IOException {		
		// Delegates with targetSize -1, so uploads from this instance are not length-checked.
		this(node, fileName, filePath, modifiedTs, storageTicket, -1);
	}
	/**
	 * Chooses whose drive id is billed: the drive's payer when the drive pays for users and a
	 * non-empty payer is set, otherwise the current user's email.
	 */
	private void initKey() {
		if (DriveManager.isPayForUsers(masterNodeId)) {
			String driveUser = DriveManager.getDrivePayer(masterNodeId);
			if ((driveUser != null) && !"".equals(driveUser)) {
				// The drive object has a pay-for-user
				subscriptionId = DriveManager.toDriveId(driveUser);
			} else {
				// Normal drive, consuming current user ticket
				subscriptionId = DriveManager.toDriveId(user.getEmail());
			}
		} else {
			// Normal drive, consuming current user ticket
			subscriptionId = DriveManager.toDriveId(user.getEmail());
		}
		
	}

	/**
	 * Sets up a new or updated file from an upload ticket. fileId is null before validateTicket,
	 * so it is taken from the ticket's previousId; when that is null, as for a NEW ticket, a fresh
	 * id is generated at the end.
	 */
	public StorageFile(XmlResponse node, String fileName, String filePath, String modifiedTs, String storageTicket, long targetSize) throws IOException {		
		masterNodeId = node.getConcernId();
		this.node = node;
		this.user = node.getWorkspace();		
		try {
			initKey();
		} catch(Exception t) {
			// A failure resolving the billing id reaches the caller as an IOException wrapping the
			// cause.
			throw new IOException("Key Value error in initMasterNodeId()", t);
		}
		this.fileId = null;
		this.fileName = fileName;
		this.filePath = filePath;		
		this.modifiedTs = modifiedTs;	
		this.storageTicket = storageTicket;
		this.targetSize = targetSize;
		
		// Ticket verification
		StorageTicket st = new StorageTicket(node);
		// A null or empty ticket leaves every ticket field at its default; parse errors are logged
		// inside StorageTicket, not thrown.
		st.parse(storageTicket);
		ticketError = validateTicket(st); 
		physicalPath = st.getFileId();
		// getOffsetValue returns the ticket's expiry field, which becomes maxSize here.
		this.maxSize = st.getOffsetValue();
		this.cipherAlgorithm = st.getCipherAlgorithm();
		this.fileId = this.fileId != null ? this.fileId : ConcernProcessor.generateId();
	}


	/**
	 * Returns 0 or a negative code: -503 when the date parsed from the ticket's storagePath is
	 * before now, -500 when the ticket's session id differs, ignoring case, from the workspace
	 * user id, or when an already set fileId differs from previousId. secretKey is taken only
	 * after the first two checks pass.
	 */
	private int validateTicket(StorageTicket st) {
        // Checks expiry, user binding and fid binding of the ticket
        Date expiryDate = EzcUtils.parseDate(st.getStoragePath());
        if (expiryDate.compareTo(new Date()) < 0) {
            Log.logWithWriter(node.getConcernId(), "CRYPTO ATTACK: expired storage ticket for user "+node.getWorkspace().getDisplayName(), 0, null);
            return -503;
        }
        if (!st.getSessionId().equalsIgnoreCase(node.getWorkspace().getUserId())) {
            Log.logWithWriter(node.getConcernId(), "CRYPTO ATTACK: storage ticket not valid for user "+node.getWorkspace().getDisplayName(), 0, null);
            return -500;
        }
        secretKey = st.getSecretKey();
		// The existing-fid constructor sets fileId before this call; the upload constructor leaves
		// it null, so the id is adopted from the ticket.
		if (this.fileId != null) {
			// Validated only when updating object (chunk store)
			if (!st.getPreviousId().equals(this.fileId)) {
                Log.logWithWriter(node.getConcernId(), "CRYPTO ATTACK: storage ticket not valid for this fid for user "+node.getWorkspace().getDisplayName(), 0, null);
                return -500;
			}
		} else {
			this.fileId = st.getPreviousId();
		}
		return 0;
	}

	// initialized from request for an existing fid
	@SneakyThrows
	public StorageFile(XmlResponse node, String fileId, String storageTicket)  {
		// Opens an existing file for download; Lombok's @SneakyThrows lets the IOExceptions below
		// escape without a throws clause. The non-empty fid check runs after initKey.
		masterNodeId = node.getConcernId();
		this.node = node;
		this.user = node.getWorkspace();		
		this.fileId = fileId;
		try {
			initKey();
		} catch(Exception t) {
			throw new IOException("Key Value error in initMasterNodeId()", t);
		}
		this.storageTicket = storageTicket;		
		if ((fileId == null) || ("".equals(fileId)))
			throw new IOException("Empty fid");
		// Ticket verification
		StorageTicket st = new StorageTicket(node);
		st.parse(storageTicket);
		ticketError = validateTicket(st); 
		// Fields come from the ticket getters exactly as paired here: size from the expiry value,
		// fileName from getCompression, compression from getIvString, fileMd5 from
		// getHashAlgorithm.
		this.size =st.getOffsetValue();
		this.cipherAlgorithm = st.getCipherAlgorithm();
		this.iv = st.getKeyMaterial();
		this.fileMd5 = st.getHashAlgorithm();
		this.fileName = st.getCompression();
		this.physicalPath = st.getFileId();
		this.compression = st.getIvString();
	}


	/**
	 * True for any target of 0 or more; the default -1 disables the length check after upload.
	 */
	private boolean hasTargetSize() {
		if (targetSize >= 0l)
			return true;
		return false;
	}

	/**
	 * Receive stream and put it as datafile, compute size and digests.
	 * @param stream uploaded content
	 * @return chunk store flags or a negative error code
	 */
	public int upload(InputStream stream) {		
		return upload(stream, 1);
    }	
	/**
	 * Reads the stream in 16 KB blocks into chunk store part partNumber, part 1 in the
	 * one-argument form, and returns the store's flags, -999 on any failure, or -10000 when the
	 * multipart stream is malformed. Both failure paths close the block stream and delete the
	 * blocks it had committed for this part.
	 */
	public int upload(InputStream stream, int partNumber) {		
		if (this.ticketError != 0) {
			return ticketError;
		}
		boolean eof = false;

		int readLength = 16384;
		BlockOutputStream blkStream = null;
		Md5OutputStream out = null;
		OutputStream cstream = null;
		dataFile = null;
		try {	
			byte[] assembleMem = new byte[readLength];
			dataFile = new ChunkStore(node, fileId, node.getCommandName(), partNumber);

			// Compression used in combination with encryption
			// File output stream is encrypted and compressed 
			Md5OutputStream rawOut = null;
			// Without a key the bytes are stored as read, uncompressed, and only rawMd5 is
			// computed because out stays null.
			if (secretKey == null) {
				blkStream = new BlockOutputStream(dataFile);
				rawOut = new Md5OutputStream(blkStream);
				cstream = new BufferedOutputStream(rawOut);
			}
			else {
				Cipher cipher= null; 
				// An empty IV lets newCipher choose one; otherwise the stored IV is reused for
				// encryption.
				if ((this.iv == null) || ("".equals(this.iv)))
					cipher = EzcUtils.newCipher(secretKey, this.cipherAlgorithm);
				else
					cipher = EzcUtils.newEncryptCipher(secretKey, this.cipherAlgorithm, EzcUtils.decodeBase64(this.iv));
				if ((secretKey == null) || (cipher == null)) {
					return -999;
				}

				if (dataFile == null)	{
					return -200;
				}

				blkStream = new BlockOutputStream(dataFile);
				out = new Md5OutputStream(blkStream);

				if (cipher == null) {
					rawOut = new Md5OutputStream(new GZIPOutputStream(out));
					cstream = new BufferedOutputStream(rawOut);
				}
				else {
					// Bytes pass through the cipher, then GZIP, then the stored-byte digest:
					// rawOut hashes the plaintext for rawMd5 and out hashes the compressed
					// ciphertext for fileMd5.
					rawOut = new Md5OutputStream(new CipherOutputStream(new GZIPOutputStream(out), cipher));
					cstream = new BufferedOutputStream(rawOut);
				}
				// The IV actually used is saved so toElement reports it.
				this.iv = EzcUtils.getIvBase64(cipher);
			}

			int readed = 0;

			Boolean readNext = true;
			int readIndex = 0;
			size = 0;
            // Throttling is skipped for community licences or when disabled by configuration ("1")
            boolean communityOrSpeedLimitDisabled = com.evdavo.ezcnet.LicenceManager.getInstance().isCommunity()
                    || "1".equals(com.evdavo.ezcnet.CodeCache.getCodeWithFallback("SMARTFOLDERS", "disablespeedlimitupload", null, false));
            // updAdd stays 1 unless a target-size subscription applies; it decides below whether
            // throttled bytes also count toward PRIORTRFBYTES.
            int updAdd = 1;
            RateLimiter rateLimiter = null;
            if (!communityOrSpeedLimitDisabled) {
            	Subscription2 sub = SubscriptionService.getCurrentSubscription(subscriptionId);
            	if (sub == null) {
                    Log.logWithWriter(subscriptionId, "UPLOAD - No subscription set, using minimum UL speed", 1, null);
            		rateLimiter = new RateLimiter(getDefaultUploadSpeed());
            	} else {
            		// This local shadows the field: it is the configured target for the
            		// subscription, -1 when unset or unparsable.
            		long targetSize = getTargetSize(sub.getId());
            		if (targetSize <= 0) { // Legacy subscription based on PRIORTRFBYTES
            			updAdd = 1;
                        Log.logWithWriter(subscriptionId, "UPLOAD - Legacy subscription, checking PRIOR_TRF_BYTES", 1, null);
            			String priorTrf = CounterStore.readGlobalCounter(subscriptionId, "PRIORTRFBYTES");
            			// Legacy subscriptions are throttled only when blocked and over their
            			// PRIORTRFBYTES allowance; otherwise no limiter is set.
            			if (sub.isBlocked() && !sub.isWithinLimit("PRIORTRFBYTES", priorTrf)) {
                            Log.logWithWriter(subscriptionId, "UPLOAD - Legacy subscription, PRIOR_TRF_BYTES exceeded, using minimum UL speed", 1, null);
            				rateLimiter = new RateLimiter(getDefaultUploadSpeed());
            			}
            		} else {
            			updAdd = 0;
            			long used = DriveQuota.usedSize(DriveManager.getDrivePayer(subscriptionId), subscriptionId);
            			// This subscription defines a target size
            			long half = targetSize / 2; // Start delta at half of the target
                        Log.logWithWriter(subscriptionId, "UPLOAD - Target size subscription, target="+targetSize+", used="+used, 1, null);
            			// Example: target 1000 gives half 500. Used 400 means no limit, used 1200
            			// means minimum speed, and used 750 gives over 250, delta 0.5, speed 0.5 ×
            			// max (8,000,000 with the 16,000,000 default), raised to getSpeedLimit if
            			// lower.
            			if (used < half) {
                            Log.logWithWriter(subscriptionId, "UPLOAD - Under half  no limiter", 1, null);
            				// Safely under target size, no speed limit
            			} else if (used > targetSize) {
                            Log.logWithWriter(subscriptionId, "UPLOAD - Target reached, minimum UL speed", 1, null);
            				// Target size is reached, limit to minimum speed
            				rateLimiter = new RateLimiter(getDefaultUploadSpeed());
            			} else {
            				long over = used - half;
            				double delta = 1.0-(double)over/(double)half;
            				long speed = (long)(delta*(double)this.getUploadSpeedMax());
            				// speed must be at least the minimum
            				long minSpeed = this.getSpeedLimit();
                            Log.logWithWriter(subscriptionId, "UPLOAD - In between, over="+over + ", delta="+delta+", speed="+speed, 1, null);
            				if (speed < minSpeed) {
            					speed = minSpeed;
            				}
            				rateLimiter = new RateLimiter(speed);
            			}
            		}
            	}
            }
            // PRIORTRFBYTES is charged only while a limiter exists, and only for non-target-size
            // subscriptions.
            boolean speedLimited = rateLimiter != null;
			while (!eof && readNext) {
                int counterReadBytes = 0;
				// The inner loop fills the 16 KB buffer until full or end of stream, throttling
				// per read; ULBYTES is then charged once per block.
				while (readIndex < readLength  && (readed = stream.read(assembleMem, readIndex, readLength-readIndex)) != -1) {
					readIndex += readed;
                    counterReadBytes += readed;
					if (rateLimiter != null) {
						rateLimiter.throttle(readed);
					}
				}
                CounterStore.getInstance().addDelta(subscriptionId, "ULBYTES", counterReadBytes);
                if (speedLimited && (updAdd != 0)) {
                    CounterStore.getInstance().addDelta(subscriptionId, "PRIORTRFBYTES", counterReadBytes);
                }
				// Example: a 40,000-byte body fills 16,384 twice and then 7,232, a short block
				// that ends the loop; a body that is an exact multiple ends on the following empty
				// pass.
				if (readIndex > 0) {
					cstream.write(assembleMem, 0, readIndex);
					size =  size + readIndex;
					// a short read means the end of the stream
					if (readIndex < readLength) {
						readNext = false;
					}
					readIndex = 0;
				}
				else
					readNext = false;
			}

			// Closing writes the GZIP trailer and cipher padding through the digest streams, so
			// the digests read afterwards include those bytes.
			cstream.flush();
			cstream.close();
			
			// Check size equals to target size if set
			if (hasTargetSize()) {
				if (size != this.targetSize) {
					Log.logMessage(node, "[ERROR] File written ("+size+") differs from target size ("+targetSize+") -> clean and return an error");
					// Throwing routes a length mismatch to the generic handler, which deletes the
					// committed blocks and returns -999.
					throw new Throwable("Received bytes doesn't match target size");
				}
			}
			
			if (out != null) {
				fileMd5 = out.getHexDigest();
			}
			rawMd5 = rawOut.getHexDigest();
			closeQuietly(stream);
	    	return dataFile.getFlags();
	    } catch(MultipartStream.MalformedStreamException e) {
			node.logError(e);
			// cancelled
			closeQuietly(stream);
			if (blkStream != null) {
				try { blkStream.close(); } catch(Throwable t) {}
			}
			if (this.dataFile != null) {
				dataFile.deleteRange(partNumber, blkStream.getCommittedBlock());
				dataFile = null;
			}
			return -10000;
		} catch(Throwable t) {
			node.logError(t);
			closeQuietly(stream);
			if (blkStream != null) {
				try { blkStream.close(); } catch(Throwable tt) {}
			}
			if (this.dataFile != null) {
				if (blkStream != null)
					dataFile.deleteRange(partNumber, blkStream.getCommittedBlock());
				dataFile = null;
			}
			return -999;
	    }
	}

	/**
	 * Swallows every error; used on each exit of upload and on download failure to release the
	 * stream.
	 */
	private void closeQuietly(InputStream eis) {
		try {
			if (eis == null)
				return;
			eis.close();
		} catch (Throwable t) {
		}
	}

	public int download(OutputStream stream) {		
		return download(stream, 0);
	}
	/**
	 * Rebuilds the read chain for part partNumber, part 0 in the one-argument form, copies it to
	 * the caller's stream and closes both. Returns the store's passThrough of 0 when fileMd5 is
	 * empty or matches the digest of the bytes delivered, and of -200 on mismatch or any
	 * exception.
	 */
	public int download(OutputStream stream, int partNumber) {		
		if (this.ticketError != 0) {
			return ticketError;
		}
		int readed = 0;
		BufferedInputStream bisIn = null;

		try {
			
			dataFile = new ChunkStore(node, fileId, node.getCommandName(), partNumber);
			if (dataFile == null)	{ 
				return -110;
			}
			boolean isAdmin = node.getWorkspace().isAdmin();
			debug("Reading to stream, fid=" + fileId + ", partNbr="+partNumber+", size="+size);			
			Md5InputStream in = null;
			// Without a key, data is gunzipped unless compression is exactly "none".
			if (secretKey == null) {
				BlockInputStream bifIn = new BlockInputStream(dataFile);
				if (!"none".equals(this.compression))                                    // Added field indicating compression type
					in = new Md5InputStream(new GZIPInputStream(bifIn));
                else
                    in =  new Md5InputStream(bifIn);
				bisIn = new BufferedInputStream(in);
			} else {
				Cipher cipher = EzcUtils.newDecryptCipherFromIv(this.masterNodeId, secretKey, cipherAlgorithm, iv);
				BlockInputStream biStream = new BlockInputStream(dataFile);
				Md5InputStream in2 = new Md5InputStream(biStream);
				if (cipher == null) {
					in = new Md5InputStream(new GZIPInputStream(in2));
					bisIn = new BufferedInputStream(in);
				}
				else {
					// Reverses upload's order: the stored bytes are gunzipped first, then
					// decrypted, and the decrypted output is hashed.
					CipherInputStream cipherIn = new CipherInputStream(new GZIPInputStream(in2), cipher);
					in = new Md5InputStream(cipherIn);
					bisIn = new BufferedInputStream(in);
				}
			}				

			long length = 0;
			byte[] readBytes = new byte[16384];

			// Download speed limit when the transfer allowance is exceeded
			RateLimiter rateLimiter = null;
			String priorTrf = CounterStore.readGlobalCounter(subscriptionId, "PRIORTRFBYTES");
			Subscription2 sub = SubscriptionService.getCurrentSubscription(subscriptionId);
			// Throttling applies only to non-admins on a blocked subscription over its
			// PRIORTRFBYTES allowance, and never on a community licence.
			if (!isAdmin && (sub != null) && sub.isBlocked() && !sub.isWithinLimit("PRIORTRFBYTES", priorTrf) ) {
                if (!com.evdavo.ezcnet.LicenceManager.getInstance().isCommunity()) {
                    long limit = sub.getLimit("PRIORTRFBYTES");
                    long over = sub.overage("PRIORTRFBYTES", priorTrf);
                    // Example: allowance 10,000,000 and overage 2,500,000 give ratio 0.75, so
                    // speed 12,000,000 with the 16,000,000 default; an overage beyond the
                    // allowance makes the ratio negative and the speed falls back to
                    // getSpeedLimit.
                    double delta = 1.0-(double)over/(double)limit;
                    long speed = (long)(delta*(double)this.getDownloadSpeedMax());
                    long minSpeed = this.getSpeedLimit();
                    Log.logWithWriter(subscriptionId, "DOWNLOAD - AllowedTRF="+limit + ", Exceed="+over+", ratio="+delta+", speed="+speed, 1, null);
    				if (speed < minSpeed) {
    					speed = minSpeed;
    				}
    				rateLimiter = new RateLimiter(speed);
                }
	
			}
			while ((readed = bisIn.read(readBytes)) > 0) {
				stream.write(readBytes, 0, readed);
	            // Admin downloads are neither counted in PRIORTRFBYTES or DLBYTES nor throttled.
	            if (!isAdmin) {
	        		CounterStore.getInstance().addDelta(subscriptionId, "PRIORTRFBYTES", readed);
	        		CounterStore.getInstance().addDelta(subscriptionId, "DLBYTES", readed);
	        		if (rateLimiter != null) {
	            		rateLimiter.throttle(readed);
	            	}
	            }
	            length = length + readed;
			}
			debug("Reading to stream, total length sent=" + length);
			String expectedMD5 = in.getHexDigest();
			bisIn.close();
			stream.flush();
			stream.close();
			if ( (this.fileMd5 == null) || ("".equals(this.fileMd5)))
				return this.dataFile.passThrough(0);
			
			if (this.fileMd5.equals(expectedMD5))
				return this.dataFile.passThrough(0);
			else { // corrupted datafile
				Log.logWithWriter(node.getConcernId(), "Corrupted DataFile MD5 for file ["+fileId+"] "+fileName, 0, null); 
				debug("Reading to stream, MD5 of data sent=" + expectedMD5+", target="+this.fileMd5);
				return this.dataFile.passThrough(-200);
			}
		} catch (Throwable t) {
			node.logError(t);
			closeQuietly(bisIn);
			return this.dataFile.passThrough(-200);
		} 
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Serialises the current metadata; version and hlc are fixed literal values, not state of this
	 * object.
	 */
	public Element toElement() {               
		Element e = new Element("file");
		e.setText(fileName);
		e.setAttribute("id", fileId);
		e.setAttribute("createdts", createdTs);
		e.setAttribute("modifiedts", modifiedTs);
		e.setAttribute("userid", user.getUserId());
		e.setAttribute("username", user.getUsername());
		e.setAttribute("size", String.valueOf(size));
		e.setAttribute("filepath", filePath);
		e.setAttribute("physicalpath", physicalPath);
		e.setAttribute("rawfilemd5", rawMd5);
		e.setAttribute("filemd5", fileMd5);
		e.setAttribute("cipheralgorythm", cipherAlgorithm);
		e.setAttribute("iv", iv);
		e.setAttribute("sticket", storageTicket);
		e.setAttribute("contenttype", contentType);	
		e.setAttribute("version", "**UPDATE**");
		e.setAttribute("hlc", "none");
		return e;
	}

	/**
	 * Errors are logged against the concern id, not thrown.
	 */
	public void writeXml(PrintWriter writer) {
		try {
			Document xml = new Document();
			xml.setRootElement(toElement());
			XMLOutputter xout = new XMLOutputter();
			xout.output(xml, writer);
		} catch (Throwable t) {
			Log.logExceptionFor(t, node.getConcernId());
		}
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setListener(TransferCallback listener) {
		this.listener = listener;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public String getRawMd5() {
		return rawMd5;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Removes chunks only if an earlier upload, download or resetChunks opened a store; errors are
	 * logged, not thrown.
	 */
	public void discardChunks() {
		try {
			if (dataFile != null) {
				dataFile.removeAll();
			}
		} catch (Throwable t) {
			Log.logException(t);
		}
	}

	/**
	 * Unlike discardChunks, opens part 0 of this fid when no store is open yet, so chunks are
	 * removed even on a fresh instance.
	 */
	public void resetChunks() {
		try {
			if (dataFile == null) {
				dataFile = new ChunkStore(node, fileId, node.getCommandName(), 0);
			}
			dataFile.removeAll();	
		} catch (Throwable t) {
			Log.logException(t);
		}
	}
	public void setSize(long size) {
		this.size = size;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public void setRawMd5(String rawMd5) {
		this.rawMd5 = rawMd5;
	}

	public void setModifiedTs(String modifiedTs) {
		this.modifiedTs = modifiedTs;
	}

	public boolean isVerbose() {
		return verbose;
	}
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void debug(String message) {
		if (isVerbose())
			Log.logWithWriter(masterNodeId, message, 0, null);
	}

	 
	/**
	 * Same value as getSize.
	 */
	public long getTransferredSize() {
		return size;
	}

	
	/**
	 * Each speed getter reads its configuration code and falls back to its default when the code
	 * is missing, empty or not a number; the "n/a" fallback never parses, so it also yields the
	 * default.
	 */
	private long getDefaultUploadSpeed() {
    	String limit = com.evdavo.ezcnet.CodeCache.getCodeWithFallback("SMARTFOLDERS", "speedlimitupload", "n/a", false);
    	if ((limit == null) || ("".equals(limit))) {
    		limit = "1000000";
    	}
    	long speedLimit = 1000000;
    	try {
    		speedLimit = Long.parseLong(limit);
    	} catch(Exception e) { }
    	return speedLimit;
    }
	
	/**
	 * Default 16,000,000; scaled by the ratio in upload's target-size branch.
	 */
	private long getUploadSpeedMax() {
		String limit = com.evdavo.ezcnet.CodeCache.getCodeWithFallback("SMARTFOLDERS", "speedlimituploadmax", "n/a", false);
    	if ((limit == null) || ("".equals(limit))) {
    		limit = "16000000";
    	}
    	long speedLimit = 16000000;
    	try {
    		speedLimit = Long.parseLong(limit);
    	} catch(Exception e) { }
    	return speedLimit;
	}

	/**
	 * Floor for every computed speed in upload and download; default 1,000,000.
	 */
	private long getSpeedLimit() {
    	String limit = com.evdavo.ezcnet.CodeCache.getCodeWithFallback("SMARTFOLDERS", "speedlimit", "n/a", false);
    	if ((limit == null) || ("".equals(limit))) {
    		limit = "1000000";
    	}
    	long speedLimit = 1000000;
    	try {
    		speedLimit = Long.parseLong(limit);
    	} catch(Exception e) { }
    	return speedLimit;
    }
	/**
	 * Download counterpart of getUploadSpeedMax, scaled by the allowance ratio.
	 */
	private long getDownloadSpeedMax() {
		String limit = com.evdavo.ezcnet.CodeCache.getCodeWithFallback("SMARTFOLDERS", "speedlimitmax", "n/a", false);
    	if ((limit == null) || ("".equals(limit))) {
    		limit = "16000000";
    	}
    	long speedLimit = 16000000;
    	try {
    		speedLimit = Long.parseLong(limit);
    	} catch(Exception e) { }
    	return speedLimit;
	}

	/**
	 * Returns -1 when no target is configured and also when it is not a number, which is logged;
	 * upload treats any value of 0 or less as a legacy subscription.
	 */
	private long getTargetSize(String subscriptionId) {
        String targetSize = com.evdavo.ezcnet.CodeCache.getCodeWithFallback("SMARTFOLDERS", "targetsize", subscriptionId, false);
    	if ((targetSize == null) || ("".equals(targetSize))) {
    		return -1;
    	}
    	long limit = -1;
    	try {
    		limit = Long.parseLong(targetSize);
    	} catch(Exception e) {
            Log.logError("Unparsable target size '"+targetSize+"' for subscription "+subscriptionId);
    	}
    	return limit;
	}
}

/*
 * Manages pairing requests in the SESSION container through static calls. Each request is stored
 * encrypted under a key built from its nonce, with two index entries that point to that nonce: one
 * from the secondary pairing id and one from the lower-cased requester email. The open, auth and
 * attach calls create and index a request, while answerRequest and rejectKeySize move it to a
 * later state. verifyPin, finalizeRequest and expiry in readRequest end a request by writing a
 * tombstone over the main record. Internally -110 means not found, -502 expired or without a
 * session key, and -999 malformed or failing.
 */
package com.evdavo.storage.pairing;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class PairingRequests {
   /**
    * Creates an "opening" request with a four-digit PIN and indexes it under the requester,
    * replacing any earlier nonce in that user's index. Returns null if it could not be saved.
    */
   public static PairingRequest openSession(UserCredentials uc, String from, String client, List deviceList) {
      PairingRequest pr = new PairingRequest();
      pr.setRequester(uc.getEmail());
      pr.setState("open");
      pr.setAction("opening");
      pr.setSessionKey(from);
      pr.setDeviceList(deviceList);
      pr.setPin(EzcUtils.generateRandomDigits(4));
      if (client != null && !"".equals(client)) {
         pr.setClient(client);
      }

      if (saveRequest(pr, true) != 0) {
         return null;
      } else {
         return pr;
      }
   }

   /**
    * Same as openSession, but the action is "auth" and there is no client or device list.
    */
   public static PairingRequest authSession(UserCredentials uc, String from) {
      PairingRequest pr = new PairingRequest();
      pr.setRequester(uc.getEmail());
      pr.setState("open");
      pr.setAction("auth");
      pr.setSessionKey(from);
      pr.setPin(EzcUtils.generateRandomDigits(4));
      if (saveRequest(pr, true) != 0) {
         return null;
      } else {
         return pr;
      }
   }

   /**
    * With a key fingerprint the request is answered at once: it gets a target, a secondary pairing
    * id and the device list as its response, and needs no PIN. Without a fingerprint it stays open
    * with a four-digit PIN. loadPairing marks the devices as "**backup**".
    */
   public static PairingRequest attachSession(UserCredentials uc, String from, String client, String cePublicKeyFP, String devicesList, boolean loadPairing) {
      PairingRequest pr = new PairingRequest();
      pr.setRequester(uc.getEmail());
      pr.setState("open");
      pr.setAction("attach");
      pr.setSessionKey(from);
      if (client != null && !"".equals(client)) {
         pr.setClient(client);
      }

      if (loadPairing) {
         pr.setDevices("**backup**");
      }

      if (cePublicKeyFP != null) {
         pr.setTarget(cePublicKeyFP);
         pr.setSecondary(nextPairingId());
         pr.setState("answered");
         if (devicesList != null && !"".equals(devicesList)) {
            pr.setResponse(devicesList);
         }
      } else {
         pr.setPin(EzcUtils.generateRandomDigits(4));
      }

      if (saveRequest(pr, true) != 0) {
         return null;
      } else {
         return pr;
      }
   }

   /**
    * The user index holds one nonce, so the list has at most one request, and only when its state
    * is "open". Not found or expired gives an empty list; any other failure gives null.
    */
   public static List listOpenSessions(UserCredentials uc) {
      PairingRequest pr = new PairingRequest();
      int result = findByUserKey(uc.getEmail(), pr);
      if (result != -110 && result != -502) {
         if (result != 0) {
            return null;
         } else {
            List lstReturn = new ArrayList();
            if ("open".equals(pr.getState())) {
               lstReturn.add(pr);
            }

            return lstReturn;
         }
      } else {
         return new ArrayList();
      }
   }

   /**
    * An expired request (-502) is still returned, already set to "timeout" and tombstoned by
    * readRequest. The requester must match the user's email, ignoring case.
    */
   public static PairingRequest findUserSession(UserCredentials uc, String sessionnonce) {
      PairingRequest request = new PairingRequest();
      int result = readRequest(sessionnonce, request);
      if (result != -502 && result != 0) {
         return null;
      } else if (!uc.getEmail().equalsIgnoreCase(request.getRequester())) {
         return null;
      } else {
         return request;
      }
   }

   /**
    * Stores the responder's key fingerprint and device list, assigns a secondary pairing id, and
    * rewrites the record and its lookup entry without touching the user index.
    */
   public static PairingRequest answerRequest(String nonce, String targetkeyfp, String deviceList) {
      PairingRequest request = loadRequest(nonce);
      if (request == null) {
         return null;
      } else {
         request.setState("answered");
         request.setTarget(targetkeyfp);
         request.setResponse(deviceList);
         request.setSecondary(nextPairingId());
         if (saveRequest(request, false) != 0) {
            return null;
         } else {
            return request;
         }
      }
   }

   /**
    * Follows the same path as answerRequest but sets state "keysizeerror" and no target.
    */
   public static PairingRequest rejectKeySize(String nonce, String deviceList) {
      PairingRequest request = loadRequest(nonce);
      if (request == null) {
         return null;
      } else {
         request.setState("keysizeerror");
         request.setResponse(deviceList);
         request.setSecondary(nextPairingId());
         if (saveRequest(request, false) != 0) {
            return null;
         } else {
            return request;
         }
      }
   }

   /**
    * Does nothing if the nonce does not load; otherwise it tombstones the request with state
    * "finalized".
    */
   public static void finalizeRequest(String nonce) {
      PairingRequest request = loadRequest(nonce);
      if (request != null) {
         request.setState("finalized");
         deleteRequest(request);
      }

   }

   public static PairingRequest loadByLookup(String nonce, String lookup) {
      PairingRequest request = new PairingRequest();
      int result = findByLookup(lookup, request);
      if (result != 0) {
         return null;
      } else {
         return request;
      }
   }

   /**
    * A wrong PIN tombstones the request with state "pinerror" and returns null. A matching PIN
    * returns the request unchanged.
    */
   public static PairingRequest verifyPin(UserCredentials uc, String nonce, String pin) {
      PairingRequest request = new PairingRequest();
      int result = readRequest(nonce, request);
      if (result != 0) {
         return null;
      } else if (!uc.getEmail().equalsIgnoreCase(request.getRequester())) {
         return null;
      } else if (!request.getPin().equals(pin)) {
         request.setState("pinerror");
         deleteRequest(request);
         return null;
      } else {
         return request;
      }
   }

   /**
    * After reading, it checks that the decrypted nonce equals the one requested, so a record that
    * carries another nonce is rejected.
    */
   public static PairingRequest loadRequest(String nonce) {
      PairingRequest request = new PairingRequest();
      int result = readRequest(nonce, request);
      if (result != 0) {
         return null;
      } else if (!nonce.equals(request.getNonce())) {
         return null;
      } else {
         return request;
      }
   }

   /**
    * Follows the user index to a nonce, then reads that request. A missing or empty index entry
    * gives -110.
    */
   private static int findByUserKey(String userkey, PairingRequest request) {
      try {
         String key = userKey(userkey);
         StoreEntry entry = new StoreEntry();
         entry.setKey(key);
         if (!StorageLocator.getStorage().readEncrypted(Container.SESSION, entry, (SafeManager)null)) {
            return -110;
         }
         String nonce = entry.getData();
         if (nonce != null && !"".equals(nonce)) {
            return readRequest(nonce, request);
         } else {
            return -110;
         }
      } catch (Exception e) {
         Log.logException(e);
         return -999;
      }
   }

   /**
    * Same as findByUserKey, but it starts from the secondary pairing id index.
    */
   private static int findByLookup(String lookup, PairingRequest request) {
      try {
         String key = lookupKey(lookup);
         StoreEntry entry = new StoreEntry();
         entry.setKey(key);
         if (!StorageLocator.getStorage().readEncrypted(Container.SESSION, entry, (SafeManager)null)) {
            return -110;
         }
         String nonce = entry.getData();
         if (nonce != null && !"".equals(nonce)) {
            return readRequest(nonce, request);
         } else {
            return -110;
         }
      } catch (Exception e) {
         Log.logException(e);
         return -999;
      }
   }

   private static int readRequest(String nonce, PairingRequest request) {
      try {
         String key = requestKey(nonce);
         StoreEntry entry = new StoreEntry();
         entry.setKey(key);
         boolean exists = StorageLocator.getStorage().readEncrypted(Container.SESSION, entry, (SafeManager)null);
         if (!exists) {
            return -110;
         } else {
            int result = request.parse(null, entry.getData());
            // On -502 the fields were parsed, so the request can be saved back as a "timeout"
            // tombstone under its own nonce. On other failures the fields may be blank, so the raw
            // entry is deleted using the key built from the nonce argument.
            if (result == -502) {
               request.setState("timeout");
               deleteRequest(request);
            } else if (result != 0) {
               StorageLocator.getStorage().delete(Container.SESSION, key);
            }

            return result;
         }
      } catch (Throwable t) {
         Log.logException(t);
         return -999;
      }
   }

   /**
    * Makes a tombstone: the target is cleared and the session key becomes "**REMOVED**", which
    * keeps encode producing a record. The secondary lookup entry is deleted before the request is
    * saved again, without touching the user index.
    */
   private static int deleteRequest(PairingRequest request) {
      request.setTarget("");
      request.setSessionKey("**REMOVED**");
      if (request.hasSecondary()) {
         String key = lookupKey(request.getSecondary());
         StorageLocator.getStorage().delete(Container.SESSION, key);
         request.setSecondary("");
      }

      return saveRequest(request, false);
   }

   /**
    * Writes the request under its nonce, then the secondary lookup entry if there is one, then the
    * user index if asked. Any exception is logged and gives -200, possibly after some of these
    * writes have already happened.
    */
   private static int saveRequest(PairingRequest request, boolean indexUser) {
      try {
         String key = requestKey(request.getNonce());
         StoreEntry entry = new StoreEntry();
         entry.setKey(key);
         entry.setData(request.encode());
         StorageLocator.getStorage().write(Container.SESSION, entry, null);
         if (request.hasSecondary()) {
            String secondarykey = lookupKey(request.getSecondary());
            entry = new StoreEntry();
            entry.setKey(secondarykey);
            entry.setData(request.getNonce());
            StorageLocator.getStorage().write(Container.SESSION, entry, null);
         }

         if (indexUser) {
            String userkey = userKey(request.getRequester());
            entry = new StoreEntry();
            entry.setKey(userkey);
            entry.setData(request.getNonce());
            StorageLocator.getStorage().write(Container.SESSION, entry, null);
         }

         return 0;
      } catch (Throwable t) {
         Log.logException(t);
         return -200;
      }
   }

   private static String requestKey(String nonce) {
      return KVStorage.buildRawKey("PAIRINGS_REQ", nonce);
   }

   private static String lookupKey(String secondary) {
      return KVStorage.buildRawKey("PAIRINGS_REQ_LKP", secondary);
   }

   private static String userKey(String requester) {
      // The email is lower-cased so the index matches the case-insensitive requester checks.
      return KVStorage.buildRawKey("PAIRINGS_REQ_LKU", requester.toLowerCase());
   }

   private static String nextPairingId() {
      BigInteger seq = StorageLocator.getStorage().sequenceNumber(Container.SYSTEM, "PAIRING", "GEN", "SEQUENCE");
      // Once the counter passes 9990 its stored key is deleted. The value already read is still
      // used for this id.
      if (seq.intValue() > 9990) {
         String skey = KVStorage.buildKey("PAIRING", "GEN", "SEQUENCE");
         StorageLocator.getStorage().delete(Container.SYSTEM, skey);
      }

      String token = EzcUtils.padLeft(seq.toString(), 4);
      String pad = EzcUtils.generateRandomDigits(12);
      // interleave the four sequence digits with random digits
      StringBuilder sb = new StringBuilder();
      // Each of the four token characters follows a group of three random digits. For example,
      // token 1234 with random digits 987654321098 gives 9871654232130984.
      sb.append(pad.substring(0, 3)).append(token.charAt(0)).append(pad.substring(3, 6)).append(token.charAt(1)).append(pad.substring(6, 9)).append(token.charAt(2)).append(pad.substring(9, 12)).append(token.charAt(3));
      return sb.toString();
   }
}

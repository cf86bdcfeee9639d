package com.evdavo.storage.billing;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.FastBackoff;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;

/**
 * Persistence and redemption for vouchers. A voucher is stored in the backend
 * under a "VCH:"-prefixed key; redeeming it marks the record as redeemed (retried
 * with a fast backoff), then applies its operation ("addcredit" registers a
 * payment, "setmembership" registers a subscription through SubscriptionService).
 * If the operation didn't go through, the redemption mark is reset.
 */
public class VoucherService
{

	/** Creates a credit voucher worth amount, optionally valid for credDays days, and returns its serial or null on failure. */
	public static String createCreditVoucher(double amount, int credDays)
	{
		String result = null;
		try
		{
			// The amount is stored as decimal text (5.0 becomes "5.0") and read back with
			// Double.parseDouble on redemption.
			Voucher voucher = new Voucher("addcredit", (new StringBuilder(String.valueOf(amount))).toString(), credDays);
			// The storage key comes from generateId, not from the voucher's own timestamp serial
			// field.
			String serial = ConcernProcessor.generateId();
			if (!saveVoucher(serial, voucher, true))
				return null;
			result = serial;
		}
		catch(Exception ex)
		{
			Log.logException(ex);
		}
		return result;
	}

	/** Creates a voucher granting subscr for credMonths, reserved for forDid, and returns its serial or null on failure. */
	public static String createMembershipVoucher(String subscr, int credMonths, String forDid)
	{
		String result = null;
		try
		{
			// The value is "<subscr>*<credMonths>". No day count is passed, so the constructor's
			// default expiry applies.
			Voucher voucher = new Voucher("setmembership", (new StringBuilder(String.valueOf(subscr))).append("*").append(credMonths).toString());
			voucher.target = forDid;
			String serial = ConcernProcessor.generateId();
			if (!saveVoucher(serial, voucher, true))
				return null;
			result = serial;
		}
		catch(Exception ex)
		{
			Log.logException(ex);
		}
		return result;
	}

	/**
	 * Redeems voucherStr for requesterDid: marks it redeemed (retried with a fast
	 * backoff), then applies its effect (credit or membership). If the effect
	 * didn't go through, resets the voucher in the store.
	 * @return 0 once processed, -510 if not redeemable (used/expired/wrong target), -110 if the voucher can't be loaded, -999 on error.
	 */
	public static int redeemVoucher(XmlResponse xpr, String requesterDid, String voucherStr)
	{
		int result = -999;
		try
		{
			String serial = formatVoucherId(voucherStr);
			Voucher voucher = null;
			boolean bMarkedRedeemed = false;
			FastBackoff bckof = new FastBackoff();
			// Each pass reloads the record, so a failed store is retried against fresh data. The
			// loop ends once the mark is stored or the backoff runs out.
			do
			{
				if (!bckof.advance() || bMarkedRedeemed)
					break;
				StoreEntry se = loadRecord(serial);
				if (se == null || se.getData() == null)
					return -110;
				voucher = new Voucher(se.getData());
				if (voucher == null)
					return -110;
				// This is checked again on every pass. If another redemption lands in between,
				// this one returns -510.
				if (!voucher.isRedeemableBy(requesterDid))
					return -510;
				voucher.markRedeemed(requesterDid);
				try
				{
					bMarkedRedeemed = updateVoucher(se, voucher);
				}
				catch(Exception ex)
				{
					Log.logException(ex);
				}
			} while (true);
			// If marking never succeeded, bOk stays false but the reset pass below is skipped.
			boolean bOk = false;
			if (bMarkedRedeemed)
			{
				if ("addcredit".equals(voucher.type))
				{
					double dCredit = 0.0D;
					try
					{
						dCredit = Double.parseDouble(voucher.value);
					}
					catch(Exception ex)
					{
						Log.logError((new StringBuilder("Voucher with id '")).append(serial).append("' has an unparsable amount: ").append(voucher.value).toString());
						Log.logException(ex);
						bOk = false;
					}
					// A zero, negative or unparsable amount leaves bOk false, so the voucher gets
					// reset.
					if (dCredit > 0.0D)
					{
						if (SubscriptionService.registerPayment(xpr, requesterDid, dCredit) == 0)
							bOk = true;
						else
							bOk = false;
					}
				} else
				if ("setmembership".equals(voucher.type))
				{
					String subscr = null;
					int dayCount = -1;
					try
					{
						// "PLAN*12" splits into "PLAN" and 12. A missing part or a non-numeric
						// count leaves dayCount at -1, so registration is skipped.
						String comps[] = EzcUtils.splitByDelimiter(voucher.value, "*");
						subscr = comps[0];
						dayCount = Integer.parseInt(comps[1]);
					}
					catch(Exception ex)
					{
						Log.logError((new StringBuilder("Voucher with id '")).append(serial).append("' has an unparsable subscription/duration: ").append(voucher.value).toString());
						Log.logException(ex);
						bOk = false;
					}
					if (subscr != null && !"".equals(subscr) && dayCount > 0)
					{
						if (SubscriptionService.registerSubscription(xpr, requesterDid, subscr, dayCount) == 0)
							bOk = true;
						else
							bOk = false;
					}
				}
			}
			// This runs for a failed effect or an unknown type, once this requester's mark was stored.
			// Clearing the mark makes the voucher redeemable again.
			if (!bOk && bMarkedRedeemed)
			{
				// Undo the redemption mark
				bckof = new FastBackoff();
				boolean bReset = false;
				do
				{
					if (!bckof.advance() || bReset)
						break;
					StoreEntry se = loadRecord(serial);
					if (se == null)
						return -110;
					voucher = new Voucher(se.getData());
					if (voucher == null)
						return -110;
					voucher.reset();
					try
					{
						bReset = updateVoucher(se, voucher);
					}
					catch(Exception ex)
					{
						Log.logException(ex);
					}
				} while (true);
			}
			// 0 means processed, not applied. A voucher whose effect failed and was reset also
			// returns 0.
			result = 0;
		}
		catch(Exception ex)
		{
			result = -999;
			Log.logException(ex);
		}
		return result;
	}


	/** Persists (creates) a voucher record under the key derived from serial, returning whether the write succeeded. */
	private static boolean saveVoucher(String serial, Voucher voc, boolean makeIt)
	{
		StoreOptions sop = StoreOptions.createFor(new XmlResponse("SMARTFOLDERS"));
		StoreEntry se = new StoreEntry();
		se.setKey(voucherKey(serial));
		se.setData(voc.serialize());
		boolean result = false;
		try
		{
			result = StorageLocator.getStorage().store(Container.SYSTEM, se, sop);
		}
		catch(Exception ex)
		{
			Log.logException(ex);
		}
		return result;
	}

	/** Persists voucher data into an already-loaded entry and returns whether the update succeeded: used by the redemption loops. */
	private static boolean updateVoucher(StoreEntry se, Voucher voc)
	{
		StoreOptions sop = StoreOptions.createFor(new XmlResponse("SMARTFOLDERS"));
		try
		{
			se.setData(voc.serialize());
			return StorageLocator.getStorage().store(Container.SYSTEM, se, sop);
		}
		catch(Exception ex)
		{
			Log.logException(ex);
		}
		return false;
	}

	/** Loads and returns a voucher by its raw serial. */
	public static Voucher getVoucher(String voucherSerial)
	{
		// loadRecord always returns an entry, so this builds a Voucher even when nothing was
		// loaded. The serial is used as given, without formatVoucherId.
		StoreEntry se = loadRecord(voucherSerial);
		if (se != null)
			return new Voucher(se.getData());
		else
			return null;
	}

	/** Loads the backend record bearing the key of vouchSerial into a new entry; errors are only logged. */
	private static StoreEntry loadRecord(String vouchSerial)
	{
		StoreEntry se = new StoreEntry();
		se.setKey(voucherKey(vouchSerial));
		try
		{
			StorageLocator.getStorage().load(Container.SYSTEM, se);
		}
		catch(Exception ex)
		{
			Log.logException(ex);
		}
		// On a load failure the entry still comes back holding only its key, so callers must test
		// getData() rather than null.
		return se;
	}

	/** Reconciles the various input formats: strips any existing dashes then regroups the characters as 12+4+4+4+rest dash-separated, returns "" for null input. */
	private static String formatVoucherId(String vchId)
	{
		if (vchId == null)
			return "";
		// Example: a 32-character id, with or without dashes, becomes 12-4-4-4-8. Input of 12
		// characters or fewer gives "".
		vchId = vchId.replace("-", "");
		String result = "";
		if (vchId.length() > 12)
			result = (new StringBuilder(String.valueOf(result))).append(vchId.substring(0, 12)).append("-").toString();
		if (vchId.length() > 16)
			result = (new StringBuilder(String.valueOf(result))).append(vchId.subSequence(12, 16)).append("-").toString();
		if (vchId.length() > 20)
			result = (new StringBuilder(String.valueOf(result))).append(vchId.subSequence(16, 20)).append("-").toString();
		if (vchId.length() > 24)
			result = (new StringBuilder(String.valueOf(result))).append(vchId.subSequence(20, 24)).append("-").append(vchId.substring(24)).toString();
		return result;
	}

	/** Backend-level key under which a voucher is stored: "VCH:" prefix followed by its serial. */
	private static String voucherKey(String serial)
	{
		// Saving and loading both go through this prefix, so the same serial form must be used for
		// writing and reading.
		return (new StringBuilder("VCH:")).append(serial).toString();
	}

}

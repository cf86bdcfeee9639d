package com.evdavo.storage.billing;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;

/**
 * Domain object for a voucher: a serial, an expiry date, the operation it
 * triggers (type + value), the optional user it's reserved for, and its
 * redemption status ("NotUsed" until redeemed).
 * Two supported operation types: "addcredit" (value is the amount) and
 * "setmembership" (value is the subscription name and the duration joined
 * by "*").
 * Serialized form is a single line with "@/@" delimiting its fields, used as
 * the value stored in the backend under the voucher's key.
 */
public class Voucher
{
	public String serial;
	public String expiry;
	public String type;
	public String value;
	public String target;
	public String redeemedAt;
	public String redeemedBy;

	public Voucher(String type, String value, int days, String target)
	{
		serial = EzcUtils.currentTimestampWithMillis(true);
		// This applies when days is zero or negative. isRedeemableBy compares it as a string
		// against the current timestamp.
		expiry = "25000101000000";
		if (days > 0)
			expiry = EzcUtils.addDays(serial, days);
		this.type = type;
		this.value = value;
		// A null or blank target becomes "NotUsed", which leaves the voucher open to any redeemer.
		this.target = (target != null && !"".equals(target)) ? target : "NotUsed";
		redeemedAt = "NotUsed";
		redeemedBy = "NotUsed";
	}

	public Voucher(String type, String value, int days)
	{
		this(type, value, days, null);
	}

	public Voucher(String type, String value)
	{
		this(type, value, -1);
	}

	public Voucher(String serializedVoucher)
	{
		parseVoucher(serializedVoucher);
	}

	/** True if this voucher hasn't been redeemed yet, hasn't expired, and is not reserved for someone else. */
	public boolean isRedeemableBy(String did)
	{
		if (!redeemedAt.equals("NotUsed"))
			return false;
		// This is a plain string comparison, so expiry and currentTimestamp must share one
		// fixed-width digit format. A voucher is still redeemable at the exact expiry instant.
		if (EzcUtils.currentTimestamp().compareTo(expiry) > 0)
			return false;
		if (!target.equals("NotUsed") && !target.equals(did))
			return false;
		else
			return true;
	}

	/** Marks the voucher as consumed: records who redeemed it and stamps it with the current time. */
	public void markRedeemed(String did)
	{
		redeemedBy = did;
		redeemedAt = EzcUtils.currentTimestampWithMillis(true);
	}

	/** Clears redemption info (redeemedBy/redeemedAt back to "NotUsed"): use to undo a redemption whose actual operation didn't go through. */
	public void reset()
	{
		redeemedBy = "NotUsed";
		redeemedAt = "NotUsed";
	}

	private void parseVoucher(String serializedVoucher)
	{
		try
		{
			String items[] = null;
			if (serializedVoucher != null)
				items = Constants.SPECIAL_SEPARATOR.split(serializedVoucher);
			// With fewer than seven fields, every field keeps its prior value, which is null for a
			// freshly built object.
			if (items == null || items.length < 7)
			{
				Log.logError("Voucher: malformed voucher");
				return;
			}
			serial = items[0];
			expiry = items[1];
			type = items[2];
			value = items[3];
			redeemedAt = items[4];
			redeemedBy = items[5];
			target = items[6];
		}
		catch(Throwable ex)
		{
			Log.logException(ex);
		}
	}

	/** Inverse of parseVoucher: writes the seven fields separated by "@/@" in the order parseVoucher reads them. */
	public String serialize()
	{
		// Field order must match parseVoucher's indexes. A field containing the separator would
		// shift every later field when read back.
		return (new StringBuilder(String.valueOf(serial))).append("@/@").append(EzcUtils.nullToEmpty(expiry)).append("@/@").append(EzcUtils.nullToEmpty(type)).append("@/@").append(EzcUtils.nullToEmpty(value)).append("@/@").append(EzcUtils.nullToEmpty(redeemedAt)).append("@/@").append(EzcUtils.nullToEmpty(redeemedBy)).append("@/@").append(EzcUtils.nullToEmpty(target)).toString();
	}
}

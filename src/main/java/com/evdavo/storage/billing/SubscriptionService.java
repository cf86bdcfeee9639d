/*
 * Manages per-account credit balances, the current and queued subscription plans, expiry warnings
 * and a history of balance changes. A balance lives in the SYSTEM container under "CRD:<id>", and
 * each change is appended to a B-tree under "DHI:<id>" keyed by a millisecond timestamp. The
 * current plan is stored as XML in the account's "currentsubscription" code, and queued plan ids
 * as an item list in "nextsubscription". Applying a plan either queues it behind a live
 * non-default plan or makes it current. Renewal, once the current plan has lapsed, takes the next
 * plan from a valid external subscription, else the queue, else "default". Status is returned as
 * int codes: 0 success, -740 bad plan code or quantity, -999 general failure.
 */
package com.evdavo.storage.billing;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.btree.BTreeStore;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.FastBackoff;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class SubscriptionService {
	/**
	 * Keeps two to four decimals: 5 becomes "5.00" and 1.23456 becomes "1.2346".
	 */
	private static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("#0.00##");

	public static double getCreditBalance(String concernId)
	{
		Double balance = 0.0d;
		
		StoreEntry entry = new StoreEntry();
		entry.setKey(SubscriptionService.creditKey(concernId));
		// A missing entry or empty data gives 0. Unparseable data is logged and also gives 0, so
		// callers cannot tell it apart from an empty account.
		if(StorageLocator.getStorage().get(Container.SYSTEM, entry))
		{
			try
			{
				String data = entry.getData();
				if(data != null && !"".equals(data))
					balance = Double.parseDouble(data);
			}
			catch(Exception e)
			{
				Log.logException(e);
			}
		}
		
		return balance;
	}
	
	public static String formatCreditBalance(String concernId)
	{
		return SubscriptionService.AMOUNT_FORMAT.format(SubscriptionService.getCreditBalance(concernId));
	}
	
	public static int registerPayment(XmlResponse xmlResponse, String concernId, double amount)
	{
		// This overload passes voucher as true, so a plain payment email uses the voucher body.
		return SubscriptionService.registerPayment(xmlResponse, concernId, amount, false, true);
	}
	
	public static int registerPayment(XmlResponse xmlResponse, String concernId, double amount, boolean gift)
	{
		// Here voucher is false, so a non-gift payment gets the plain payment body.
		return SubscriptionService.registerPayment(xmlResponse, concernId, amount, gift, false);
	}
	
	public static int registerPayment(XmlResponse xmlResponse, String concernId, double amount, boolean gift, boolean voucher)
	{
		double balance = 0;
		try
		{
			// The history reason is just "GFT" or "PMT", because keyWithSuffix returns the prefix
			// alone for a null suffix. If the balance update throws, -999 is returned and no email
			// is sent.
			balance = SubscriptionService.updateAccountBalance(concernId, +amount, SubscriptionService.keyWithSuffix(gift?"GFT":"PMT", null));
		}
		catch(Exception e)
		{
			return -999;
		}
		
		EmailBuilder builder = new EmailBuilder(xmlResponse, TemplateLoader.loadTemplate("yobidrivetemplate"));
		builder.addRecipients(xmlResponse.getSafeManager().getOwners());
		builder.setSubjectTemplate(gift?"email-credits-registerpayment-gift-subject":"email-credits-registerpayment-payment-subject", concernId);
		// Gift takes priority over voucher when choosing the body. The amount is inserted by
		// string concatenation (10 gives "10.0"), while the new balance goes through AMOUNT_FORMAT
		// ("10.00").
		builder.setBodyTemplate(gift?"email-credits-registerpayment-gift-body":voucher?"email-credits-registerpayment-voucher-body":"email-credits-registerpayment-payment-body", "" + amount, concernId, SubscriptionService.AMOUNT_FORMAT.format(balance));
		builder.setGreetings(false);
		builder.setFooter(true);
		builder.setHtmlView(true);
		builder.setDefaultTemplates();
		builder.send();

		return 0;
	}
	
	public static int registerSubscription(XmlResponse xmlResponse, String concernId, String code, int quantity)
	{
		return SubscriptionService.registerSubscription(xmlResponse, concernId, code, quantity, false);
	}

	public static int registerSubscription(XmlResponse xmlResponse, String concernId, String code, int quantity, boolean activate)
	{
		String subscriptionId = null;
		try
		{
			subscriptionId = SubscriptionService.findSubscriptionCode(code);
			if(subscriptionId == null)
				return -740;
		}
		catch(Exception e)
		{
			Log.logException(e);
			return -999;
		}
		
		// With activate set, quantity is ignored and the plan replaces the current one at once
		// through activateSubscription, without sending an email.
		if(activate)
			return SubscriptionService.activateSubscription(concernId, subscriptionId);
		
		if(quantity < 1)
			return -740;
		// Each iteration goes through applySubscription. Once a stored plan is live and not
		// "default", later iterations are queued instead of replacing it. The first non-zero
		// result is returned, earlier iterations stay applied and no email is sent.
		for(int count=0 ; count<quantity ; count++)
		{
			int ret = SubscriptionService.setSubscription(concernId, subscriptionId);
			if(ret!=0)
				return ret;
		}
		
		EmailBuilder builder = new EmailBuilder(xmlResponse, TemplateLoader.loadTemplate("yobidrivetemplate"));
		builder.addRecipients(xmlResponse.getSafeManager().getOwners());
		builder.setSubjectTemplate("email-credits-registersubscription-subject", concernId);
		builder.setBodyTemplate("email-credits-registersubscription-body", code, concernId, "" + quantity);
		builder.setGreetings(false);
		builder.setFooter(true);
		builder.setHtmlView(true);
		builder.setDefaultTemplates();
		builder.send();
		
		return 0;
	}
	
	public static String findSubscriptionCode(String code)
	{
		// Subscription code should be in SMARTFOLDERS configuration
		String subscriptionId = ConfigCode.getCodeValue("SMARTFOLDERS", "currentsubscription", code);
		// An empty config value is treated the same as a missing one.
		if(subscriptionId != null && !"".equals(subscriptionId))
			return subscriptionId;
		return null;
	}
	
	public static int registerCounterChange(String concernId, String type)
	{
		if(!"PRIORTRFBYTES".equals(type) && !"TRFBYTES".equals(type) && !"REQUESTS".equals(type))
		{
			// We are only interested in -restorable- counters
			return 0;
		}
		String value = CounterStore.readGlobalCounter(concernId, type);		
			
		// Activate event limiters
		Subscription2 currentSubscription = null;
		try
		{
			currentSubscription = getCurrentSubscription(concernId);
		}
		catch(Exception e)
		{
			// Subscription info could not be loaded
			return 0;
		}
		
		// Only a blocked plan over its limit produces a log line. Nothing is changed, and every
		// path of this method returns 0.
		if(currentSubscription!=null && currentSubscription.isCurrent())
		{
			if(!currentSubscription.isWithinLimit(type, value))
			{
				if(currentSubscription.isBlocked())
				{
					Log.logWithWriter(concernId, "RegisterCounterChange on blocked Subscription", 2, null);
				}
			}
		}
		
		return 0;
	}
	
	public static int setSubscription(String concernId, String subscriptionId)
	{
		return SubscriptionService.setSubscription(concernId, subscriptionId, false);
	}

	public static int setSubscription(String concernId, String subscriptionId, boolean trial)
	{
		// The trial overload sets both withoutCredit and inPriorities to false.
		return SubscriptionService.setSubscription(concernId, subscriptionId, false, false, trial);
	}
	
	public static int setSubscription(String concernId, String subscriptionId,boolean withoutCredit, boolean inPriorities)
	{
		return SubscriptionService.setSubscription(concernId, subscriptionId, withoutCredit, inPriorities, false);
	}
	
	public static int setSubscription(String concernId, String subscriptionId, boolean withoutCredit, boolean inPriorities, boolean trial)
	{
		int ret = -999;
		try
		{
			// Any exception is logged and leaves ret at -999.
			ret = applySubscription(concernId, subscriptionId, withoutCredit, inPriorities, trial);
		}
		catch(Exception e)
		{
			Log.logException(e);
		}
		return ret;
	}
	
	/**
	 * A live non-default plan causes the new id to be queued as next, with trial unused. Otherwise
	 * the id must pass findById (-740 if unknown) and activate (-999) before replacing the
	 * current plan.
	 */
	private static int applySubscription(String concernId, String subscriptionId, boolean withoutCredit, boolean inPriorities, boolean trial)
	{
		int ret = -999;
		try
		{		
			// A stored plan whose id is "default" never blocks replacement, whatever its dates.
			Subscription2 currentSubscription = getCurrentSubscription(concernId);
			
			// If a current subscription exists and is still current
			if(currentSubscription != null && !"default".equals(currentSubscription.getId()) && currentSubscription.isCurrent())
			{
				return storeNextSubscription(concernId, subscriptionId);
			}
			
			// Load the new subscription
			Subscription2 subscription = Subscription2.findById(subscriptionId);
			if(subscription == null)
				return -740;
			else if(!subscription.activate(concernId, null))
				return -999;
			// The trial flag is set after activation and before storing, so it is saved in the
			// plan's XML.
			subscription.setTrial(trial);
			
			// Besides saving the XML, storeCurrentSubscription also updates the drive's maximum
			// size from the plan.
			if((ret=SubscriptionService.storeCurrentSubscription(concernId, subscription))!=0)
				return ret;
			
			ret = 0;
		}
		catch (Exception e) 
		{
			Log.logException(e);
		}
		return ret;
	}
	
	public static int renewSubscriptionSafely(String concernId)
	{
		int ret = -999;
		try
		{
			ret = SubscriptionService.renewSubscription(concernId);
		}
		catch(Exception e)
		{
			Log.logException(e);
		}
		return ret;
	}
	
	public static int renewSubscription(String concernId)
	{
		int ret = -999;
		try
		{		
			Subscription2 currentSubscription = getCurrentSubscription(concernId);
			
			// Nothing to renew without an expired, non-default subscription
			if(currentSubscription == null || "default".equals(currentSubscription.getId()) || currentSubscription.isCurrent())
			{
				Log.logWithWriter("RENEW-SUBSCRIPTION", "No renew required for " + concernId, 0, null);
				return 0;
			}
			else
			{
				Log.logWithWriter("RENEW-SUBSCRIPTION", "Subscription for " + concernId + " (" + currentSubscription.getId() + ") is not valid anymore (" + currentSubscription.getEndDate() + ")", 0, null);
			}
			
			// Is there an external subscription ?
			ExternalSubscription externalSubscription = ExternalSubscriptions.getExternalSubscription(DriveManager.getDrivePayer(concernId));
			String nextSubscription;
			if(externalSubscription != null && "valid".equals(externalSubscription.getOwner()))
			{
				nextSubscription = SubscriptionService.findSubscriptionCode(externalSubscription.getReference());
				if(nextSubscription == null)
				{
					Log.logError("External subscription for " + concernId + " is not valid: " + externalSubscription.getReference());
					return -740;
				}
			}
			else
			{
				// Find if a subscription is "in a queue" for the next period
				nextSubscription = SubscriptionService.parseNextSubscription(concernId);
			}
			
			if(nextSubscription == null || "".equals(nextSubscription))
				nextSubscription = "default";
				
			Log.logWithWriter("RENEW-SUBSCRIPTION", "Next subscription for " + concernId + " will be " + nextSubscription, 0, null);
			// The lapsed plan is removed before the next one is applied. If applying then fails,
			// the account is left with no current plan and the queue unchanged.
			if((ret=SubscriptionService.storeCurrentSubscription(concernId, null))!=0)
				return ret;
			
			// On success, the first queued item is popped even when the plan came from the
			// external subscription rather than the queue.
			ret = SubscriptionService.setSubscription(concernId, nextSubscription, false, true);
			if(ret == 0)
				SubscriptionService.storeNextSubscription(concernId, null);
			Log.logWithWriter("RENEW-SUBSCRIPTION", "Done for " + concernId, 0, null);
		}
		catch (Exception e) 
		{
			Log.logException(e);
		}
		return ret;
	}
	
	public static int getSubscriptionInfo(Element commandElement, XmlResponse xmlResponse)
	{
		int ret = 0;
		try
		{			
			Element getsubscriptioninfoElement = new Element("getsubscriptioninfo");
			
			String concernId = xmlResponse.getConcernId();
			
			boolean basic = false;
			String basicStr = commandElement.getAttributeValue("basic");
			if("1".equals(basicStr))
				basic = true;
			
			// Check if we should send back cost computation
			String costString = commandElement.getAttributeValue("costforupgrade");
			// A non-empty costforupgrade attribute switches to a cost quote. The current plan's
			// cost is refunded and the new plan's cost added: current 10 and new 25 give a total
			// of "15.00".
			if(costString==null)
				costString = "";
			if(!"".equals(costString))
			{
				double totalCost = 0;
				Element costforupgradeElement = new Element("costforupgrade");
				Subscription2 currentSubscription = getCurrentSubscription(concernId);
				if(currentSubscription!=null)
				{
					Element refundCurrent = new Element("detail");
					refundCurrent.setAttribute("type", "refundcurrent");
					refundCurrent.setText(AMOUNT_FORMAT.format(currentSubscription.getCost()));
					costforupgradeElement.addContent(refundCurrent);
					// Refund for current subscription
					totalCost -= currentSubscription.getCost();
				}
				
				// Add cost of new subscription
				Subscription2 newSubscription = Subscription2.findById(costString);
				if(newSubscription == null)
					return -740;
				Element buyNew = new Element("detail");
				buyNew.setAttribute("type", "buynew");
				buyNew.setText(AMOUNT_FORMAT.format(newSubscription.getCost()));
				costforupgradeElement.addContent(buyNew);
				totalCost += newSubscription.getCost();

				Element totalCostForUpgradeElement = new Element("detail");
				totalCostForUpgradeElement.setAttribute("type", "total");
				totalCostForUpgradeElement.setText(AMOUNT_FORMAT.format(totalCost));
				costforupgradeElement.addContent(totalCostForUpgradeElement);
				
				if(currentSubscription!=null)
				{
					Element startElement = new Element("detail");
					startElement.setAttribute("type", "start");
					startElement.setText(currentSubscription.getStartDate());
					costforupgradeElement.addContent(startElement);
					Element endElement = new Element("detail");
					endElement.setAttribute("type", "end");
					endElement.setText(currentSubscription.getEndDate());
					costforupgradeElement.addContent(endElement);
				}

				getsubscriptioninfoElement.addContent(costforupgradeElement);
			}
			else
			{			
				Subscription2 currentSubscription = getCurrentSubscription(concernId);
				if(currentSubscription!=null)
				{
					// Usage is recorded into the plan before it is serialized. basic="1" limits
					// the response to this plan element.
					currentSubscription.recordUsage(xmlResponse, concernId);
					getsubscriptioninfoElement.addContent(currentSubscription.toElement());
				}
				
				if(!basic)
				{
					Element nextSubscriptionElement = new Element("nextsubscription");
					String nextSubscription = parseNextSubscription(concernId);
					if(nextSubscription != null && !"".equals(nextSubscription))
					{
						nextSubscriptionElement.setText(nextSubscription);
						getsubscriptioninfoElement.addContent(nextSubscriptionElement);
					}
					getsubscriptioninfoElement.addContent(Subscription2.fetchSubscriptionsXml().detach());
					EzcUtils.addChildElement(getsubscriptioninfoElement, "credits", SubscriptionService.formatCreditBalance(concernId));
					EzcUtils.addChildElement(getsubscriptioninfoElement, "creditsraw", "" + SubscriptionService.getCreditBalance(concernId));
					EzcUtils.addChildElement(getsubscriptioninfoElement, "buycreditsurl", ConfigCode.getCodeValue("SMARTFOLDERS", "buycreditsurl"));
				}
			}
			xmlResponse.addCommandResponse(getsubscriptioninfoElement);
		}
		catch (Exception e) 
		{
			Log.logException(e);
		}
		// Exceptions are only logged, so this method returns 0 in those cases and also when the
		// response was never added.
		return ret;
	}
	
	public static int getUsageDetail(XmlResponse xmlResponse)
	{
		int ret = 0;
		try
		{			
			String concernId = xmlResponse.getConcernId();
			Element getusagedetailElement = new Element("getusagedetail");
			// getDeltasElement catches its own errors, so a read failure yields an empty or
			// partial "deltas" element and still returns 0.
			getusagedetailElement.addContent(getDeltasElement(concernId));
			xmlResponse.addCommandResponse(getusagedetailElement);
		}
		catch (Exception e) 
		{
			Log.logException(e);
		}
		return ret;
	}
	
	public static Subscription2 getCurrentSubscription(String concernId)
	{
		String currentSubscriptionValue = ConfigCode.getCodeValue(concernId, "currentsubscription");
		// The stored XML is parsed into a Subscription2. A missing or empty value gives null,
		// which callers treat as no plan.
		if(currentSubscriptionValue != null && !"".equals(currentSubscriptionValue))
			return new Subscription2(currentSubscriptionValue);
		else
			return null;
	}
	
	public static String getNextSubscription(String concernId)
	{
		return ConfigCode.getCodeValue(concernId, "nextsubscription");
	}

	private static String parseNextSubscription(String concernId)
	{
		try
		{
			String nextSubscriptionValue = ConfigCode.getCodeValue(concernId, "nextsubscription");
			if(nextSubscriptionValue ==null || "".equals(nextSubscriptionValue))
				return null;
			// Only the first queued id is returned, and any failure gives null.
			String[] nextSubscriptions = EzcUtils.splitItems(nextSubscriptionValue);
			if(nextSubscriptions==null || nextSubscriptions.length<=0)
				return null;
			return nextSubscriptions[0];
		}
		catch(Exception e)
		{
			return null;
		}		
	}

	private static int storeCurrentSubscription(String concernId, Subscription2 newSubscription)
	{
		try
		{		
			if(newSubscription==null)
			{
				// A null plan removes the code entirely, which callers use to clear the current
				// plan.
				return ConfigCode.remove(concernId, "codes", "currentsubscription", null);
			}
			
			// Set max size for this concernId
			long concernMaxSize = -1;
			try
			{
				String maxSize = newSubscription.getMaxSize();
				if(maxSize==null)
					maxSize = "";
				if("**UNLIMITED**".equals(maxSize))
					concernMaxSize = Long.MAX_VALUE;
				else if(!"".equals(maxSize))
					concernMaxSize = Long.parseLong(maxSize);
			}
			catch(Exception e)
			{
				Log.logException(e);
			}
			// The size limit is applied before the code is saved, so a failed save still leaves
			// the new limit in place.
			DrivePreferences.getInstanceFor(concernId).setMaxSize(concernMaxSize);
			return ConfigCode.saveCode(concernId, "currentsubscription", newSubscription.toXmlString());
		}
		catch(Exception e)
		{
			return -999;
		}
	}
	
	private static int storeNextSubscription(String concernId, String newSubscriptionId)
	{
		try
		{
			// "**DELETED**" clears the whole queue. A null id drops only the first item, so a
			// queue of a then b becomes b, and an empty queue is saved as "".
			if("**DELETED**".equals(newSubscriptionId))
			{
				return ConfigCode.remove(concernId, "codes", "nextsubscription", null);
			}
			
			String set = null;
			
			String nextSubscriptionValue = ConfigCode.getCodeValue(concernId, "nextsubscription");
			// If null -> remove (first) item
			if(newSubscriptionId == null)
			{
				if(nextSubscriptionValue !=null && !"".equals(nextSubscriptionValue))
					set = EzcUtils.joinItemsExceptFirst(nextSubscriptionValue);
				else
					set = "";
			}
			else
			{
				// A new id starts the list when none exists, otherwise it goes through
				// addItemUnique.
				if(nextSubscriptionValue ==null || "".equals(nextSubscriptionValue))
					set = newSubscriptionId;
				else
					set = EzcUtils.addItemUnique(nextSubscriptionValue, newSubscriptionId, true);
			}
			return ConfigCode.saveCode(concernId, "nextsubscription", set);
		}
		catch(Exception e)
		{
			return -999;
		}
	}
	
    private static double updateAccountBalance(String concernId, double amount, String message) throws Exception
    {
    	double previousBalance = 0;
    	
    	StoreEntry entry = new StoreEntry();
    	entry.setKey(SubscriptionService.creditKey(concernId));
    	
    	// An absent entry starts from 0, but unparseable stored data throws, so a corrupt balance
    	// is never overwritten.
    	if(StorageLocator.getStorage().readEncrypted(Container.SYSTEM, entry, null))
    	{
   			try
   			{
		    	String data = entry.getData();
		    	if(data != null && !"".equals(data))
		    		previousBalance = Double.parseDouble(data);
   			}
   			catch(Exception e)
   			{
   				Log.logException(e);
   				throw new Exception("Unable to read previous account value!");
   			}
    	}
    	
		// The new balance is the previous one plus the signed amount: 12.5 plus 10 gives 22.5, and
		// a negative amount subtracts.
		Double newBalance = new Double(previousBalance + amount);
		boolean writeDone = false;
		// Retries the putIfNotObsolete call until it returns true or fastBackoff.advance() returns false.
		// The data is set again before each attempt.
		for(FastBackoff fastBackoff = new FastBackoff() ; fastBackoff.advance() && !writeDone ; writeDone = StorageLocator.getStorage().putIfNotObsolete(Container.SYSTEM, entry, null))
		{
			entry.setData(newBalance.toString());
		}
		
		// The history entry is written whether or not the balance write succeeded, and its own
		// failure is ignored here.
		SubscriptionService.recordAccountDelta(concernId, amount, message);
		
    	if(writeDone)
    		return newBalance;
    	
    	throw new Exception("Unable to update account value");    	
    }
    
    private static int recordAccountDelta(String concernId, double amount, String message)
    {
    	int ret = -999;
    	try
    	{
    		StoreOptions options = StoreOptions.create(true);
    		BTreeStore bTree = BTreeFactory.open(options, Container.SYSTEM, SubscriptionService.historyKey(concernId));
    		String currentDate = EzcUtils.currentTimestampWithMillis(true);
			// Zero or negative amounts are typed "OUT", and the stored amount is always the
			// absolute value: -4.5 with reason "PMT" becomes "OUT///4.5///PMT".
			bTree.insert(options, currentDate, new AccountDelta(amount>0?"IN":"OUT", Math.abs(amount), message).toString());
			ret = 0;
    	}
    	catch(Exception e)
    	{
    		Log.logExceptionFor(e, concernId);
    	}
    	return ret;
    }
    
    private static int sendExpiryWarning(String concernId, Subscription2 subscription, String date, long daysBeforeExpiry)
    {
		XmlResponse xmlResponse = new XmlResponse(concernId);
		EmailBuilder builder = new EmailBuilder(xmlResponse, TemplateLoader.loadTemplate("yobidrivetemplate"));
		ArrayList<String> recipients = xmlResponse.getSafeManager().getOwners();
		Date parsedDate = EzcUtils.parseDate(date);
		// The end date is reformatted as day, month and year for the email body, and this method
		// returns 0 in every path.
		String formatedDate = EzcUtils.formatDayMonthYear(parsedDate);
		builder.addRecipients(recipients);
		builder.setSubjectTemplate(subscription.isTrial()?"email-credits-subscriptionwarning-trial-subject":"email-credits-subscriptionwarning-subject", "" + daysBeforeExpiry, "" + concernId);
		builder.setBodyTemplate(subscription.isTrial()?"email-credits-subscriptionwarning-trial-body":"email-credits-subscriptionwarning-body", concernId, formatedDate);
		builder.setGreetings(false);
		builder.setFooter(true);
		builder.setHtmlView(true);
		builder.setDefaultTemplates();
		builder.send();
		return 0;
    }
    
    public static int checkExpiry(String concernId)
    {
    	return checkExpiryAndWarn(concernId);
    }
    
	public static int checkExpiryAndWarn(String concernId)
	{
		Subscription2 subscription = null;
		try
		{
			subscription = getCurrentSubscription(concernId);
		}
		catch(Exception e)
		{
			// No expiry raised
			return 0;
		}
		
		// Only a current, non-default subscription can expire
		if(subscription==null || "default".equals(subscription.getId()) || !subscription.isCurrent())
			return 0;
		
		// Check if a next subscription is already set and valid -> do not worry
		String nextSubscription = parseNextSubscription(concernId);
		if(nextSubscription!=null && !"".equals(nextSubscription))
			return 0;
		
		try
		{
			// Is there a valid external account ? if it is the case we do not worry either
			ExternalSubscription externalSubscription = ExternalSubscriptions.getExternalSubscription(DriveManager.getDrivePayer(concernId));
			if(externalSubscription != null && "valid".equals(externalSubscription.getOwner()))
				return 0;
		}
		catch(Exception e)
		{
			Log.logException(e);
			return -999;
		}
		
		String endDate = subscription.getEndDate();
		Date endDateVal = EzcUtils.parseDate(endDate);
		Date today = EzcUtils.parseDate(EzcUtils.currentTimestamp());
		// Whole days until the end date
		final long daysBeforeExpiry = (endDateVal.getTime() - today.getTime()) / 86400000L;
		
		// Not interested with > 60 days
		if(daysBeforeExpiry > 60)
			return 0;
		else
		{
			// 15 to 60 days uses marker "30", 2 to 14 uses "15", and 0 to 1 uses "2". Negative
			// values send nothing. Each marker is tied to the end date, so a renewed plan with a
			// new end date gets fresh warnings.
			if(daysBeforeExpiry >= 15)
			{
				if(!warningAlreadySent(concernId, endDate, "30"))
				sendExpiryWarning(concernId, subscription, endDate, daysBeforeExpiry);
			}
			else if(daysBeforeExpiry >=2)
			{
				if(!warningAlreadySent(concernId, endDate, "15"))
				sendExpiryWarning(concernId, subscription, endDate, daysBeforeExpiry);				
			}
			else if(daysBeforeExpiry >=0)
			{
				if(!warningAlreadySent(concernId, endDate, "2"))
				sendExpiryWarning(concernId, subscription, endDate, daysBeforeExpiry);
			}
		}
		return 0;
	}
	
	private static boolean warningAlreadySent(String concernId, String endDate, String numDaysBeforeExpiry)
	{
		boolean alreadySent = false;
		// Warning markers use "CRD:::<id>:::WRN", a different key from the balance key "CRD:<id>".
		String key = "CRD" + ":::" + concernId + ":::WRN";
    	StoreEntry entry = new StoreEntry();
    	entry.setKey(key);
		try
		{
			// The marker looks like "30:<endDate>", and the stored list is matched as a plain
			// substring.
			String check = numDaysBeforeExpiry + ":" + endDate;
			
			String data = "";
			if(StorageLocator.getStorage().get(Container.SYSTEM, entry))
				data = entry.getData();
			if(data == null)
				data = "";
			if(data.indexOf(check) >= 0)
				return true;
			
    		// The marker is saved before the email is sent, so a later failed send is not retried.
    		// Storage errors are logged and return false, which lets the warning be sent.
    		data = EzcUtils.addItem(data, check);
	    	entry.setData(data);
			StorageLocator.getStorage().write(Container.SYSTEM, entry);
		}
		catch(Exception e)
		{
			Log.logException(e);
		}
		return alreadySent;
	}

    private static Element getDeltasElement(String concernId)
    {
		Element deltasElement = new Element("deltas");
    	try
    	{
    		StoreOptions options = StoreOptions.createDefault();
    		BTreeStore bTree = BTreeFactory.open(options, Container.SYSTEM, SubscriptionService.historyKey(concernId));
    		List<Map.Entry<String, String>> items = bTree.listAll(options);
    		for(Map.Entry<String, String> item : items)
    		{
    			// Each stored value is decoded from AccountDelta's "///" form. The tree key, a
    			// timestamp, becomes the date.
    			AccountDelta delta = new AccountDelta(item.getValue());
    			Element accountDeltaElement = new Element("delta");
    			EzcUtils.addChildElement(accountDeltaElement, "date", item.getKey());
    			EzcUtils.addChildElement(accountDeltaElement, "type", delta.getType());
    			EzcUtils.addChildElement(accountDeltaElement, "value", new Double(delta.getAmount()).toString());
    			EzcUtils.addChildElement(accountDeltaElement, "reason", delta.getReason());
    			deltasElement.addContent(accountDeltaElement);
    		}
    	}
    	catch(Exception e)
    	{
    		Log.logExceptionFor(e, concernId);
    	}
    	return deltasElement;
    }
	
    private static String keyWithSuffix(String key, String suffix)
    {
    	// A null or empty suffix returns the key alone. Otherwise a colon joins them, e.g.
    	// "PMT:x".
    	if(suffix == null || "".equals(suffix))
    		return key;
    	return key + ":" + suffix;
    }
	private static String creditKey(String concernId){
		return "CRD" + ":" + concernId;
	}
	private static String historyKey(String concernId) {
		return "DHI" + ":" + concernId;
	}


	
	public static boolean isSubscriptionExpired(String concernId) {
		boolean subscriptionExpired = false;
		
		// Get principal USER account in case this concern is a drive/device Id
		String accountId = DriveManager.getDriveOwnerId(concernId);
		if (accountId == null)
			return false;
		
		// The account counts as expired when it has no current plan at all, or when its credit
		// balance is below zero (for example -0.01).
		if (SubscriptionService.getCurrentSubscription(accountId) == null ||
				(	SubscriptionService.getCurrentSubscription(accountId) != null && SubscriptionService.getCreditBalance(accountId) < 0.0)) {
			subscriptionExpired = true;
		}

		return subscriptionExpired;
	}


	public static int cancelSubscription(String accountId){
		try{
			Subscription2 subscription = SubscriptionService.getCurrentSubscription(accountId);
			if(subscription != null){
				int ret;
				// Only the current plan code is removed here. Any exception returns -999 before
				// the queue is touched.
				if((ret=SubscriptionService.storeCurrentSubscription(accountId, null)) != 0){
					return ret;
				}	
			}
		}catch(Exception e){
			Log.logException(e);
			return -999;
		}

		String nextSubscriptions = SubscriptionService.parseNextSubscription(accountId);
		// The queue is cleared only when it has a first item, through the "**DELETED**" marker.
		if( nextSubscriptions != null && !"".equals(nextSubscriptions)){
			return SubscriptionService.storeNextSubscription(accountId,"**DELETED**"); 
		}
		return 0;

	}

	public static int activateSubscription(String accountId, String reference){
		int ret = -999;
		try{		
			// Load the new subscription
			Subscription2 subscription = Subscription2.findById(reference);
			if(subscription == null)
				return -740;
			else if(!subscription.activate(accountId, null))
				return -999;
			
			if((ret=SubscriptionService.storeCurrentSubscription(accountId, subscription))!=0){
				return ret;
			}
			ret = 0;
		}
		catch (Exception e) {
			Log.logException(e);
		}
		return ret;
	}

	/**
	 * Only checks that the id exists, not activate, before appending it to the queue.
	 */
	public static int scheduleNextSubscription(String accountId, String reference){
		int ret = -999;
		try{	
			
			Subscription2 subscription = Subscription2.findById(reference);
			if(subscription == null){
				return -740;
			}		
			// The id is queued even when no current plan exists. renewSubscription reads the queue
			// only after a non-default current plan has lapsed.
			int tmpRet = SubscriptionService.storeNextSubscription(accountId, reference);
			if(tmpRet != 0){
				return tmpRet;
			}
			ret = 0;
		}
		catch (Exception e) {
			Log.logException(e);
		}
		return ret;
	}
	
}

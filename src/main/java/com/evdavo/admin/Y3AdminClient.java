/*
 * Command-line administration tool: it declares its options with Apache Commons CLI, loads the
 * ring configuration named by -cfg, checks that the key-value storage is ready, and then runs the
 * requested command. The command options are checked one after another in a fixed order. Each
 * branch hands its option values to AdminTools or another storage helper and then ends the JVM
 * through exit(), so at most one of those branches completes. The -c and -inline branches build or
 * read an XML request, POST it to the configured backend servlet through postBody, and print the
 * reply through printResponse. -stresstree runs a concurrent BTree insert test through
 * runStressTest.
 */
package com.evdavo.admin;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.storage.btree2.BTree;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.btree.BTreeStore;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.plugin.RemotePluginStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Holds only static members; main does the dispatch and the private helpers do help printing,
 * exiting, HTTP posting and response formatting.
 */
public class Y3AdminClient {
	
	/**
	 * Parses argv, loads configuration and runs one command. Any exception thrown while parsing or
	 * running a command ends with its message printed and exit code 0.
	 */
	public static void main(String[] argv) {
		Options options = new Options();

	    // -d carries the drive id that many commands read with getOptionValue("d"); when it is
	    // absent they receive null.
	    Option driveOption = new Option("d", "drive", true, "Drive ID");
	    Option useridOption = new Option("userid", "userid", true, "User ID or eMail, for PEM reinit");
	    Option cOption = new Option("c", "cmd", true, "Play a remote command");
	    Option classOption = new Option("class", true, "Processing class of the remote command, used in conjonction with -c");
	    Option userlistOption = new Option("userlist", "userlist", false, "Display user list");
	    Option drivelistOption = new Option("drivelist", "drivelist", false, "Display drive list");
	    Option setcreditOption = new Option("setcredit", true, "Set drive paid credit");
	    Option setgiftOption = new Option("setgift", true, "Set drive gift credit");
	    Option msgOption = new Option("msg", "message", true, "Set message");
	    Option rmsgOption = new Option("rmsg", "removemessage", false, "Set message");
	    Option dumptreeOption = new Option("dumptree", true, "Dump a tree index given with its bootstrap key");
	    Option getcreditOption = new Option("getcredit", false, "Get drive credit");
	    Option dumpindexOption = new Option("dumpindex", "dumpindex", true, "Dump folder index by cid");
	    Option dumpindexbypathOption = new Option("dumpindexbypath", "dumpindexbypath", true, "Dump folder index by path");
	    Option getconcernOption = new Option("getconcern", "getconcern", true, "Get raw concern by cid");
	    Option getconcernbypathOption = new Option("getconcernbypath", true, "Get raw concern by path");
	    Option gcOption = new Option("gc", "globalcounters", false, "Display global counters");
	    Option gc2Option = new Option("gc2", true, "Display global usage of system");
	    // With an optional argument, -gc2 may be given alone, in which case null reaches
	    // AdminTools.showUserDetails.
	    gc2Option.setOptionalArg(true);
	    Option gc3Option = new Option("gc3", false, "Display global usage per user as a csv");
	    Option blacklistaddOption = new Option("blacklistadd", true, "Add a value (of the form name@domain.com or @domain.com) to the email black list");
	    Option whitelistaddOption = new Option("whitelistadd", true, "Add a value (of the form name@domain.com or @domain.com) to the email white list");
	    Option blacklistOption = new Option("blacklist", false, "Show the content fo the email black list");
	    Option whitelistOption = new Option("whitelist", false, "Show the content fo the email white list");
	    Option blacklistremOption = new Option("blacklistrem", true, "Remove a value (of the form name@domain.com or @domain.com) from the email black list");
	    Option whitelistremOption = new Option("whitelistrem", true, "Remove a value (of the form name@domain.com or @domain.com) from the email whte list");
	    Option paymentlistOption = new Option("paymentlist", false, "Display payments list");
	    Option subscriptionlistOption = new Option("subscriptionlist", false, "Display the list of existing subscriptions (read from configuration)");
	    Option subscriptionchangeOption = new Option("subscriptionchange", true, "Change the subscription of the given drive, credits of the drive WILL be removed accordingly **USE WITH CAUTION**");
	    Option subscriptionsetOption = new Option("subscriptionset", true, "Directly set the subscription for the given drive without removing credits (transparent operation for the user)");
	    Option subscriptionsetnextOption = new Option("subscriptionsetnext", true, "Directly set the next subscription for the given drive (transparent operation for the user)");
	    Option subscriptionstatusOption = new Option("subscriptionstatus", false, "Display the current subscripiton status of the drive");
	    // This option and its value and validity companions are outside the exclusive command
	    // group, so they can be combined with other options.
	    Option vouchercreateOption = new Option("vouchercreate", false, "Create a new voucher, use in conjonction with vouchervalue [and vouchervalidity]");
	    Option vouchervalueOption = new Option("vouchervalue", true, "Define the value of a voucher, to be used in conjonction with vouchercreate");
	    Option vouchervalidityOption = new Option("vouchervalidity", true, "Define the validity period (in days) of a voucher, to be used in conjonction with vouchercreate");
	    Option sendy3keyOption = new Option("sendy3key", true, "Send his Y3 key to the specified user");
	    Option getkeyOption = new Option("getkey", true, "Display the raw value of the given key");
	    Option migratemountsOption = new Option("migratemounts", false, "Migrates old mounting points to the new formats");
	    Option deletekeyOption = new Option("deletekey", true, "Delete the given key");
	    // Needs -putfile or -puttext as well; which one is used is decided in the putkey branch of
	    // main.
	    Option putkeyOption = new Option("putkey", true, "Set the value of the given key, used in conjonction with -putfile. E.g. -put MyKey -putfile mydump.bin");
	    Option putfileOption = new Option("putfile", true, "Name of the file containing the binary data to be injected in key, used in conjonction with -putkey");
	    Option puttextOption = new Option("puttext", true, "Raw string to store in the key, used in conjonction with -putkey");
	    Option cfgOption = new Option("cfg", "config", true, "Path to ring access configuration file such as YobiFSProxy.cfg.xml");
	    Option inlineOption = new Option("inline", "inline", false, "Input an inline command");
	    Option addpluginOption = new Option("addplugin", "addplugin", true, "Upload a .class plugin file");
	    
	    Option hOption = new Option("h", "help", false, "Print help");
	    Option noxmlOption = new Option("noxml", "noxml", false, "Do not try to format the result as an XML String");

	    Option stresstreeOption = new Option("stresstree", false, "Run a stress test on BTrees");
	    
	    // The drive target comes from -d, and ALL is the broadcast value named in the help text.
	    Option mailOption = new Option("mail", "sendmail", true, "Sends a mail from a team, use -drive ALL for broadcast. e.g. -sendmail \"message\" -drive ALL -team Support");
	    Option teamOption = new Option("team", "team", true, "For mail sending: team name");

	    Option setkeypemOption = new Option("setkeypem", "setkeypem", true, "Give path to PEM file as input");
	    Option reinitkeypemOption = new Option("reinitkeypem", "reinitkeypem", true, "Give path to .ybd  file as output");

	    Option queuestatusOption = new Option("queuestatus", true, "Display the status of the given queue");
	    
	    Option userdrivelistOption = new Option("userdrivelist", true, "Display the list of drives of a given user");
	    Option userkeyslistOption = new Option("userkeyslist", true, "Display the list of keys of a given user");

	    Option deleteuserkeysOption = new Option("deleteuserkeys", true, "**WARNING** Delete all the master safe manager info for this user -> "
	    				+ "he will loose all its keys and will need to be programmed again to access strongrooms.");

	    Option subvouchercreateOption = new Option("subvouchercreate", false, "Create a new subscription voucher, use in conjonction with subvouchertype, subvoucherduration, subvoucherdrive [and subvouchervalidity]");
	    Option subvouchertypeOption = new Option("subvouchertype", true, "Define the subscription type inside the voucher, to be used in conjonction with subvouchercreate");
	    Option subvoucherdurationOption = new Option("subvoucherduration", true, "Define the subscription duration (in month) of a voucher, to be used in conjonction with subvouchercreate");
	    Option subvoucherdriveOption = new Option("subvoucherdrive", true, "Define the subscription target drive of a voucher, to be used in conjonction with subvouchercreate");
	    Option subvouchervalidityOption = new Option("subvouchervalidity", true, "Define the subscription validity (in days) of a voucher, to be used in conjonction with subvouchercreate");

	    Option dumpcidOption = new Option("dumpcid", true, "Cid of concern to dump");	    

	    Option openidstatusOption = new Option("openidstatus", true, "Check the status for the given openid identifier");	    
	    Option dumpcntOption = new Option("dumpcnt", false, "Dump drive indexes");	    
	    Option deleteuserOption = new Option("deleteuser", true, "Delete the given user");	    
	    Option resyncsizeOption = new Option("resyncsize", true, "Resync the size of drive");	    
	    
	    Option testemailOption = new Option("testemail", false, "Test email sending");
	    Option toOption = new Option("to", true, "Recipients");
	    Option fromOption = new Option("from", true, "Sender");
	    Option replyOption = new Option("reply", true, "Reply to");
	    Option subjectOption = new Option("subject", true, "Subject");
	    Option bodyhtmlOption = new Option("bodyhtml", true, "HTML body (path to file)");
	    Option bodytextOption = new Option("bodytext", true, "Plain text body (path to file)");
	    
	    
	    // Setting the type to File lets getParsedOptionValue("addplugin") return a File built from
	    // the argument, which the addplugin branch casts directly.
	    addpluginOption.setType(File.class);
	    
	    // Only options registered here, or through the group below, are recognised; the parser
	    // rejects any other flag as unknown.
	    options.addOption(driveOption);
	    options.addOption(useridOption);
	    options.addOption(setkeypemOption);

	    options.addOption(msgOption);
	    options.addOption(mailOption);
	    options.addOption(teamOption);
	    options.addOption(rmsgOption);
	    options.addOption(dumpindexOption);
	    options.addOption(dumpindexbypathOption);
	    options.addOption(blacklistaddOption);
	    options.addOption(whitelistaddOption);
	    options.addOption(blacklistremOption);
	    options.addOption(whitelistremOption);
	    options.addOption(blacklistOption);
	    options.addOption(whitelistOption);
	    options.addOption(paymentlistOption);
	    options.addOption(setcreditOption);
	    options.addOption(setgiftOption);
	    options.addOption(getcreditOption);
	    options.addOption(addpluginOption);
	    options.addOption(cOption);
	    options.addOption(classOption);
	    options.addOption(userlistOption);
	    options.addOption(drivelistOption);
	    options.addOption(gcOption);
	    options.addOption(gc2Option);
	    options.addOption(gc3Option);
	    options.addOption(cfgOption);
	    options.addOption(getconcernOption);
	    options.addOption(getconcernbypathOption);
	    options.addOption(hOption);
	    options.addOption(subscriptionlistOption);
	    options.addOption(subscriptionchangeOption);
	    options.addOption(subscriptionsetOption);
	    options.addOption(subscriptionsetnextOption);	    
	    options.addOption(noxmlOption);
	    options.addOption(inlineOption);
	    options.addOption(stresstreeOption);
	    options.addOption(sendy3keyOption);
	    options.addOption(queuestatusOption);
	    options.addOption(vouchercreateOption);
	    options.addOption(vouchervalueOption);
	    options.addOption(vouchervalidityOption);
	    options.addOption(getkeyOption);	    
	    options.addOption(deletekeyOption);
	    options.addOption(dumptreeOption);
	    options.addOption(migratemountsOption);
	    options.addOption(putkeyOption);
	    options.addOption(putfileOption);
	    options.addOption(puttextOption);
	    options.addOption(userdrivelistOption);
	    options.addOption(userkeyslistOption);
	    options.addOption(deleteuserkeysOption);
	    options.addOption(subscriptionstatusOption);
	    options.addOption(subvouchercreateOption);
	    options.addOption(subvoucherdriveOption);
	    options.addOption(subvoucherdurationOption);
	    options.addOption(subvouchertypeOption);
	    options.addOption(subvouchervalidityOption);
	    options.addOption(dumpcidOption);
	    options.addOption(dumpcntOption);

	    options.addOption(openidstatusOption);
	    options.addOption(deleteuserOption);
	    options.addOption(resyncsizeOption);
	    
	    options.addOption(bodyhtmlOption);
	    options.addOption(bodytextOption);
	    options.addOption(fromOption);
	    options.addOption(testemailOption);
	    options.addOption(replyOption);
	    options.addOption(subjectOption);
	    options.addOption(toOption);
	    
	    // Options in one group are mutually exclusive. Passing two of them, for example -userlist
	    // and -drivelist, makes parse throw, and the catch at the end of main prints the message.
	    OptionGroup commandGroup = new OptionGroup();
	    commandGroup.addOption(cOption);
	    commandGroup.addOption(userlistOption);
	    commandGroup.addOption(drivelistOption);
	    commandGroup.addOption(gcOption);
	    commandGroup.addOption(gc2Option);
	    commandGroup.addOption(gc3Option);
	    commandGroup.addOption(getconcernOption);

	    commandGroup.addOption(dumpindexOption);
	    commandGroup.addOption(dumpindexbypathOption);
	    commandGroup.addOption(getconcernbypathOption);
	    commandGroup.addOption(blacklistaddOption);
	    commandGroup.addOption(whitelistaddOption);
	    commandGroup.addOption(blacklistremOption);
	    commandGroup.addOption(whitelistremOption);
	    commandGroup.addOption(whitelistOption);
	    commandGroup.addOption(blacklistOption);
	    commandGroup.addOption(paymentlistOption);	    
	    commandGroup.addOption(setcreditOption);
	    commandGroup.addOption(setgiftOption);
	    commandGroup.addOption(getcreditOption);
	    commandGroup.addOption(addpluginOption);
	    commandGroup.addOption(hOption);
	    commandGroup.addOption(inlineOption);
	    commandGroup.addOption(msgOption);
	    commandGroup.addOption(rmsgOption);
	    commandGroup.addOption(stresstreeOption);
	    commandGroup.addOption(subscriptionlistOption);
	    commandGroup.addOption(subscriptionstatusOption);
	    commandGroup.addOption(subscriptionchangeOption);	    
	    commandGroup.addOption(subscriptionsetOption);
	    commandGroup.addOption(subscriptionsetnextOption);	    
	    commandGroup.addOption(sendy3keyOption);
	    commandGroup.addOption(queuestatusOption);
	    commandGroup.addOption(getkeyOption);
	    commandGroup.addOption(deletekeyOption);
	    commandGroup.addOption(dumptreeOption);
	    commandGroup.addOption(migratemountsOption);
	    commandGroup.addOption(putkeyOption);
	    commandGroup.addOption(setkeypemOption);
	    // reinitkeypemOption is never added to options on its own; it becomes parseable only
	    // because addOptionGroup below registers every group member.
	    commandGroup.addOption(reinitkeypemOption);
	    commandGroup.addOption(userdrivelistOption);
	    commandGroup.addOption(userkeyslistOption);
	    commandGroup.addOption(deleteuserkeysOption);
	    commandGroup.addOption(dumpcidOption);
	    commandGroup.addOption(openidstatusOption);
	    commandGroup.addOption(deleteuserOption);
	    commandGroup.addOption(resyncsizeOption);

	    // Registering the group also registers all of its options with options, as non-required
	    // entries.
	    options.addOptionGroup(commandGroup);

	    
	    GnuParser parser = new GnuParser();
	    CommandLine line;

        // Stays null until the configuration is loaded; the -c and -inline branches append the
        // servlet path to it.
        String testurl = null;
        String cmdServletUrl = "EzcDirectWorkflowServlet";
	    
        //Initlialize log4J  
        BasicConfigurator.configure();

        // The log4j root logger is set to ERROR after the basic console configuration, so library
        // logging below that level is not shown alongside command output.
        Logger.getRootLogger().setLevel( Level.ERROR );
        Log.enableDebug();
        Log.setLogLevel(0);

        
	    try {
	        // Throws ParseException for unknown options, missing arguments or group conflicts; the
	        // outer catch handles it.
	        line = parser.parse(options, argv);

	        // Help is checked before -cfg, so -h works without a configuration file.
	        if(line.hasOption("h")) {
	        	printHelpAndExit(options, 0);
	        }
        	
	        // Every command needs the configuration. Without -cfg the tool prints the help text
	        // and exits with code 0, not an error code.
	        if(!line.hasOption("cfg")) {
	            System.out.println("Missing parameter: cfg");
	        	printHelpAndExit(options, 0);
	        } else {	        
	            ConfigCode.loadConfig(line.getOptionValue("cfg"));
	            // Exits if the storage is invalid: isReady() is false when the store is not usable
	            KVStorage mkey = StorageLocator.getStorage();
	            if (!mkey.isReady()) {
	                exit(1);		    	        	
	            }
	            // Runs only after the storage readiness check has passed and before any command
	            // branch.
	            EzcUtils.ensureInitialized();
	            // Server base URL for -c and -inline (setting backendurl, e.g. http://localhost:8080/)
	            testurl = ConfigCode.getBackendUrl();
	        }

	        // Only the -c and -inline branches read this flag, through printResponse.
	        boolean prettyXML = true;
		    if(line.hasOption("noxml")) {
		    	prettyXML = false;		    
		    }
    
		    // This branch has no exit call, so after sending the mail main goes on checking the
		    // remaining options and finally reaches the exit(0) at the end.
		    if (line.hasOption("mail")) {
		    	String target = line.getOptionValue("d");
		    	// A missing -d stops the tool with code 1 before anything is sent; team may still
		    	// be null.
		    	if(target == null) {
		            System.err.println("***Missing drive id or ALL***");
		    	    exit(1);		    	        	
		    	}
			    String mailbody = line.getOptionValue("mail");
			    String team = line.getOptionValue("team");
			    AdminTools.sendDriveMail(target, mailbody, team);
		    }

		    // Values for options that were not given reach AdminTools.sendHtmlEmail as null.
		    if (line.hasOption("testemail")) {
			    String to = line.getOptionValue("to");
			    String from = line.getOptionValue("from");
			    String reply = line.getOptionValue("reply");
			    String subject = line.getOptionValue("subject");
			    String bodyhtml = line.getOptionValue("bodyhtml");
			    String bodytext = line.getOptionValue("bodytext");
			    AdminTools.sendHtmlEmail(to, from, reply, subject, bodyhtml, bodytext);
		        exit(0);
		    }

		    // From here on, each branch calls exit after its command. A command earlier in this
		    // chain is therefore the only one run, even though -vouchercreate, -subvouchercreate
		    // and -testemail are outside the exclusive group.
		    if (line.hasOption("userlist")) {
	        	AdminTools.listMigrationStatus();
	        	exit(0);
		    }

		    if (line.hasOption("openidstatus")) {
		    	String openId = line.getOptionValue("openidstatus");
		    	AdminTools.showPairing(openId);
		    	exit(0);
		    }

		    if (line.hasOption("migratemounts")) {
		    	AdminTools.migrateMountPoints();
		    	exit(0);
		    }

		    if (line.hasOption("resyncsize")) {
		    	String driveId = line.getOptionValue("resyncsize");
		    	AdminTools.resyncDriveSize(driveId);
		    	exit(0);
		    }

		    if (line.hasOption("userdrivelist")) {
		    	String userId = line.getOptionValue("userdrivelist");
		    	AdminTools.showDriveOwners(userId);
		    	exit(0);
		    }

		    if (line.hasOption("userkeyslist")) {
		    	String userId = line.getOptionValue("userkeyslist");
		    	AdminTools.showUserKeys(userId);
		    	exit(0);
		    }

		    if (line.hasOption("drivelist")) {
	        	AdminTools.listDriveOwners();
	        	exit(0);
		    }

		    if (line.hasOption("gc")) {
	        	AdminTools.listDrives();
	        	exit(0);
		    }

		    // usage is null when -gc2 was given without a value.
		    if (line.hasOption("gc2")) {
		    	String usage = line.getOptionValue("gc2");
	        	AdminTools.showUserDetails(usage);
	        	exit(0);
		    }

		    if (line.hasOption("gc3")) {
	        	AdminTools.exportUsersCsv();
	        	exit(0);
		    }

		    if (line.hasOption("getconcern")) {
	        	String cid = line.getOptionValue("getconcern");
	        	AdminTools.showConcern(cid);
	        	exit(0);
		    }

		    // The drive comes from -d and the path from the option's own value; both are passed on
		    // even if -d is missing.
		    if (line.hasOption("getconcernbypath")) {
	        	String drive = line.getOptionValue("d");
	        	String path = line.getOptionValue("getconcernbypath");
	        	AdminTools.showConcernByPath(drive, path);
	        	exit(0);
		    }

		    if (line.hasOption("dumptree")) {
	        	String bootstrap = line.getOptionValue("dumptree");
	        	AdminTools.dumpTreeFromBootstrap(bootstrap);
	        	exit(0);
		    }

		    // Like -dumpindexbypath, -dumpcid and -dumpcnt, this branch takes the drive from -d
		    // rather than from its own argument.
		    if (line.hasOption("dumpindex")) {
	        	String drive = line.getOptionValue("d");
	        	String cid = line.getOptionValue("dumpindex");
	        	AdminTools.dumpConcern(drive, cid);
	        	exit(0);
		    }

		    if (line.hasOption("dumpindexbypath")) {
	        	String drive = line.getOptionValue("d");
	        	String path = line.getOptionValue("dumpindexbypath");
	        	AdminTools.dumpConcernTreeByPath(drive, path);
	        	exit(0);
		    }

		    if (line.hasOption("dumpcid")) {
	        	String drive = line.getOptionValue("d");
	        	String cid = line.getOptionValue("dumpcid");
	        	AdminTools.dumpDriveFile(drive, cid);
	        	exit(0);
		    }

		    if (line.hasOption("dumpcnt")) {
	        	String drive = line.getOptionValue("d");
	        	AdminTools.dumpDrive(drive);
	        	exit(0);
		    }

		    if (line.hasOption("getkey")) {
	        	String key = line.getOptionValue("getkey");
	        	AdminTools.showKeyVersion(key);
	        	exit(0);
		    }

		    // -putfile wins when both companions are present. If neither is given, nothing is
		    // written, yet the tool still exits with code 0.
		    if (line.hasOption("putkey")) {
		    	if (line.hasOption("putfile")) {
		    		String key = line.getOptionValue("putkey");
		    		String file = line.getOptionValue("putfile");
		    		AdminTools.uploadBinaryKey(key, file);
		    	} else if (line.hasOption("puttext")) {
		    		String key = line.getOptionValue("putkey");
		    		String text = line.getOptionValue("puttext");
		    		AdminTools.writeKey(key, text);
		    	}
	        	exit(0);
		    }

		    if (line.hasOption("deletekey")) {
	        	String key = line.getOptionValue("deletekey");
	        	AdminTools.deleteKey(key);
	        	exit(0);
		    }

		    if (line.hasOption("deleteuser")) {
	        	String user = line.getOptionValue("deleteuser");
	        	AdminTools.deleteUser(user);
	        	exit(0);
		    }

		    if (line.hasOption("deleteuserkeys")) {
	        	String userId = line.getOptionValue("deleteuserkeys");
	        	AdminTools.deleteUserKeys(userId);
	        	exit(0);
		    }

		    if (line.hasOption("getcredit")) {
		        String driveId = line.getOptionValue("d");
		        AdminTools.showDriveSubscription(driveId);
		        exit(0);
		    }
		    
		    // The boolean passed as the third argument is false here and true in the -setgift
		    // branch; it is the only difference between the two calls.
		    if (line.hasOption("setcredit")) {
		        String driveId = line.getOptionValue("d");
			    String size = line.getOptionValue("setcredit");
		        AdminTools.setDriveCredits(driveId, size, false);
		        exit(0);
		    }

		    if (line.hasOption("setgift")) {
		        String driveId = line.getOptionValue("d");
		        // Prints the drive id read from -d before the credit call, so a missing -d shows
		        // up as null on the console.
		        System.out.println(driveId);
			    String size = line.getOptionValue("setgift");
		        AdminTools.setDriveCredits(driveId, size, true);
		        exit(0);
		    }

		    // Both PEM branches read the user from -userid and take the file path from their own
		    // option value.
		    if (line.hasOption("setkeypem")) {
		    	String userid = line.getOptionValue("userid");
		    	String pemFile = line.getOptionValue("setkeypem");
		    	AdminTools.forceWritePem(userid, pemFile);
		        exit(0);
		    }

		    if (line.hasOption("reinitkeypem")) {
		    	String userid = line.getOptionValue("userid");
		    	String ybdFile = line.getOptionValue("reinitkeypem");
		    	AdminTools.reinitPem(userid, ybdFile);
		        exit(0);
		    }

		    // vouchervalidity is null when -vouchervalidity is not given; it is passed on
		    // unchanged.
		    if (line.hasOption("vouchercreate")) {
			    String vouchervalue = line.getOptionValue("vouchervalue");
		        String vouchervalidity = line.getOptionValue("vouchervalidity");
			    AdminTools.createValueVoucher(vouchervalue, vouchervalidity);
		        exit(0);
		    }

		    // Any of the four companion values that is absent is passed on as null.
		    if (line.hasOption("subvouchercreate")) {
			    String type = line.getOptionValue("subvouchertype");
			    String duration = line.getOptionValue("subvoucherduration");
			    String drive = line.getOptionValue("subvoucherdrive");
		        String validity = line.getOptionValue("subvouchervalidity");
			    AdminTools.createDurationVoucher(type, duration, drive, validity);
		        exit(0);
		    }

		    if (line.hasOption("blacklistadd")) {
			    String email = line.getOptionValue("blacklistadd");
			    AdminTools.addEmail(email);
		        exit(0);
		    }

		    if (line.hasOption("whitelistadd")) {
			    String email = line.getOptionValue("whitelistadd");
			    AdminTools.addDomain(email);
		        exit(0);
		    }

		    if (line.hasOption("whitelist")) {
		    	AdminTools.listAllowedEmails();
		        exit(0);
		    }
		    
		    if (line.hasOption("blacklist")) {
		    	AdminTools.listBlockedEmails();
		        exit(0);
		    }
		    
		    if (line.hasOption("blacklistrem")) {
			    String email = line.getOptionValue("blacklistrem");
			    AdminTools.removeEmail(email);
		        exit(0);
		    }
		    
		    if (line.hasOption("whitelistrem")) {
			    String email = line.getOptionValue("whitelistrem");
			    AdminTools.removeDomain(email);
		        exit(0);
		    }

		    if (line.hasOption("subscriptionlist")) {
		    	AdminTools.dumpSubscriptionXml();
		        exit(0);
		    }
		    
		    if (line.hasOption("subscriptionstatus")) {
			    String drive = line.getOptionValue("d");
			    AdminTools.showSubscription(drive);
		        exit(0);
		    }

		    // The three subscription branches below all take the drive from -d and the
		    // subscription name from their own option value, but each calls a different AdminTools
		    // method.
		    if (line.hasOption("subscriptionchange")) {
			    String drive = line.getOptionValue("d");
		        String newSubscription = line.getOptionValue("subscriptionchange");
		        AdminTools.applySubscription(drive, newSubscription);
		        exit(0);
		    }

		    if (line.hasOption("subscriptionset")) {
			    String drive = line.getOptionValue("d");
		        String newSubscription = line.getOptionValue("subscriptionset");
		        AdminTools.cancelSubscription(drive, newSubscription);
		        exit(0);
		    }

		    if (line.hasOption("subscriptionsetnext")) {
		    	String drive = line.getOptionValue("d");
		        String newSubscription = line.getOptionValue("subscriptionsetnext");
		        AdminTools.deleteSubscription(drive, newSubscription);
		        exit(0);
		    }

		    if (line.hasOption("sendy3key")) {
			    String user = line.getOptionValue("sendy3key");
			    AdminTools.resetUser(user);
		        exit(0);
		    }
		    
		    if (line.hasOption("msg")) {
			    String msg = line.getOptionValue("msg");
			    AdminTools.setNotificationMessage(msg);
		        exit(0);
		    }

		    if (line.hasOption("rmsg")) {
			    // This is the same call as -msg, with null in place of the message text.
			    AdminTools.setNotificationMessage(null);
		        exit(0);
		    }

		    if (line.hasOption("paymentlist")) {
		        AdminTools.listPayments();
		        exit(0);
		    }

		    if (line.hasOption("stresstree")) {
		        runStressTest();
		        exit(0);
		    }

		    if (line.hasOption("queuestatus")) {
			    String queue = line.getOptionValue("queuestatus");
			    AdminTools.showQueue(queue);
		        exit(0);
		    }

		    if (line.hasOption("addplugin")) {
		        // The cast works because the option type was set to File; the whole file is read
		        // into memory and sent with its bare file name.
		        File plugin = (File) line.getParsedOptionValue("addplugin");
		        int resultCode = RemotePluginStore.storePlugin(FileUtils.readFileToByteArray(plugin), plugin.getName());
		        // Prints the numeric code returned by RemotePluginStore without interpreting it.
		        System.out.println("ResultCode=" + resultCode);
		        exit(0);
		    }

		    if (line.hasOption("c")) {
		        String command = line.getOptionValue("c");
		    	String iclass = null;		        
		    	if(line.hasOption("class"))
			        iclass = line.getOptionValue("class");		        

		    	String drive = null;		        
		    	if(line.hasOption("d"))
			        drive = line.getOptionValue("d");		        

		        // Creating command string for playing
		        Element operation = new Element(command);
		        // class and nodeid are set only when their options are present, so a bare -c
		        // produces an element with no attributes.
		        if(iclass != null)
		        	operation.setAttribute("class", iclass);
		        if(drive != null)		        	
		        	operation.setAttribute("nodeid", drive);
		        
		        // getArgs returns the leftover arguments that are not options, in the order they
		        // appeared; they become the numbered parameters.
		        String[] arguments = line.getArgs();
		        Element parameters = new Element("parameters");
		        // Parameter numbering starts at 1 and follows argument order.
		        int order = 1;
		        if(arguments != null) {
			        for(String a: arguments) {
			        	Element parameter = new Element("parameter");
			        	parameter.setAttribute("order", String.valueOf(order));
			        	parameter.setText(a);
			        	parameters.addContent(parameter);
			        	order++;
			        }
		        }
		        
		    	operation.addContent(parameters);
		        
		        XMLOutputter outp = new XMLOutputter();
		        // The outputter's default format serialises the element in compact form before it
		        // is posted.
		        String cmd = outp.outputString(operation);
		        testurl += cmdServletUrl;		            
		        // postBody returns an empty string on any failure; printResponse then prints it as
		        // an empty line, because it cannot be parsed as XML.
		        String response = postBody(testurl, cmd);
		        printResponse(response, prettyXML);
		        exit(0);
		    }
            
	        // Sends stdin unchanged as the request body. Unlike -c, the drive travels as a nodeid
	        // query parameter rather than as an XML attribute.
	        if (line.hasOption("inline")) {
	        	StringBuffer buff = new StringBuffer();
	        	int i=0;
	        	try {
	        		// Reads one byte at a time until read returns -1 at end of input, and appends
	        		// each byte as a single char.
	        		while(i != -1) {
	        			i = System.in.read();
	        			if(i != -1)
	        				buff.append((char)i);
	        		}
	        	} catch(IOException ex) {
	        		// After a read error, whatever was read so far is still posted.
	        		System.err.println("IOException on reading stdin");
	        	}
	        	String drive = null;
		        if(line.hasOption("d"))
			        drive = line.getOptionValue("d");

			    testurl += cmdServletUrl;
			    if(drive != null)
			    	testurl += new StringBuilder("?nodeid=").append(drive).toString();
		        String response = postBody(testurl, buff.toString());
		        printResponse(response, prettyXML);
		        exit(0);

	        }

	    } catch (Exception exp) {
	        // Parse errors, group conflicts and command failures all end here; only the message is
	        // printed, and main then exits with code 0.
	        System.out.println(exp.getMessage());
	    }
	    
	    // Reached when no command option matched, after -mail, or after an exception.
	    exit(0);
	}

	/**
	 * Prints the generated help text and ends the JVM with the given code.
	 */
	private static void printHelpAndExit(Options options, int rc) {
    	printHelp(options);
    	exit(rc);	        	
	}
		 
	private static void printHelp(Options options) {
    	// automatically generate the help statement
    	HelpFormatter formatter = new HelpFormatter();
    	// HelpFormatter lists every option registered in options, including the group members.
    	formatter.printHelp( "YobiFSClient", options );	
	}
	
	/**
	 * System.exit ends the JVM, so code after any exit call in main never runs. The branch chain
	 * in main relies on this.
	 */
	private static void exit(int exitCode) {
	    System.exit(exitCode);		
	}
						    
    /**
     * When prettyXML is true, the response is parsed as XML and printed with JDOM's pretty format.
     * Any parse failure, including an empty or non-XML response, falls back to printing the raw
     * text.
     */
    private static void printResponse(String response, boolean prettyXML) {
    	if(prettyXML) {
	    	SAXBuilder jdomBuilder = new SAXBuilder();
	    	// No DOCTYPE, so no external entities are resolved
	    	jdomBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	try {
		    	Document jdomDocument = jdomBuilder.build(new StringReader(response));
		        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		        System.out.println(outputter.outputString(jdomDocument));
	    	} catch(Exception ex) {
	    		System.out.println(response);
	    	}
    	} else {
    		System.out.println(response);
    	}
    }
    
    /**
     * Sends the given string as the request body and returns the response body. The
     * body is written as-is with the platform default charset, not form-encoded. Any failure
     * prints a stack trace and returns "", which the callers then print as an empty result.
     */
    private static String postBody(String strURL, String body) {
    	String response = "";
		try {
		      // Send data
		      URL url = new URL(strURL);
		      // With doOutput set, an HTTP URL connection sends the body as a POST request.
		      URLConnection conn = url.openConnection();
		      conn.setDoOutput(true);
		      // The writer uses the platform default charset, as the method comment notes.
		      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		      BufferedReader rd = null;
		      try {
		      wr.write(body);
		      wr.flush();
	
		      // Get the response
		      rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		      String line;
		      while ((line = rd.readLine()) != null) {
		          // Lines are joined without separators, so line breaks in the reply are dropped;
		          // an XML reply can still be parsed by printResponse.
		          response += line;
		      }
		      } finally {
		      // Both streams are closed even when writing or reading throws; rd stays null if the
		      // failure came before the reader was opened.
		      wr.close();
		      if (rd != null) {
		          rd.close();
		      }
		      }
		    } catch (Exception e) {
		    		e.printStackTrace(System.err);
		    		return "";
		    }
		return response;
    }

    /**
     * Starts nbOfThreads TreeInsertThread workers on one new tree and waits for all of them to
     * finish. It then dumps the tree and checks the listing twice, first from the opened tree and
     * then from a tree rebuilt through BTreeFactory.loadTree. Each failing step prints its stack
     * trace and the remaining steps still run.
     */
    public static void runStressTest() {
    	// Multi-threaded insert test on a single tree
    	int nbOfThreads = 2;
    	int nbOfInserts = 1000;

		// The current timestamp in the name gives each run a fresh tree in the SESSION container.
		String treeName = "IDX:::TEST_TREEE_"+EzcUtils.currentTimestamp();
    	
		// The timing covers thread creation, the inserts and the joins, but not the dump or the
		// checks.
		long begin = System.currentTimeMillis();
    	
    	System.out.println("Starting test: threads="+nbOfThreads+", inserts="+nbOfInserts);
    	Vector<Thread> threads = new Vector<Thread>();
    	
    	for(int i=1;i<=nbOfThreads;i++) {
    		// Thread indices run from 1 to nbOfThreads, and each thread also receives the total
    		// thread count and the number of inserts.
    		Thread t = new TreeInsertThread(treeName, i, nbOfThreads, nbOfInserts);
    		threads.add(t);
    		t.start();
    	}
    	
    	for(Thread t : threads) {
    		try {
    			// join is called on every thread in turn, so verification starts only after all
    			// inserts have finished; a failed join is printed and the loop moves on.
    			t.join();
    		} catch(Exception ex) {
    			System.err.println("Error in join:");
    			ex.printStackTrace();
    		}
    	}
    	
    	long end = System.currentTimeMillis();
    	long elapsed = end-begin;
    
    	System.out.println("All threads are over, dumping tree:");
    	
        StoreOptions tso = StoreOptions.createDefault();
        try {
            // The store is cast to the btree2 BTree type to reach dumpWithNodes; a failed cast or
            // open is printed as a stack trace.
            BTree dwtree = (BTree) BTreeFactory.open(tso, Container.SESSION, treeName);
            dwtree.dumpWithNodes(tso, System.out);      
        } catch (Exception e) {
            e.printStackTrace();
        }    	
    	
       	boolean bad = false;
	    try {
	        BTreeStore dwtreer = BTreeFactory.open(tso, Container.SESSION, treeName);
	        // The listing is expected in ascending key order. The i-th entry, counting from 1,
	        // must equal formatKey(i, 6), and the loop stops at the first mismatch.
	        List<Map.Entry<String, String>> list = dwtreer.listAll(tso);
	        int i = 1;
	        for(Map.Entry<String, String> one: list) {
	        	if(!TreeInsertThread.formatKey(i, 6).equals(one.getKey())) {
		        	System.out.println("Resulting tree is invalid!");
	        		bad = true;
	        		break;
	        	}
	        	i++;
	        }
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	    
    	System.out.println("Insert required:"+elapsed+" ms");
    	// The OK line is printed only when the comparison loop found no mismatch.
    	if(!bad)
        	System.out.println("Tree consistency: OK");
    	
	    try {
	        
	        // Test the tree rebuilt from its logs
	        BTreeStore dwtreedelta = BTreeFactory.loadTree(tso, Container.SESSION, treeName);
	        
	       	// Uses its own flag so that a mismatch in the first check does not suppress this
	       	// check's result.
	       	boolean badlog = false;
	        List<Map.Entry<String, String>> list = dwtreedelta.listAll(tso);
	        int i = 1;
	        for(Map.Entry<String, String> one: list) {
	        	// Applies the same rule as the first check, this time to the tree rebuilt by
	        	// loadTree.
	        	if(!TreeInsertThread.formatKey(i, 6).equals(one.getKey())) {
		        	System.out.println("Resulting tree is invalid!");
	        		badlog = true;
	        		break;
	        	}
	        	i++;
	        }
	        if(!badlog)
	        	System.out.println("Tree built from logs consistency: OK");
	        
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    }
    }
    
}

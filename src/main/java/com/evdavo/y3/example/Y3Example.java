package com.evdavo.y3.example;

import com.evdavo.y3.exceptions.Y3Exception;
import com.evdavo.y3.v1.client.http.Y3HttpClient;
import com.evdavo.y3.v1.model.Drive;
import com.evdavo.y3.v1.model.GetDriveListResult;
import com.evdavo.y3.v1.model.GetNodeDetailsResult;
import com.evdavo.y3.v1.model.LeafContentMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Example of the Y3 client library: signs in, lists the drives, creates a folder node in the first
 * one the user owns, uploads each given file as a leaf of it, reads it back with its metadata and prints what came
 * back. The server is named by the system property y3endpoint (default
 * http://localhost:8080/Y3HttpServlet). Usage: Y3Example email password file...
 */
public class Y3Example {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: Y3Example <email> <password> <file>...");
			System.exit(2);
		}
		Properties properties = new Properties();
		properties.setProperty("y3endpoint", System.getProperty("y3endpoint", "http://localhost:8080/Y3HttpServlet"));
		try {
			run(properties, args[0], args[1], Arrays.copyOfRange(args, 2, args.length), System.out);
		} catch (Y3Exception e) {
			System.out.println("Y3Exception " + e.getErrCode() + ": " + e.getMessage());
			System.exit(1);
		}
	}

	public static void run(Properties properties, String email, String password, String[] files, PrintStream out) throws Exception {
		Y3HttpClient y3 = new Y3HttpClient();
		y3.initialize(properties);
		out.println("signed in, token " + y3.login(email, password));

		GetDriveListResult list = y3.getDriveList();
		for (Drive drive : list.drives)
			out.println("drive " + drive.id + " \"" + drive.name + "\" " + drive.relation + " " + drive.status);
		String drive = null;
		for (Drive d : list.drives)
			if (drive == null && "owner".equals(d.relation))
				drive = d.id;
		if (drive == null) {
			drive = "EXAMPLE" + System.currentTimeMillis();
			y3.createDrive(drive, "Example", "en", null, null, false);
			out.println("created drive " + drive);
		}

		String folder = "example-" + System.currentTimeMillis();
		y3.createNode(drive, folder);
		out.println("created node " + drive + "/" + folder);

		for (String name : files) {
			File file = new File(name);
			String path = folder + "/" + file.getName();
			LeafContentMetadata metadata = new LeafContentMetadata();
			metadata.contentLength = file.length();
			metadata.contentType = Files.probeContentType(file.toPath());
			try (InputStream in = new FileInputStream(file)) {
				y3.setLeafContent(in, metadata, drive, path, null, null);
			}
			out.println("uploaded " + path + " (" + file.length() + " bytes)");

			ByteArrayOutputStream back = new ByteArrayOutputStream();
			y3.getLeafContent(back, drive, path);
			boolean same = Arrays.equals(back.toByteArray(), Files.readAllBytes(file.toPath()));
			out.println("read back " + back.size() + " bytes, " + (same ? "same as the file" : "DIFFERENT from the file"));

			LeafContentMetadata head = y3.getLeafContentMetadata(drive, path);
			out.println("metadata: type " + head.contentType + ", length " + head.contentLength + ", md5 " + head.contentMD5);
			GetNodeDetailsResult details = y3.getNodeDetails(drive, path);
			out.println("details: " + details.type + " " + details.name + " version " + details.version + " size " + details.size + " by "
					+ details.lastModifier + " at " + details.lastModified);
		}
	}
}

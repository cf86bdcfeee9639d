package com.evdavo.ezcnet.commands;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.FidDeleter;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.concern.ConcernStore;

import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;

/**
 * Drive file helpers: the .ybd link and key elements attached to mails (ConcernMacroExpander
 * [[ADDYDB]]/[[ADDYBK]]), the Y3 path of a file (translatetoy3path) and the release of the
 * stored file sizes of a smart file before it is deleted (deletehierarchy).
 */
public class DriveFiles {

	/**
	 * The .ybd element of a file: drive, concern id, version, draft flag and the file element of
	 * the files ref, the same data getybdinfo answers.
	 */
	public static Element buildFileElement(XmlResponse response, String cid, String version, boolean draft, Element files) {
		Element ybd = new Element("ybd");
		EzcUtils.addChildElement(ybd, "drive", response.getConcernId());
		EzcUtils.addChildElement(ybd, "cid", cid);
		EzcUtils.addChildElement(ybd, "version", version);
		EzcUtils.addChildElement(ybd, "draft", draft ? "1" : "0");
		Element file = files == null ? null : files.getChild("file");
		if (file != null)
			ybd.addContent(file.clone());
		return ybd;
	}

	/**
	 * The .ybd element carrying a user's private key.
	 */
	public static Element buildPrivateKeyElement(String mail, String keyText) {
		Element ybk = new Element("ybk");
		EzcUtils.addChildElement(ybk, "email", mail);
		EzcUtils.addChildElement(ybk, "privatekey", keyText);
		return ybk;
	}

	/**
	 * Y3 node path "DRIVE/folder/.../filename": the names (extrabk2, the key of the IDX/parent/N
	 * index that IndexCursor.findByPath walks) of the folder and its ancestors, top first.
	 */
	public static String getPath(String folderid, String filename, XmlResponse response) {
		String path = (filename == null || "".equals(filename)) ? "" : "/" + filename;
		String cid = folderid;
		int depth = 0;
		while (cid != null && !"".equals(cid) && depth++ < 1000) {
			Concern folder = ConcernStore.loadConcernPlain(response, cid);
			if (folder == null)
				return null;
			path = "/" + folder.getFieldNormalized("extrabk2") + path;
			cid = folder.parentCid;
		}
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * Takes the sizes of the files in the stored concern's history off the drive usage and queues
	 * each file id once for deletion.
	 */
	public static int releaseFileSizes(XmlResponse response, Concern concern) {
		try {
			long size = 0;
			HashMap usedfids = new HashMap();
			Element history = ConcernStore.loadConcern(response, concern.getId()).getHistory();
			List lines = history == null ? null : history.getChildren("hline");
			if (lines != null) {
				for (int i = 0; i < lines.size(); i++) {
					Element file = ((Element) lines.get(i)).getChild("file");
					if (file == null)
						continue;
					String fid = file.getAttributeValue("id");
					if (fid == null || usedfids.containsKey(fid))
						continue;
					usedfids.put(fid, "1");
					size += EzcUtils.parseLongOrDefault(file.getAttributeValue("size"), 0);
					FidDeleter.deleteFid(response, fid, concern.getId());
				}
			}
			DrivePreferences.getInstance(response).setCurrentSize(-size);
			return 0;
		} catch (Throwable t) {
			Log.logException(t);
			return -999;
		}
	}
}

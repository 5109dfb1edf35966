// Part of the book-server stand-in (com.caldara.server.ZBookServer), standing in for the reader's server: the users'
// messages. They start from data/messages.txt; what is sent and deleted is kept in memory and printed.
package com.caldara.zpackage.message;

import com.caldara.server.ZBookServer;
import com.caldara.zpackage.base.ZPackage;
import com.caldara.zpackage.message.zMessage_V1.zMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class zMessageHandler implements ZBookServer.ZPackageHandler {
	private List<zMessage> mFile = null;
	private final Map<String, List<zMessage>> mBoxes = new HashMap<String, List<zMessage>>();
	private int mNextId;

	@Override
	public ZPackage zNewPackage() {
		return new zMessage_V1();
	}

	@Override
	public synchronized void zHandle(ZPackage pkg, File dataFolder) throws IOException {
		zMessage_V1 p = (zMessage_V1) pkg;
		String user = p.mZRe.mUser;
		List<zMessage> box = zBox(user, dataFolder);
		if (p.mZRe.mDeleteAll) {
			box.clear();
			System.out.println("messages of " + user + " deleted");
		}
		if (p.mZRe.mSend != null) {
			for (zMessage m : p.mZRe.mSend) {
				zMessage sent = new zMessage(mNextId++, m.receiver, m.sender, m.receiverId, m.ids, m.message);
				zBox(m.receiver, dataFolder).add(sent);
				System.out.println("message " + sent.id + " from " + m.sender + " to " + m.receiver + ": " + m.message);
			}
		}
		p.mZRes.mMessages = box.toArray(new zMessage[box.size()]);
	}

	/**
	 * The user's messages: at first those of the file for that user or for every user ("*").
	 */
	private List<zMessage> zBox(String user, File dataFolder) throws IOException {
		if (mFile == null) {
			mFile = zRead(new File(dataFolder, "messages.txt"));
			mNextId = mFile.size() + 1;
		}
		List<zMessage> box = mBoxes.get(user);
		if (box == null) {
			box = new ArrayList<zMessage>();
			for (zMessage m : mFile) {
				if ("*".equals(m.receiver) || m.receiver.equals(user)) {
					box.add(m);
				}
			}
			mBoxes.put(user, box);
		}
		return box;
	}

	/**
	 * Lines "receiver|sender|receiver id|channel ids like 1-2 or empty|text"; "#" starts a comment.
	 */
	private static List<zMessage> zRead(File file) throws IOException {
		List<zMessage> list = new ArrayList<zMessage>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() <= 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", 5);
			int[] ids = null;
			if (f[3].length() > 0) {
				String[] s = f[3].split("-");
				ids = new int[s.length];
				for (int i = 0; i < s.length; i++) {
					ids[i] = Integer.parseInt(s[i]);
				}
			}
			list.add(new zMessage(list.size() + 1, f[0], f[1], Integer.parseInt(f[2]), ids, f[4]));
		}
		return list;
	}
}

/*
 * Carries one message exchange. The client fills ZRe with the user name, the delete-all flag and
 * the outgoing messages, and ZRes reads back the user's whole message array. Each class both
 * writes and reads its fields, so one class serves either end of the link. Each reader must take
 * the fields in the exact order the matching writer puts them.
 */
package com.caldara.zpackage.message;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One exchange of the user's messages: the messages to send and a delete-all go up, the user's messages come back.
 */
public class zMessage_V1 extends ZPackage
{
	public static final String NAME = "zMessage_V1";
	final ZRe mZRe = new ZRe();
	final ZRes mZRes = new ZRes();

	/**
	 * @param deleteAll the server first empties the user's messages
	 * @param send messages the server delivers to their receivers
	 */
	public void zClientSetRequest(String user, boolean deleteAll, zMessage[] send)
	{
		// writeUTF throws on null, so a user not yet signed in goes out as "".
		mZRe.mUser = user == null ? "" : user;
		mZRe.mDeleteAll = deleteAll;
		// May be null; writeObject sends a null reference and the reader gets null back.
		mZRe.mSend = send;
	}

	public zMessage[] zClientGetMessages()
	{
		return mZRes.mMessages;
	}

	class ZRe extends ZRequest
	{
		String mUser = "";
		boolean mDeleteAll = false;
		zMessage[] mSend = null;
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeUTF(mUser);
				dos.writeBoolean(mDeleteAll);
				// The order is user, flag, array, and zDeserialize reads it back in the same
				// order.
				dos.writeObject(mSend);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis)
		{
			try {
				mUser = dis.readUTF();
				mDeleteAll = dis.readBoolean();
				mSend = (zMessage[])dis.readObject();
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	class ZRes extends ZResponse
	{
		zMessage[] mMessages = null;
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeObject(mMessages);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis)
		{
			try {
				// The server may send null; ZModuleInit treats that as an empty list.
				mMessages = (zMessage[])dis.readObject();
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	public String zGetPackageName(){return NAME;}

	@Override
	public ZRequest zGetRequestPackage() {return mZRe;}

	@Override
	public ZResponse zGetResponsePackage() {return mZRes;}

	public static class zMessage implements Serializable
	{
		/**
		 * Fixed so that both ends agree on the class version when the array is read back.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Compared with the ids of the cached messages to decide which messages count as new.
		 */
		public final int id;
		public final String receiver;
		public final String sender;
		public final int receiverId;
		/** the channel the message points to, null for none */
		public final int[] ids;
		public final String message;
		public zMessage(int id, String receiver, String sender, int receiverId, int[] ids, String message) {
			this.id = id;
			this.receiver = receiver;
			this.sender = sender;
			this.receiverId = receiverId;
			this.ids = ids;
			this.message = message;
		}
	}
}

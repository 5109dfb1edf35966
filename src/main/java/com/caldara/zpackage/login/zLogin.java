package com.caldara.zpackage.login;

import android.content.Context;

import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class zLogin extends ZPackage
{
	public static final String NAME = "zLogin";
	final ZRe mZRe = new ZRe();
	final ZRes mZRes = new ZRes();

	/**
	 * @return the user name that the last sign-in stored, null before any.
	 */
	public static String zGetUserName(Context context)
	{
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(zIO.KEYS.sKeyNetUserName, null);
	}

	/**
	 * The name signed in with last time, so the server hands the same one back; null or "" for a new user.
	 */
	public void zClientSetUserName(String name)
	{
		mZRe.mUserName = name == null ? "" : name;
	}

	/**
	 * Stores the name the server gave for zGetUserName.
	 * @return that name, null when the server gave none
	 */
	public String zClientSaveUserName(Context context)
	{
		String name = mZRes.mUserName;
		if (name == null || name.length() <= 0)
			return null;
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(zIO.KEYS.sKeyNetUserName, name).commit();
		return name;
	}

	class ZRe extends ZRequest
	{
		String mUserName = "";
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeUTF(mUserName);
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
				mUserName = dis.readUTF();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	class ZRes extends ZResponse
	{
		String mUserName = "";
		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeUTF(mUserName);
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
				mUserName = dis.readUTF();
				return true;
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
}

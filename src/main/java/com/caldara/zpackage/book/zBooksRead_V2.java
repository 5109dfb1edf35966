/*
 * Carries a request for a range of sections of a file, and the reply that returns them, as one
 * package with a client side and a server side. The client fills the request with
 * zClientSetRequest and, after the exchange, reads the reply through the zClientGet methods. The
 * server reads the same request through the zServer getters and fills the reply with
 * zServerSetResponse. sRequest and sResponse each write and read their fields in a fixed order, so
 * every zDeserialize must mirror its zSerialize. Both inner objects are created once per package
 * and reused, so each setter call overwrites the previous values.
 */
package com.caldara.zpackage.book;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class zBooksRead_V2 extends ZPackage
{
	public static final String NAME = "zBR_V2";
	public static final String zERR_NOFILE = "no file on server.";
	public static final String zErr_PERMISSION = "no permission.";
	public static final String zErr_NOSECTION = "no content.";
	
	public static final int zDEFAULT_REQUEST_CNT = 10;
	
	public static final int VTM_READ_ALL = 0;
	public static final int VTM_READ_EMPH = 1;
	public static final int VTM_READ_NONE = 2;
	
	private sRequest msRequest = new sRequest();
	private sResponse msResponse = new sResponse();
	
	/**
	 * Only stores the values in the request object; nothing is sent here. The four mode values are
	 * stored unchecked, so any int reaches the server, not just the VTM_READ constants.
	 */
	public void zClientSetRequest(String Path, long Version, int section_start, int section_len
			, int vtm_mode_section, int vtm_mode_author, int vtm_mode_reader, int vtm_mode_trans
			)
	{
		msRequest.mPath = Path;
		msRequest.mVersion = Version;
		msRequest.msection_start = section_start;
		msRequest.msection_length = section_len;
		
		msRequest.mvtm_mode_section = vtm_mode_section;		
		msRequest.mvtm_mode_author = vtm_mode_author;		
		msRequest.mvtm_mode_reader = vtm_mode_reader;		
		msRequest.mvtm_mode_trans = vtm_mode_trans;			
	}
	
	/**
	 * 
	 * @return section's version
	 */
	public long zClientGetVersion(){return msResponse.mVersion;}
	
	/**
	 * Returns null both when no error text arrived and when the text is empty. zServerSetResponse
	 * and the response default turn a missing error into "", so an empty string means no error.
	 */
	public String zClientGetErrInfo()
	{
		String ret = null;
		if (msResponse.mErrInfo != null 
				&& msResponse.mErrInfo.length() > 0)
			ret = msResponse.mErrInfo;
		return ret;
	}
	/**
	 * 
	 * @return null means no data available, include startIndex not correct.
	 */
	public String[] zClientGetSection(int startIndex)
	{
		// Copies the tail of the returned sections, starting at the absolute index startIndex,
		// which is mapped into the list by subtracting the reply's section start. Example: start
		// 10 with five sections and startIndex 12 gives from 2 and a three-element array holding
		// list items 2 to 4. Under the same reply, startIndex 9 or 15 gives null.
		String ret[] = null;
		
		if (startIndex >= 0
				&& startIndex >= msResponse.msection_start
				){
			int total = msResponse.mSections.size();
			int from = startIndex - msResponse.msection_start;
			if (from < total)
			{
				// area is at least 1 here because from < total, and from is never negative because
				// of the check on the section start above.
				int area = total - from;
				ret = new String[area];
				for(int i = from; i < total; i++)
				{
					ret[i - from] = msResponse.mSections.get(i);
				}
			}
		}					
		
		return ret;
	}
	
	public int zClientGetSectionStart() {return msResponse.msection_start;}
	public int zClientGetResponseCount(){return msResponse.mSections.size();}
	public int zClientGetTotalCount(){return msResponse.mTotalCount;}
	
	
	/**
	 * Null error text becomes "" and a null list becomes an empty list, so sResponse.zSerialize
	 * never meets a null from this path. The list is stored as given, not copied.
	 */
	public void zServerSetResponse(String ErrInfo, long version, int TotalCount, int section_start, ArrayList<String> Sections)
	{
		if(ErrInfo == null)ErrInfo = "";
		if(Sections == null)Sections = new ArrayList<String>();
		msResponse.mErrInfo = ErrInfo;
		msResponse.mVersion = version;
		msResponse.mTotalCount = TotalCount;
		msResponse.msection_start = section_start;
		msResponse.mSections = Sections;
	}
	
	public String zServerGetPath(){return msRequest.mPath;}
	public long zServerGetVersion(){return msRequest.mVersion;}
	public int zServerModeSection(){return msRequest.mvtm_mode_section;}
	public int zServerModeAuthor(){return msRequest.mvtm_mode_author;}
	public int zServerModeReader(){return msRequest.mvtm_mode_reader;}
	public int zServerModeTrans(){return msRequest.mvtm_mode_trans;}
	public int zServerSectionRequestStart(){return msRequest.msection_start;}
	public int zServerSectionRequestLen(){return msRequest.msection_length;}
	
	@Override
	public String zGetPackageName(){return NAME;}

	@Override
	public ZRequest zGetRequestPackage() {return msRequest;}

	@Override
	public ZResponse zGetResponsePackage() {return msResponse;}
	
	public final class sRequest extends ZRequest
	{
		private String mPath = null;
		private long mVersion = 0;
		private int msection_start = 0;
		private int msection_length = 0;
		private int mvtm_mode_section = 0;
		private int mvtm_mode_author = 0;
		private int mvtm_mode_reader = 0;
		private int mvtm_mode_trans = 0;
		
		/**
		 * Reads in exactly the order zSerialize writes: path, version, start, length, then the
		 * four modes. On an IOException it prints the trace and returns false, and fields read
		 * before the failure keep their new values.
		 */
		@Override
		public boolean zDeserialize(ObjectInputStream dis)
		{
			try {
				mPath = dis.readUTF();
				mVersion = dis.readLong();
				msection_start = dis.readInt();
				msection_length = dis.readInt();
				mvtm_mode_section = dis.readInt();
				mvtm_mode_author = dis.readInt();					
				mvtm_mode_reader = dis.readInt();
				mvtm_mode_trans = dis.readInt();
				
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;			
		}

		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			try {
				dos.writeUTF(mPath);
				dos.writeLong(mVersion);
				dos.writeInt(msection_start);
				dos.writeInt(msection_length);
				dos.writeInt(mvtm_mode_section);
				dos.writeInt(mvtm_mode_author);
				dos.writeInt(mvtm_mode_reader);
				dos.writeInt(mvtm_mode_trans);
				
				return true;				
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;			
		}		
	}
	
	public final class sResponse extends ZResponse
	{
		private ArrayList<String> mSections = new ArrayList<String>();
		private int msection_start = 0;
		private long mVersion = 0;
		private String mErrInfo = "";
		private int mTotalCount = 0;
		
		@Override
		public boolean zDeserialize(ObjectInputStream dis)
		{
			try {
				mVersion = dis.readLong();
				mErrInfo = dis.readUTF();
				mTotalCount = dis.readInt();
				msection_start = dis.readInt();
				// The section count is read first, then that many strings. The list is replaced
				// rather than appended to, so a reused response holds only the latest reply.
				int slen = dis.readInt();
				mSections = new ArrayList<String>();
				while(slen -- > 0)
				{
					mSections.add(dis.readUTF());
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;			
		}

		@Override
		public boolean zSerialize(ObjectOutputStream dos)
		{
			// A null list is written as a count of zero, so the reader always finds a count where
			// it expects one.
			int slen = 0;
			if(mSections != null)
				slen = mSections.size();
			
			try {
				dos.writeLong(mVersion);
				dos.writeUTF(mErrInfo);
				dos.writeInt(mTotalCount);
				dos.writeInt(msection_start);
				dos.writeInt(slen);
				if(mSections != null)
					for(String ms : mSections)
					{
						dos.writeUTF(ms);
					}
				
				return true;				
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}		
	}
}

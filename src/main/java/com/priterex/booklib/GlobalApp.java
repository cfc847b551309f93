/*
 * Holds app-wide state for the reader. On create it loads six typefaces from the assets once and
 * applies the font face, weight and size ids saved in the SharedPreferences file named by the app
 * key. Those ids drive the typeface, the text size and the CSS in the HTML page head. Book and
 * page order is rebuilt by walking "Next" links from database cursors. Page order is cached as
 * comma-separated strings, and saved book entries are read back from preference keys.
 * GetBookList(Activity, Cursor) also resets the shared NoBooks, AllUreads and InvisibleBookList.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class GlobalApp extends Application
{
    /**
     * NoBooks and AllUreads are recomputed by GetBookList(Activity, Cursor): the count of visible
     * books and the sum of their unread counts.
     */
    int NoBooks=0;
	int AllUreads=0;
	boolean EnableBookUpdate=true;
	
	/**
	 * Loaded lazily by getAppKey. It names the SharedPreferences file and is a folder name in
	 * GetLocalImageDR.
	 */
	private String AppKey = null;

	/**
	 * Cleared and refilled by each GetBookList(Activity, Cursor) call with the chained books whose
	 * InMainBookList is false. IsTocInvisible searches InvisibleTocList.
	 */
	ArrayList<BookInfoClass> InvisibleBookList=new ArrayList<BookInfoClass>();
	ArrayList<TocData> InvisibleTocList=new ArrayList<TocData>();

	
	/**
	 * Set in onCreate before Init runs, because Init's createFromAsset calls read it.
	 */
	AssetManager Assets;
	final int DefFontId=R.id.mitra;
	final int DefBoldId=R.id.bold;
	final int DefSizeId=R.id.small;

	Typeface MitraB,Mitra,ZarB,Zar,TrafficB,Traffic;
	Typeface DefTextFont;
	int DefTextSize;

	/**
	 * -1 means the typefaces are not loaded yet; after UpdateFonts these hold the saved or default
	 * ids.
	 */
	int CurFontId=-1,CurBoldId=-1,CurSizeId=-1;
	
	public void Init()
	{
		setAppKey(getResources().getString(R.string.app_key));	    		
		// True only when the resource string is exactly "1".
		EnableBookUpdate=getResources().getString(R.string.EnableBookUpdate).equals("1");

		// Keeps the typefaces from being created again on later Init calls.
		if(CurFontId==-1)
		{			
			MitraB=Typeface.createFromAsset(Assets,"BMitraBold.ttf");
			Mitra=Typeface.createFromAsset(Assets,"BMitra.ttf");
			ZarB=Typeface.createFromAsset(Assets,"BZarBd.ttf");
			Zar=Typeface.createFromAsset(Assets,"BZar.ttf");
			TrafficB=Typeface.createFromAsset(Assets,"BTRAFB.TTF");
			Traffic=Typeface.createFromAsset(Assets,"BTraffic.ttf");
			UpdateFonts();
		}
	}
	
	/**
	 * Rereads the saved ids, then Set recomputes DefTextFont and DefTextSize from them.
	 */
	void UpdateFonts()
	{
		FillSavedSettings();
		Set(CurBoldId,CurFontId,CurSizeId);
	}
	
	SharedPreferences GetSharedData()
	{
		return getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
	}	
	
	String getSharedString(String Name,String Def)
	{
		SharedPreferences preferences =GetSharedData();
		return preferences.getString(Name, Def);
	}
	
	Boolean getSharedBoolean(String Name,Boolean Def)
	{
		SharedPreferences preferences =GetSharedData();
		return preferences.getBoolean(Name, Def);
	}
	
	void putSharedString(String Name,String Val)
	{
		SharedPreferences preferences =GetSharedData();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Name, Val);
		// commit writes synchronously; its success result is ignored.
		editor.commit();
	}	
	
	void putSharedBoolean(String Name,boolean Val)
	{
		SharedPreferences preferences =GetSharedData();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(Name, Val);
		editor.commit();
	}	
	
	void FillSavedSettings()
	{
		// Same preferences file as GetSharedData. The values are resource ids, with the Def ids
		// when a key is absent.
		SharedPreferences preferences = getSharedPreferences(getAppKey(),Context.MODE_PRIVATE);
		CurBoldId=preferences.getInt("FontBold",DefBoldId);
		CurFontId=preferences.getInt("FontFace",DefFontId);
		CurSizeId=preferences.getInt("FontSize",DefSizeId);
	}	

	public Typeface GetCurFont()
	{
		return GetFont(CurBoldId,CurFontId);
	}
		
	Typeface GetFont(int BoldId,int FontId)
	{
		// Any id other than R.id.regular counts as bold. An unknown face id falls back to the
		// defaults, which gives MitraB, and the recursion ends because DefFontId is R.id.mitra.
		boolean IsBold=BoldId!=R.id.regular;
		return 
		FontId==R.id.mitra?IsBold?MitraB:Mitra:
			FontId==R.id.zar?IsBold?ZarB:Zar:
				FontId==R.id.traffic?IsBold?TrafficB:Traffic:GetFont(DefBoldId,DefFontId);
			
	}
	
	int GetSize(int FontSizeId)
	{
		// small gives 19, medium 23, large 27; an unknown id gives GetSize(DefSizeId), which is
		// 19.
		return 
		FontSizeId==R.id.small?19:
			FontSizeId==R.id.medium?23:
				FontSizeId==R.id.large?27:GetSize(DefSizeId);			
	}
	
	
	
	void Set(int BoldId,int FontId, int FontSizeId)
	{
		CurBoldId=BoldId;
		CurFontId=FontId;
		CurSizeId=FontSizeId;
		DefTextFont=GetFont(BoldId,FontId);
		DefTextSize=GetSize(FontSizeId);
	}

	String GetFontBoldName()
	{
		// Only R.id.bold maps to "bold" here, unlike the != R.id.regular test in GetFont.
		return CurBoldId==R.id.bold?"bold":"normal";
	}
	
	String GetFontName()
	{
		return 
		CurFontId==R.id.mitra?"mitra":
			CurFontId==R.id.zar?"zar":
				CurFontId==R.id.traffic?"traffic":"mitra";
	}

	String GetSizeName()
	{
		return 
		CurSizeId==R.id.small?"19px":
			CurSizeId==R.id.medium?"23px":
				CurSizeId==R.id.large?"27px":"19px";
	}

	
	String GetLineHeight()
	{
		// Pairs with GetSizeName: 19px uses 30px, 23px uses 35px, 27px uses 40px.
		return 
		CurSizeId==R.id.small?"30px":
			CurSizeId==R.id.medium?"35px":
				CurSizeId==R.id.large?"40px":"30px";
	}

	String GetWebPageHead()
	{
		// Night mode is read from preferences on each call, so a changed setting shows on the next
		// page built. The returned head leaves the body and div open for GetWebPageFoot to close.
		final boolean IsNightMode=getSharedPreferences(getAppKey(),Context.MODE_PRIVATE).getBoolean("NightMode",false);
		return "<html><head>"+
				"<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1256\">"+
		"<style>span,p,ul,b,strong,body{"+
		(IsNightMode?"color:white;background-color:black;":"" )+
		"direction:rtl;text-align:right;font-family:"+GetFontName()+";font-weight:"+GetFontBoldName()+";line-height:"+GetLineHeight()+";font-size:"+GetSizeName()+";}"+ 
		
		"</style>"+
		"</head>"+
		"<body dir=rtl><div class=\"content\">";
	}
	
	String GetWebPageFoot()
	{
		return "</div></body></html>";
	}

	public static boolean isNetworkConnected(Context c)
	{
		ConnectivityManager cm =(ConnectivityManager) c.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Needs an active connected network and also the SDK check in isDownloadManagerAvailable.
		return (ni != null) && ni.isConnected() && isDownloadManagerAvailable(c);
	}
	
	public static boolean isDownloadManagerAvailable(Context c)
	{
		// Depends only on the SDK level; c is not read.
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD;
	}


	public static int getAppVerCode(Context c)
	{
		PackageInfo pinfo;
		// Stays -1 if the package lookup throws.
		int versionNumber=-1;
		try
		{
			pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			versionNumber = pinfo.versionCode;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return versionNumber;
	}	

	public static long getAppFirstInstallTime(Context context)
    {
      long firstInstalled=0;
      try {
        // Above Froyo uses PackageInfo.firstInstallTime; otherwise uses the APK file's
        // last-modified time. Returns 0 if the package is not found.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
          PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
          firstInstalled=packageInfo.firstInstallTime;  
        }
        else
        {
          ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
          String sAppFile = appInfo.sourceDir;
          firstInstalled = new File(sAppFile).lastModified();
        }
      }
      catch (PackageManager.NameNotFoundException e)
      {
      }
      return firstInstalled;
    }
	
	public int[] GetPageNos(int BookID)
	{		
		// The stored value is a comma-separated list of ints written by UpdatePageNos, such as
		// "3,2,1", which gives {3,2,1}. A book with no saved or no pages gives {}.
		String Saved=getSharedString("Pages"+BookID,"");
		// Needed because "".split(",") yields one empty element that parseInt would reject.
		String[] pages=Saved.isEmpty()? new String[0] : Saved.split(",");

		int [] ip=new int[pages.length];

		int idx=0;	
		// Throws NumberFormatException if any element is not an integer.
		for(String p: pages )
			ip[idx++]=Integer.parseInt(p);

		return ip;
	}

	public void UpdatePageNos(MyActivity context,int bookID)
	{
		ArrayList<Integer> ThePageNexts=new ArrayList<Integer>();
		ArrayList<Integer> ThePageNos=new ArrayList<Integer>();

		MyDBHelper dbh= new MyDBHelper(context);
		Cursor c=dbh.GetPageList(bookID);        	
		while(c.moveToNext()) 
		{
			int p=c.getInt(c.getColumnIndex("PageNo"));
			int n=c.getInt(c.getColumnIndex("Next"));			
			// Rows whose Next equals their own page are dropped. Inserting at 0 reverses the
			// cursor order.
			if(p!=n)
			{
				ThePageNos.add(0,p);
				ThePageNexts.add(0,n);                		
			}
		}
		c.close();
		dbh.close();

		// Trace with rows (1,2),(2,3),(3,-1): nos [3,2,1], nexts [-1,3,2]. -1 is at index 0,
		// giving page 3. Page 3 is at index 1, giving page 2. Page 2 is at index 2, giving page 1.
		// Page 1 is not found, so the chain is 3,2,1. No rows give an empty chain, stored as "".
		int ListSize=ThePageNos.size();

		// Follow the "Next" links backwards from the last page (Next == -1)
		int LastPageIdx=ThePageNexts.indexOf(-1);
		ArrayList<Integer> PageNos=new ArrayList<Integer>();

		while(LastPageIdx!=-1)
		{
			int  LastPageNo= ThePageNos.get(LastPageIdx);
			PageNos.add(LastPageNo);
			// Stops a cycle in the links from looping forever; the oversize result then fails the
			// size check below.
			if(PageNos.size()>ListSize)
				break;
			LastPageIdx=ThePageNexts.indexOf(LastPageNo);
		}

		// Use the linked order only if the chain covers every page
		if(PageNos.size()==ListSize)
			putSharedString("Pages"+bookID,PageNos.toString().replaceAll("[\\[\\] ]", ""));
		else
			putSharedString("Pages"+bookID,ThePageNos.toString().replaceAll("[\\[\\] ]", ""));
	}		
	public void RemoveSharedBookList(Activity context,String BookKey,int PageNo,String Prefix,boolean PageKey)
	{								
		SharedPreferences preferences =context.getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// With PageKey the page number becomes part of the key as "@PageNo", so there is no
		// separate PageNo# entry to remove. These keys match what GetSharedBookList reads.
		String Key=BookKey;
		if(PageKey)
			Key+="@"+PageNo;
		else
			editor.remove(Prefix+"PageNo#"+Key);
		editor.remove(Prefix+"BookInfo#"+Key);
		editor.remove(Prefix+"Title#"+Key);                
		editor.remove(Prefix+"PagePos#"+Key);		
		editor.commit();
	}

	public ArrayList<BookInfoClass> GetBookList(String BookTags) throws XmlPullParserException, IOException
	{
		ArrayList<BookInfoClass> BookList=new ArrayList<BookInfoClass>();
		// Empty input yields one record built from "".
		String[]Recs=BookTags.split("\r\n");	
		for(String Rec: Recs)
			BookList.add(new BookInfoClass(Rec));
		return BookList;	
	}

	public ArrayList<BookInfoClass> GetBookList(MyActivity context)
	{
		MyDBHelper db=new MyDBHelper(context);
		Cursor c=db.GetBookList(getAppKey());
		// Also resets NoBooks, AllUreads and InvisibleBookList as a side effect.
		ArrayList<BookInfoClass> BL=GetBookList(context, c);
		c.close();
		db.close();        		
		return BL;

	}	

	public BookInfoClass FromBookKey(MyActivity context,String BookKey)
	{
		MyDBHelper db=new MyDBHelper(context);
		Cursor c=db.GetBookInfoByKey(getAppKey(), BookKey);
		// Positions the cursor on the first row before BookInfoClass reads it; returns null when
		// no row matches.
		c.moveToFirst();
		if(c.getCount()==0)
		{
			c.close();
			db.close();
			return null;
		}
		BookInfoClass bic=new BookInfoClass(context, c);
		c.close();
		db.close();        		
		return bic;

	}
	

	public ArrayList<BookInfoClass> GetBookList(Activity context,Cursor c)
	{
		ArrayList<BookInfoClass> BookList=new ArrayList<BookInfoClass>();
		InvisibleBookList.clear();		
		ArrayList<String> TheBookKeys=new ArrayList<String>();
		ArrayList<String> TheBookNexts=new ArrayList<String>();			
		while(c.moveToNext()) 
		{
			String k=c.getString(c.getColumnIndex("BookKey"));            	
			String n=c.getString(c.getColumnIndex("Next"));            	
			// Rows whose Next equals their own key are skipped.
			if(!k.equals(n))
			{
				TheBookKeys.add(k);
				TheBookNexts.add(n);
				BookInfoClass BookInfo=new BookInfoClass(context, c);
				BookList.add(BookInfo);                		
			}
		}
		// Walk the "Next" chain backwards from the last book (Next == "-1")
		int LastBookIdx=TheBookNexts.indexOf("-1");			
	    ArrayList<BookInfoClass> SortedBookList=new ArrayList<BookInfoClass>();			
		AllUreads=0;
		while(LastBookIdx!=-1)
		{				
			String  LastBookKey= BookList.get(LastBookIdx).BookKey;
			if(BookList.get(LastBookIdx).InMainBookList)
			{
				SortedBookList.add(0,BookList.get(LastBookIdx));
				AllUreads+=BookList.get(LastBookIdx).Unreads.All();
			}
			else
				InvisibleBookList.add(0,BookList.get(LastBookIdx));
			LastBookIdx=TheBookNexts.indexOf(LastBookKey);
		}			

		NoBooks=SortedBookList.size();			
		return SortedBookList;
	}

	public ArrayList<BookInfoClass> GetSharedBookList(MyActivity context,String Prefix,boolean PageKey) 
	{
		ArrayList<BookInfoClass> AddressList = new ArrayList<BookInfoClass>();
		Pattern P;
		Matcher M;
		SharedPreferences preferences =context.getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
		// Returns null, not an empty list, when preferences or their map are unavailable.
		if(preferences==null)
			return null; 
		Map<String, ?> keys =preferences.getAll();	
		if(keys==null)
			return null; 
		for(Map.Entry<String, ?> entry : keys.entrySet())
		{
			String Key=entry.getKey();
			if(Key.indexOf(Prefix+"BookInfo#")==0)
			{
				try
				{
					String Val=entry.getValue().toString();      
					BookInfoClass BookInfo;       					
					// A value without '#' is itself a book key. Otherwise the regex takes group 2,
					// so "Name#12@5v3" gives key "12"; values that don't match are skipped.
					if(Val.indexOf('#')==-1)
						BookInfo=FromBookKey(context, Val);       						
					else
					{
						// Value form: <name>#<bookKey>[@<page>][v<suffix>]
						P =Pattern.compile("^([^#]+)#(-?\\d+)(@\\d+)?(v.+)?$");
						M = P.matcher(Val);
						if(M.matches())
							BookInfo=FromBookKey(context, M.group(2));       										       						
						else continue;
					}
					// Any exception skips the entry, including a null from FromBookKey.
					if(BookInfo.InMainBookList)
					{
						// BookPageID is the key after the prefix. With PageKey, "12@7" gives page
						// 7; otherwise the page comes from the PageNo# entry, default 0.
						String BookPageID=(Key.substring((Prefix+"BookInfo#").length()));
						if(PageKey)
							BookInfo.BookPageNo=Integer.parseInt(BookPageID.substring(BookPageID.indexOf('@')+1));        						
						else
							BookInfo.BookPageNo=preferences.getInt(Prefix+"PageNo#"+BookPageID,0);
						BookInfo.BookScrollPos=preferences.getInt(Prefix+"PagePos#"+BookPageID, 0);
						BookInfo.MarkTitle=preferences.getString(Prefix+"Title#"+BookPageID, "");
						AddressList.add(0,BookInfo);
					}    					
				}
				catch(Exception ex)
				{}                				
			}
		}
		return AddressList;		
	}	

	public boolean IsTocInvisible(int TocID,String BookKey)
	{
		for(TocData item:InvisibleTocList )
			if(getAppKey().equals(item.AppKey)&&BookKey.equals(item.BookKey)&&TocID==item.TocID )
				return true;
		return false;
	}


	public Drawable GetLocalImageDR(String path)
    {

        Drawable drawable;
        try
        {
            // The file is read from <external storage>/<appKey>/<path>. Any failure, including a
            // missing file, returns the launcher icon.
            File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getAppKey()+"/"+path);            
            FileInputStream IS=new FileInputStream(file);
            drawable = Drawable.createFromStream(IS, null);            
            IS.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            drawable=getResources().getDrawable(R.drawable.ic_launcher);
        } 
        return drawable;
    }

	
	@Override
	protected void finalize() throws Throwable
	{
		if(InvisibleBookList!=null)
			InvisibleBookList.clear();	
		if(InvisibleTocList!=null)
			InvisibleTocList.clear();
		super.finalize();
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		Assets=this.getApplicationContext().getAssets();
		// Runs after Assets is set.
		Init();
	}

	public String getAppKey() {
		// Resolving from resources here lets callers use the key even before Init runs.
		if(AppKey==null)
			setAppKey(getResources().getString(R.string.app_key));	    		
		return AppKey;
	}

	public void setAppKey(String appKey) {
		this.AppKey = appKey;
	}
	
	/**
	 * The ids are 3, 4 and 5. toString returns the numeric id, so string concatenation gives "3"
	 * rather than "BOOKLIST".
	 */
	public enum UpdateRequestTypes
	{
		BOOKLIST(3),
		APPPAGES(4),
		VERCODE(5);
		
		Integer eid;
		UpdateRequestTypes(int id)
		{
	        this.eid = id; 
		}
		public int getValue() { return eid; }
		public String toString() { return eid.toString(); }		
	}

	
	
	Spanned GetUnreadSpan(CharSequence charSequence,int val)
	{
	    // With val 0 the text is returned alone. Otherwise ("Inbox", 4) becomes Inbox (4), with
	    // "(4)" in green; the text is parsed as HTML either way.
	    if(val==0)
	        return Html.fromHtml(charSequence.toString());
	    else
	        return Html.fromHtml(charSequence+" <font color=green>("+val+")</font>");
	}

	
	Spanned GetUnreadSpan(CharSequence charSequence)
	{
	    return Html.fromHtml("<font color=green>"+charSequence+"</font>");
	}
	
	public Spanned GetMenuDescSpan(CharSequence charSequence,String DescStr )
	{
	    // A non-empty DescStr is added on a new line in grey; otherwise charSequence is returned
	    // cast to Spanned.
	    if(DescStr!=null&&!DescStr.equals(""))        	
	        return (Spanned) TextUtils.concat(charSequence,Html.fromHtml("<br/><smaller><font color='#C0C0C0'>"+DescStr+"</font></smaller>"));
	    else 
	        return (Spanned) charSequence;    		
	}		

	
}

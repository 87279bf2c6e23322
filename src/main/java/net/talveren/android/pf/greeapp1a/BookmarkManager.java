/*
 * Keeps bookmark titles and URLs in two parallel Vectors, where index i of each is the same
 * bookmark. They are stored in the activity's private preferences as a count plus numbered name
 * and URL keys. The constructor loads the saved list, and add, remove and rename change only
 * memory until save is called.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Vector;

public class BookmarkManager {
	static final String NAME_PREFIX = "近道";
	
	Vector titles;
	Vector urls; 
	int count;
	Activity activity;

	public BookmarkManager(Activity activity)
	{
		this.activity = activity;
		init();
	}
	
	int getCount()
	{
		return count;
	}
	
	void removeBookmark( int position )
	{
        if( position >= count )
        {
        	return;
        }
        titles.remove(position);
        urls.remove(position);
        count = titles.size();
	}
	
	void renameBookmark( String title, int position )
	{
	    if( title == null )
	    {
	    	// The result can still be null when numbers 1 to 10 are all taken.
	    	title = nextDefaultName();
	    }
	    titles.set(position, title);
	    count = titles.size();
	}
	
	void addBookmark( String url, String title )
	{
		 if( url == null || title == null )
		 {
			 return;
		 }
	     titles.add(title);
	     urls.add(url);
	     count = titles.size();
	}
	
	void save()
	{
		SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Keys beyond the new count stay in place, but load reads only BOOK_MARK_NUM entries, so
		// they are ignored.
		editor.putInt("BOOK_MARK_NUM", titles.size());
		
		for( int i = 0; i < titles.size(); i++ )
		{
			String key = "BOOKMARK_NAME_" + i;
			String value = (String)titles.get(i);
			editor.putString(key, value);
		}
	    for( int j = 0; j < urls.size(); j++ )
	    {
	    	String key = "BOOKMARK_URL_" + j;
	        String value = (String)urls.get(j);
	        editor.putString(key, value);
	    }
	    
	    editor.commit();
	}
	
	void load()
	{
		SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
		count = preferences.getInt("BOOK_MARK_NUM", 0);
		titles.clear();
		urls.clear();
		
	    for( int i = 0; i < count; i++ )
	    {
	    	String key = "BOOKMARK_NAME_" + i;
	    	String name = preferences.getString(key, null);
	    	key = "BOOKMARK_URL_" + i;
	    	String uri =  preferences.getString(key, null);
	    	// A missing key adds a null entry, which keeps both lists the same length.
	    	titles.add(name);
	    	urls.add(uri);
	    }
	}
	
	void init()
	{
		titles = new Vector();
		urls = new Vector();
		count = 0;
		load();
	}
	
	void clear()
	{
		// After this, init must run again before any method that touches the lists.
		titles = null;
		urls = null;
		count = 0;
	}
	
	String nextDefaultName()
	{
		int indexArray[] = new int[titles.size()];
		int index = 0;
		for( int i = 0; i < titles.size(); i++ )
		{
		    
	        String title = (String)titles.get(i);
	        if( title.startsWith(NAME_PREFIX))
	        {
	            // The padding keeps substring(2, 4) in range for a bare prefix. The two characters
	            // after the two-character prefix must parse as a number, so a single digit
	            // followed by padding is skipped.
	            title += "  ";
	            String numStr = title.substring(2, 4);
	            try
	            {	int id = Integer.parseInt(numStr);
	                
	            	try
	            	{
	        		    indexArray[index++] = id;
	            	}
	            	catch (Exception e)
	            	{
	            	}
	            
	            }
	            catch (Exception e)
	            {
	            	continue;
	            }
	        }
		}
		
		if( index == 0 ) return NAME_PREFIX + "01";
	    
	    // Returns the lowest unused number from 1 to 10, zero-padded: with 01 and 03 taken it
	    // gives 02, and 10 gets no padding.
	    for( int i = 0; i < 10; i++ )
	    {
	    	boolean containsId = false;
	        for( int j = 0; j < index; j++ )
	        {
	        	if( i + 1 == indexArray[j])
	        	{
	        		containsId = true;
	        		break;
	        	}
	        }
	        if( containsId == false )
	        {
	        	int id = i + 1;
	            String idStr = NAME_PREFIX + ((id < 10) ? "0" : "" ) + id;
	            return idStr;
	        }
	    }
	    return null;
	}
}

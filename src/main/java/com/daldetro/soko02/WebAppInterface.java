/*
 * Exposes the game's SQLite data and settings to the JavaScript of a page shown in a WebView, one
 * @JavascriptInterface method per request. Level, collection, solution, snapshot, favorite and
 * suggestion data is read through the DatabaseHelper given to the constructor. A single level
 * comes back as an XML element, and lists come back as JSON text. Writes return a 1 or 0 flag.
 * Each database method opens its own handle from the helper and closes it in a finally block, so
 * no connection stays open between calls. The database writers are synchronized on this instance
 * so that their check-then-write steps from two page calls cannot interleave.
 */
package com.daldetro.soko02;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    /**
     * Used for toasts and for the "SOKO_PREF" preferences, and cast to MainActivity in
     * handleHideNoteBar. Toggling fullscreen only has an effect when this is that activity.
     */
    private Context mContext;
    /**
     * Source of the readable and writable handles. Every method closes the handle it obtained, so
     * none is shared across calls.
     */
    private DatabaseHelper myDBHelper;
    /**
     * Stays null until the first settings call. Each of setSettingsValue and getSettingsValue
     * fetches the preferences again and overwrites this field.
     */
    private SharedPreferences            sPref;


    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(Context c, DatabaseHelper myDbHelper) {
            // Only stores the two references. No database is opened until a bridge method runs.
            mContext = c; 
            myDBHelper = myDbHelper;
    }
    
    /**
     * Show a toast from the web page
     */ 
    @JavascriptInterface 
    public void showToast(String toast) {
            // The page's text is shown as given, for the short toast duration.
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Loads one level by id and returns it as an <l> element whose attributes carry its
     * collection, stored solution, snapshot, places and favorite data, with the stored level
     * markup as its body. It returns "" when a SQLException is caught.
     */
    @JavascriptInterface 
    public String getNewLevelXML(int xlevel) {

        SQLiteDatabase dbs = null;
        String tmp="";
        String name ="";  String cid ="";  String solution = ""; String nextlevel = ""; String previouslevel = ""; 
        String xmlcode=""; String cname=""; String cfirst=""; String clast=""; String solutionLength = ""; String solutionDate = "";
        String collectionTotalLevels = ""; String levelNumber = ""; 
        String snapshot = ""; String snapshotDate = ""; 
        String first = ""; String second = "";  String third = ""; String favorite = "";
        
        // The left outer joins keep the level row even when it has no solution, snapshot, places
        // or favorite. Those columns then read as null, and string concatenation writes them into
        // the attributes as the text "null". When a level has several solution rows, ordering by
        // length descending puts the longest first, and only that first row is read: with lengths
        // 120 and 95 stored, the 120 row is used.
        String query =  "SELECT  levels.name AS name, levels._id AS _id, levels.xmlcode AS xmlcode, levels.next AS next, " +        
        " levels.previous AS previous, levels.cposition AS number, levels.cid AS cid, " +
        " solutions.solution AS solution, solutions.date AS solution_date, solutions.pushes AS pushes, " +        
        " collections.name AS cname, collections.starting_lid AS cfirst,  collections.ending_lid AS clast,  collections.total AS total, " + 
        " snapshots.history AS snapshot, snapshots.date AS snapshot_date ,  " +
        " places.first AS first,  places.second AS second, places.third AS third, favorites._id as favorite " +
        " FROM levels " + 
        " Left Outer Join collections On levels.cid = collections._id  " + 
        " Left Outer Join solutions On levels._id = solutions.lid   " + 
        " Left Outer Join snapshots On levels._id = snapshots.lid   " + 
        " Left Outer Join places On levels._id = places._id  " +
        " Left Outer Join favorites On levels._id = favorites.lid " +
        " WHERE levels._id = "+xlevel+" Order By  solutions.length DESC" ;

        
        
        try {
               
                
                dbs = myDBHelper.getReadableDatabase();
                Cursor cur1 = dbs.rawQuery(query, null);
                cur1.moveToFirst();
                // tmp first holds the level id and is reused below for the finished XML.
                tmp = cur1.getString(cur1.getColumnIndex("_id"));
                // Double quotes in the name become &quot; so the name cannot close its attribute
                // early. All other values are inserted into the XML exactly as stored.
                name = cur1.getString(cur1.getColumnIndex("name")).replace("\"", "&quot;");
                nextlevel = cur1.getString(cur1.getColumnIndex("next"));
                previouslevel = cur1.getString(cur1.getColumnIndex("previous"));
                cid = cur1.getString(cur1.getColumnIndex("cid"));
                solution = cur1.getString(cur1.getColumnIndex("solution"));
                xmlcode = cur1.getString(cur1.getColumnIndex("xmlcode"));
                cname = cur1.getString(cur1.getColumnIndex("cname"));
                cfirst = cur1.getString(cur1.getColumnIndex("cfirst"));
                clast = cur1.getString(cur1.getColumnIndex("clast"));
                solutionDate = cur1.getString(cur1.getColumnIndex("solution_date"));
                solutionLength = cur1.getString(cur1.getColumnIndex("pushes"));
                collectionTotalLevels = cur1.getString(cur1.getColumnIndex("total"));
                levelNumber = cur1.getString(cur1.getColumnIndex("number"));
                snapshot = cur1.getString(cur1.getColumnIndex("snapshot"));
                snapshotDate = cur1.getString(cur1.getColumnIndex("snapshot_date"));
                
                first = cur1.getString(cur1.getColumnIndex("first"));
                second = cur1.getString(cur1.getColumnIndex("second"));
                third = cur1.getString(cur1.getColumnIndex("third"));
                favorite = cur1.getString(cur1.getColumnIndex("favorite"));
                // The cursor is closed before the string is built, because every value needed has
                // already been copied into locals.
                cur1.close();
               
                // best and popular are written empty and solved_times as the constant "0",
                // whatever the database holds. For id 7 at position 3 the output starts <l id="7"
                // number="3" and ends with the level's xmlcode followed by </l>.
                tmp = "<l id=\""+tmp+"\" number=\""+levelNumber+"\" " +
                        "total_levels=\""+collectionTotalLevels+"\" " +
                        "solution=\""+solution+"\" "+
                        "solutiondate = \""+solutionDate+"\"  "+
                        "pushes=\""+solutionLength+"\" "+
                        "  name=\""+name+"\" cid=\""+cid+"\" cname=\""+cname+"\" "+ 
                        " best=\"\" "+                        
                        " next=\""+nextlevel+"\" previous=\""+previouslevel+"\" "+
                        "  clast=\""+clast+"\"  "+
                        " cfirst=\""+cfirst+"\" "+
                        "  popular=\"\" "+ 
                        "  snapshot=\""+snapshot+"\" " +
                        " snapshotdate=\""+snapshotDate+"\" "+
                        "  solved_times=\"0\" "+
                           "       first=\""+first+"\" second=\""+second+"\" "+                        
                        " third=\""+third+"\" "+
                        " favorite=\""+favorite+"\" "+                           
                         ">" + 
                        xmlcode + "</l>";
                return tmp;
        } 
        catch(SQLException mSQLException) {
             return "";
        }
        finally{
            // Runs after the return value has been computed, so the handle is closed even on the
            // success path.
            if(dbs!= null) dbs.close();
        }         
    }

    
    /**
     * Records a solved level while keeping only improvements. The stored lengths are read in
     * ascending order, the shortest is compared with the new length, and the row is rewritten only
     * when the new one is strictly shorter. With 95 stored, a new length of 90 rewrites the row,
     * while a new length of 95 leaves it unchanged. Either way the method returns 1, because
     * success reflects only that no SQLException occurred.
     */
    @JavascriptInterface 
    public synchronized long setNewSolution(int lid, String solution, int length, long date, String winnerDistance, int pushes ) { 
        SQLiteDatabase dbs = null;
        long success = 0; // fail ...

        try {
                dbs = myDBHelper.getWritableDatabase();
                // Ascending order makes the first row the shortest stored solution, and that is
                // the only row compared.
                Cursor cur1 = dbs.rawQuery("SELECT length AS previous_solutions_length  FROM solutions WHERE lid = "+lid+" ORDER BY length ASC", null);
                if(cur1.getCount()>0) {
                    cur1.moveToFirst();
                    Integer value =  cur1.getInt(cur1.getColumnIndex("previous_solutions_length"));
                    // The cursor is closed before the write, so no read is open while the row
                    // changes.
                    cur1.close();
                    if(value > length) { // only store improvements, i.e. a shorter solution
                        // The update targets every row with this lid. The solution and
                        // winnerDistance strings are bound as parameters, while the numbers are
                        // concatenated into the SQL, with pushes written inside quotes.
                        dbs.execSQL("UPDATE solutions SET solution = ?, length = "+length+",  date = "+date+", winner_distance=?,   " +
                                "pushes='"+pushes+"'  WHERE lid = "+lid, new Object[] { solution, winnerDistance } );  
                    }  
  
                } 
                else {  // no solution for this level yet, add a new one  
                    ContentValues values = new ContentValues();
                    values.put("lid", lid); 
                    values.put("solution", solution);
                    values.put("length", length);
                    values.put("date", date);
                    values.put("winner_distance", winnerDistance);
                    values.put("pushes", pushes);
                    // The row id that insert returns is not consulted, so a failed insert that
                    // does not throw still leads to success = 1.
                    dbs.insert("solutions", null, values);                    
                    cur1.close();
                }
                success = 1;
        } 
        catch(SQLException mSQLException) {
             success = 0;
        }
        finally{
            if(dbs!= null) dbs.close();
        }  
        return success; 
     
    }
    
    /**
     * Stores the value as a string under the given key in the private "SOKO_PREF" file. commit
     * writes it before returning. Any exception is swallowed, so the page gets no signal of
     * failure.
     */
    @JavascriptInterface 
    public void setSettingsValue(String mname, String mvar){
        try {
            sPref         =   mContext.getSharedPreferences("SOKO_PREF", mContext.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(mname, mvar); // this is a string 
            ed.commit();     
        }
        catch (Exception e) { 
        }

        
    }
    
    @JavascriptInterface 
    public void handleHideNoteBar(String tmp){
        try {
            // If the context is not a MainActivity, the cast throws and the outer catch swallows
            // it, leaving the window unchanged.
            MainActivity mainInstance = (MainActivity)  this.mContext; 
            if(tmp!=null && !tmp.equals("")) {
                // Only the exact text "true" turns fullscreen on. Any other non-empty value turns
                // it off, and null or "" leaves the window as it is. The page's calls arrive on the
                // WebView's bridge thread, and window flags may only change on the UI thread.
                mainInstance.runOnUiThread(() -> {
                    if(tmp.equals("true")) {
                        mainInstance.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );    
                    }
                    else {
                        mainInstance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
                    }
                });
            }
        }
        catch (Exception e) { 
        }   
    }
    
    /**
     * Returns the stored string for the key, or "" when the key is absent. A value stored under
     * the key with another type makes getString throw, and that is caught, so the result is also
     * "".
     */
    @JavascriptInterface 
    public String getSettingsValue(String mname) {   
        String tmp="";
        try {
            sPref = mContext.getSharedPreferences("SOKO_PREF", mContext.MODE_PRIVATE);                 
            if(sPref.contains(mname)) {
                tmp = sPref.getString(mname, "");  
            }            
        }
        catch (Exception e) { 
        }      
        return tmp;
    }
    
    /**
     * Saves the in-progress move history for a level as a single snapshot. It counts the existing
     * rows for the lid, overwrites history and date on all of them if there are any, and otherwise
     * inserts one row. The history is bound as a parameter. The result is 1 unless a SQLException
     * is caught.
     */
    @JavascriptInterface 
    public synchronized long setNewSnapshot( int lid, String history, long date ) { 
        SQLiteDatabase dbs = null;
        long success = 0; // fail ...

        try {
                dbs = myDBHelper.getWritableDatabase();
                Cursor cur1 = dbs.rawQuery("SELECT lid AS previous  FROM snapshots WHERE lid = "+lid, null);
                int recCount = cur1.getCount();
                // The cursor is only needed for its count, so it is closed before either write.
                cur1.close();
                if(recCount>0) { //update the snapshot
                    dbs.execSQL("UPDATE snapshots SET history = ?, date = "+date+"  WHERE lid = "+lid, new Object[] { history } );  
                }
                else {  //create a new snapshot
                    ContentValues values = new ContentValues();
                    values.put("lid", lid); 
                    values.put("history", history);
                    values.put("date", date);
                    dbs.insert("snapshots", null, values);
                }    
                success = 1;
        }
        catch(SQLException mSQLException) {
             success = 0;
        }
        finally{
            if(dbs!= null) dbs.close();
        }        
        return success;        
    }
    
    
    
    /**
     * Removes every snapshot row for the level. It returns 1 even when no row matched, and 0 only
     * on SQLException.
     */
    @JavascriptInterface 
    public synchronized int deleteSnapshotValue( int lid ) { 
        int ret = 0;
        SQLiteDatabase dbs = null;
        try {
            dbs = myDBHelper.getWritableDatabase();
            dbs.execSQL("DELETE FROM snapshots WHERE lid= '"+lid+"'");
            ret =1;
        }
        catch(SQLException mSQLException) {
            ret = 0;
        }
        finally{
            if(dbs!= null) dbs.close(); 
        }
        return ret;
    }   
    

    
    /**
     * Lists saved snapshots, newest first, as three index-aligned arrays under "ids", "names" and
     * "dates". Entry i of each array belongs to the same snapshot. A name reads "collection :
     * level", for example "A : B". The inner joins leave out any snapshot whose level or
     * collection row is missing. With no snapshots the result is {"ids":[],"names":[],"dates":[]}.
     */
    @JavascriptInterface 
    public String getSnapshotsList() {
        SQLiteDatabase dbs = null; 
        String query = "SELECT levels._id AS id, levels.name, collections.name AS cname, snapshots.date FROM snapshots INNER JOIN levels " +
                        "ON snapshots.lid=levels._id  INNER JOIN collections ON levels.cid=collections._id ORDER BY snapshots.date DESC ";
        String tmp = "";
        JSONObject obj=null;
        try {
                dbs = myDBHelper.getReadableDatabase();
                Cursor cur1 = dbs.rawQuery(query, null);
                // On an empty cursor isAfterLast is already true, so the loop body never runs and
                // the arrays stay empty.
                cur1.moveToFirst();
                
                obj = new JSONObject();
                JSONArray ids = new JSONArray();
                JSONArray names = new JSONArray();
                JSONArray dates = new JSONArray();
                           
                while (!cur1.isAfterLast()) {
                    tmp = cur1.getString(cur1.getColumnIndex("id"));
                    ids.put(tmp) ;  
                    tmp =  cur1.getString(cur1.getColumnIndex("cname"))+" : "+cur1.getString(cur1.getColumnIndex("name")) ;
                    names.put(tmp);  
                    tmp =  cur1.getString(cur1.getColumnIndex("date"));
                    dates.put(tmp);
                    cur1.moveToNext();
                }
                cur1.close();
           
                obj.put("ids", ids);
                obj.put("names", names);
                obj.put("dates", dates);
        } 
        catch(JSONException mJSONException) {
             return "";
        }
        catch(SQLException mSQLException) {
             return "";
        }
        finally{
            if(dbs!= null) dbs.close();
        }
        // obj is only null when an exception occurred, and those paths have already returned "".
        return obj.toString();
    }
    
    

    
    
    /**
     * Returns two parts. "collections" lists every collection, sorted by name without regard to
     * case, each as [id, name, starting_lid, total, description]; note that this differs from the
     * order of the columns in the SELECT. "solved" maps "collection_<cid>" to a count of solution
     * rows for that collection's levels.
     */
    @JavascriptInterface 
    public String getCollectionsList() {
        SQLiteDatabase dbs = null; 
        String query1 = "SELECT _id AS id, name AS cname, starting_lid, description,  total  FROM collections  ORDER BY name  COLLATE NOCASE ASC ";
        // Grouping by levels.cid makes MAX(levels.cid) equal to the group's own cid. COUNT counts
        // solution rows, so a level with two solution rows adds 2. A collection with no solved
        // level gets no key: for 12 solution rows in collection 4 the map holds
        // "collection_4":"12" and nothing for an untouched collection.
        String query2 = "SELECT MAX(levels.cid) AS cid, COUNT(levels._id) AS total  FROM solutions INNER JOIN levels ON solutions.lid=levels._id GROUP BY levels.cid "; 
        
        String tmp = "";
        JSONObject obj = null;
        try {
                dbs = myDBHelper.getReadableDatabase();
                Cursor cur1 = dbs.rawQuery(query1, null);
                obj = new JSONObject();
                cur1.moveToFirst();
        
                JSONArray mainArray = new JSONArray();
                JSONArray tmpArray;
                 
                while (!cur1.isAfterLast()) { 
                    tmpArray =  new JSONArray();
                    tmp =  cur1.getString(cur1.getColumnIndex("id"));
                    tmpArray.put(tmp);
                    tmp =  cur1.getString(cur1.getColumnIndex("cname"));
                    tmpArray.put(tmp);
                    tmp =  cur1.getString(cur1.getColumnIndex("starting_lid"));
                    tmpArray.put(tmp);
                    tmp =  cur1.getString(cur1.getColumnIndex("total"));
                    tmpArray.put(tmp);
                    tmp =  cur1.getString(cur1.getColumnIndex("description"));
                    tmpArray.put(tmp);
                    mainArray.put(tmpArray);
                    cur1.moveToNext();
                }
                cur1.close();    
                obj.put("collections", mainArray);
                
                // The same handle serves both queries. The first cursor is closed before cur1 is
                // reassigned.
                cur1 = dbs.rawQuery(query2, null); //total solved levels per collection 
                JSONObject solved = new JSONObject();
                cur1.moveToFirst();
                while (!cur1.isAfterLast()) {
                     solved.put("collection_"+cur1.getString(cur1.getColumnIndex("cid")), cur1.getString(cur1.getColumnIndex("total"))) ; 
                     cur1.moveToNext();
                }
                cur1.close(); 
                
                obj.put("solved", solved); 
        }  
        catch(JSONException mJSONException) {
             return "";
        } 
        catch(SQLException mSQLException) {
             return "";
        }
        finally{
            if(dbs!= null) dbs.close();
        }
        return obj.toString();
        
    }
    
    
    /**
     * Lists the most recently solved levels, at most count of them, each as [lid, name, date,
     * cname] under "lastcompleted". For example, count 5 yields up to 5 entries, newest first.
     * count is concatenated into LIMIT, where SQLite treats a negative value as no limit.
     */
    @JavascriptInterface 
    public String getLastcompletedList(int count) { 
    	 SQLiteDatabase dbs = null;  
	     String query =  "SELECT solutions.lid AS lid, levels.name AS name, solutions.date, collections.name  AS cname FROM solutions " +
	        "INNER JOIN levels ON solutions.lid = levels._id  INNER JOIN collections ON levels.cid = collections._id " + 
	         "  ORDER BY solutions.date DESC LIMIT "+count; 	     
	     String tmp = "";
	     JSONObject obj = null;
	     try {
	         dbs = myDBHelper.getReadableDatabase();
	         Cursor cur1 = dbs.rawQuery(query, null);
	         obj = new JSONObject();
	         cur1.moveToFirst();
	         JSONArray mainArray = new JSONArray();
	         JSONArray tmpArray;
	         while (!cur1.isAfterLast()) {
	         	tmpArray = new JSONArray();
	         	tmp = cur1.getString(cur1.getColumnIndex("lid")); 
             	tmpArray.put(tmp);
             	tmp = cur1.getString(cur1.getColumnIndex("name")); 
             	tmpArray.put(tmp); 
	         	tmp = cur1.getString(cur1.getColumnIndex("date")); 
	         	tmpArray.put(tmp); 
	         	tmp = cur1.getString(cur1.getColumnIndex("cname")); 
	         	tmpArray.put(tmp); 
             	mainArray.put(tmpArray); 
	         	cur1.moveToNext();          
	         }          
	         cur1.close(); 
	         obj.put("lastcompleted", mainArray);
	     }     
	     catch(JSONException mJSONException) {
	          return "";
	     } 
	     	catch(SQLException mSQLException) {
	        return "";
     	}	
		finally
		{
		 if(dbs!= null) dbs.close();
		}		 
		 return obj.toString();
    }
    
        
    /**
     * Same shape as getLastcompletedList but drawn from favorites: up to count entries of [lid,
     * name, date, cname] under "favorites", ordered by the date the favorite was added, newest
     * first.
     */
    @JavascriptInterface 
    public String getFavoritesList(int count) { 
        SQLiteDatabase dbs = null;  
        String query = "SELECT favorites.lid AS lid, levels.name AS name, favorites.date, collections.name AS cname FROM favorites INNER JOIN levels " +
                        "ON favorites.lid = levels._id  INNER JOIN collections ON levels.cid = collections._id " +
                         " ORDER BY favorites.date DESC LIMIT "+count; 
        String tmp = "";
        JSONObject obj = null;
        try {
            dbs = myDBHelper.getReadableDatabase();
            Cursor cur1 = dbs.rawQuery(query, null);
            obj = new JSONObject();
            cur1.moveToFirst();
            JSONArray mainArray = new JSONArray();
            JSONArray tmpArray;
            while (!cur1.isAfterLast()) {
                tmpArray = new JSONArray();
                tmp = cur1.getString(cur1.getColumnIndex("lid")); 
                tmpArray.put(tmp);
                tmp = cur1.getString(cur1.getColumnIndex("name")); 
                tmpArray.put(tmp); 
                tmp = cur1.getString(cur1.getColumnIndex("date")); 
                tmpArray.put(tmp); 
                tmp = cur1.getString(cur1.getColumnIndex("cname")); 
                tmpArray.put(tmp); 
                mainArray.put(tmpArray); 
                cur1.moveToNext();
            }
            cur1.close(); 
            obj.put("favorites", mainArray);
        }     
        catch(JSONException mJSONException) {
             return "";
        } 
            catch(SQLException mSQLException) {
           return "";
        }
        finally
        {
         if(dbs!= null) dbs.close();
        }        
         return obj.toString();
    }   
    
    
    
    
    
    
    /**
     * Adds a level to favorites only if no favorite row exists for it yet. A duplicate returns 0,
     * the same value as a SQLException, so the page cannot tell the two apart. It returns 1 only
     * on the insert path.
     */
    @JavascriptInterface 
    public synchronized long setNewFavorite( int lid, long date ) { 
        SQLiteDatabase dbs = null;
        long success = 0;
        try {
                dbs = myDBHelper.getWritableDatabase();
                Cursor cur1 = dbs.rawQuery("SELECT favorites._id   FROM favorites WHERE lid='"+lid+"'", null); 
                int rec = cur1.getCount();
                cur1.close();


                if(rec <=0) { // not a duplicate 
                    ContentValues values = new ContentValues();
                    values.put("lid", lid); 
                    values.put("date", date); 
                    dbs.insert("favorites", null, values);
                    success = 1;
                }
              
        }
        catch(SQLException mSQLException) {
             success = 0;
        }
        finally{
            if(dbs!= null) dbs.close(); 
        }         
        return success;
    }
    
    /**
     * Deletes every favorite row for the level. The result is 1 whenever no SQLException occurs,
     * including when nothing matched.
     */
    @JavascriptInterface 
    public synchronized int deleteFavoriteValue( int lid ) { 
        int ret =0;
        SQLiteDatabase dbs = null;
        try {
                dbs = myDBHelper.getWritableDatabase();
                dbs.execSQL("DELETE FROM favorites WHERE lid= '"+lid+"'");
                ret=1;
        }
        catch(SQLException mSQLException) {
             ret = 0;
        }
        finally{
            if(dbs!= null) dbs.close();
        }        
        return ret;
    }
    
    
    /**
     * Finds a level up to 20 places ahead within the same collection by name order. It takes the
     * levels whose name sorts after mname, ascending, limited to 20, and moves to the last one:
     * the 20th, or the final level if fewer remain. With names C through Z after "B", it returns
     * the id of "V". If nothing follows, mlid is returned unchanged, and on a SQLException the
     * result is "".
     */
    @JavascriptInterface 
    public String getskipForwardLid(String mname, String mcid, String mlid) {
        SQLiteDatabase dbs = null;
        
        String tmp = mlid;
        try {
            dbs = myDBHelper.getReadableDatabase();
            // Names compare in SQLite's order, which for text is character by character, so "10"
            // sorts before "9".
            Cursor cur1 = dbs.rawQuery("SELECT _id  FROM levels WHERE name > ?  AND cid= ? ORDER BY name ASC LIMIT 20",
                    new String[] { String.valueOf(mname), String.valueOf(mcid) }); //at most 20 levels ahead

            if (cur1.getCount() > 0 ) {
                cur1.moveToLast();  //take the farthest one
                tmp = cur1.getString(cur1.getColumnIndex("_id"));
            }
            cur1.close();
        }     
         catch(SQLException mSQLException) {
              tmp = "";
         } 
        finally
        {
         if(dbs!= null) dbs.close();
        }      
         return tmp;
    }
    
    @JavascriptInterface 
    public String getskipBackwardLid(String mname, String  mcid, String mlid) {
        SQLiteDatabase dbs = null;
        
        String tmp = mlid;
        try {
            dbs = myDBHelper.getReadableDatabase();
            Cursor cur1 = dbs.rawQuery("SELECT _id  FROM levels WHERE name < ?  AND cid= ? ORDER BY name DESC LIMIT 20",
                    new String[] { String.valueOf(mname), String.valueOf(mcid) }); //at most 20 levels back
            if (cur1.getCount() > 0 ) {
                cur1.moveToLast();  //take the farthest one
                tmp = cur1.getString(cur1.getColumnIndex("_id"));
            }
            cur1.close();
        }     
          catch(SQLException mSQLException) {
              tmp = "";
         } 
        finally
        {
         if(dbs!= null) dbs.close();
        }      
         return tmp;
    }
    
    
    
    /**
     * Has no body, so a call from the page returns at once with no effect.
     */
    @JavascriptInterface 
    public void clearCachedData() { 
    }
    
    
    /**
     * Returns the mean winner_distance over all solutions, with 10 as a floor: an average of 4.2
     * gives 10, while 13.5 gives 13.5. An aggregate without GROUP BY yields exactly one row, so
     * the count check passes even with an empty table. On a SQLException the result is 0 rather
     * than 10.
     */
    @JavascriptInterface 
    public float getaverageDistanceFromBest() {   
        SQLiteDatabase dbs = null; 
        float toreturn = 10; 
        String query = "SELECT AVG(winner_distance) AS averageDistance  FROM solutions ";
        try {
                dbs = myDBHelper.getReadableDatabase();
                Cursor cur1 = dbs.rawQuery(query, null);
                if(cur1.getCount() >0) {
                    cur1.moveToFirst();
                    float average  =   cur1.getFloat(cur1.getColumnIndex("averageDistance"));  
                    if(!(average <10)) 
                        toreturn = average;
                }
                  
                cur1.close(); 
        }    
        catch(SQLException mSQLException) {
             toreturn = 0;    
        }
        finally{
            if(dbs!= null) dbs.close();
        } 
        
        return toreturn;
    }
 
    
    
    /**
     * Picks up to mCount random levels that have no solution row and whose suggestion
     * average_delta_60 is below max_delta. Each is returned under "popular" as [lid, name, cname].
     * Suggestions are matched to levels through levels.mainlid. ORDER BY random() makes repeated
     * calls return different picks. max_delta is written in Java's float text form, so 10 appears
     * as "10.0".
     */
    @JavascriptInterface 
    public String getPopularList(float max_delta, int mCount) { 
        SQLiteDatabase dbs = null;  
        String query = "SELECT suggestions.lid, levels._id AS lid, levels.name AS name, collections.name AS cname " +
        " FROM suggestions " +
        " INNER JOIN levels ON suggestions.lid = levels.mainlid " +
        " INNER JOIN collections ON levels.cid = collections._id" +
        " LEFT OUTER JOIN solutions ON levels._id = solutions.lid " +
        "   WHERE solutions._id IS NULL AND suggestions.average_delta_60 < "+max_delta+"  ORDER BY random()  LIMIT "+mCount; 	     
 
        String tmp = "";
        JSONObject obj = null;
        try {
                dbs = myDBHelper.getReadableDatabase();
                Cursor cur1 = dbs.rawQuery(query, null);
                obj = new JSONObject();
                cur1.moveToFirst();
        
                JSONArray mainArray = new JSONArray();
                JSONArray tmpArray;
                 
                while (!cur1.isAfterLast()) { 
                	tmpArray = new JSONArray();
                	tmp = cur1.getString(cur1.getColumnIndex("lid")); 
	            	tmpArray.put(tmp);
	            	tmp = cur1.getString(cur1.getColumnIndex("name")); 
	            	tmpArray.put(tmp); 
	            	tmp = cur1.getString(cur1.getColumnIndex("cname")); 
	            	tmpArray.put(tmp); 
	            	mainArray.put(tmpArray); 
	            	cur1.moveToNext();          	                
                }
                
                cur1.close();    
                obj.put("popular", mainArray); 
        }  
        catch(JSONException mJSONException) {
             return "";
        } 
        catch(SQLException mSQLException) {
             return "";
        }
        finally{
            if(dbs!= null) dbs.close();
        }
        return obj.toString();
    }






    /**
     * Gathers the page for one collection into four keys. "popular" holds up to 20 unsolved
     * levels, easiest first by average_delta_60, as [lid, name]. "cdata" holds [_id, name, total,
     * description, starting_lid]. "solved" holds up to 20 most recently solved levels as [lid,
     * name]. "total_solved" is the count of solution rows. All four queries run on one handle in
     * that order, with each cursor closed before cur1 is reused.
     */
    @JavascriptInterface 
    public String getAboutCollectionList(final int mcid) { 
        SQLiteDatabase dbs = null;  
        String query = "SELECT levels._id AS lid, levels.name AS name FROM levels " +
            " LEFT OUTER JOIN solutions ON levels._id = solutions.lid "+
            " INNER JOIN suggestions  ON suggestions.lid = levels.mainlid "+
            " WHERE solutions._id IS NULL AND levels.cid = "+mcid+"  ORDER BY suggestions.average_delta_60 ASC  LIMIT 20";   
        String tmp = "";
        JSONObject obj = null;
        String query1 = "", query2 = "";
        try {
                dbs = myDBHelper.getReadableDatabase();
                Cursor cur1 = dbs.rawQuery(query, null);
                obj = new JSONObject(); 
                cur1.moveToFirst();

                JSONArray mainArray = new JSONArray();
                JSONArray tmpArray;
                
                    while (!cur1.isAfterLast()) { 
                    tmpArray =  new JSONArray();
                    tmp =  cur1.getString(cur1.getColumnIndex("lid"));
                    tmpArray.put(tmp);
                    
                    tmp =  cur1.getString(cur1.getColumnIndex("name"));
                    tmpArray.put(tmp);
                    mainArray.put(tmpArray);
                    
                    cur1.moveToNext();
                }
                cur1.close();    
                obj.put("popular", mainArray);  
                
                // Reads the first row of the collection with this id. The columns are put into
                // cdata in a fixed order that the page indexes by position.
                cur1 = dbs.rawQuery("SELECT * FROM collections  WHERE _id = "+mcid, null); 
                cur1.moveToFirst();
                
                JSONArray cdata = new JSONArray();
                cdata.put(cur1.getString(cur1.getColumnIndex("_id")));
                cdata.put(cur1.getString(cur1.getColumnIndex("name")));
                cdata.put(cur1.getString(cur1.getColumnIndex("total")));
                cdata.put(cur1.getString(cur1.getColumnIndex("description")));
                cdata.put(cur1.getString(cur1.getColumnIndex("starting_lid")));  
         
                cur1.close();    
                obj.put("cdata", cdata);  
                
                query1 =       "SELECT levels._id AS lid, levels.name AS name FROM levels " +
                " INNER JOIN solutions ON levels._id = solutions.lid "+
                " WHERE  levels.cid = "+mcid+"  ORDER BY solutions.date DESC  LIMIT 20"; 
        
                cur1 = dbs.rawQuery(query1, null); 
                cur1.moveToFirst();
                mainArray = new JSONArray();
                 
                while (!cur1.isAfterLast()) { 
                    tmpArray =  new JSONArray();
                    tmp =  cur1.getString(cur1.getColumnIndex("lid"));
                    tmpArray.put(tmp);
                    
                    tmp =  cur1.getString(cur1.getColumnIndex("name"));
                    tmpArray.put(tmp);
                    mainArray.put(tmpArray);
                    cur1.moveToNext();
                }
                cur1.close(); 
                obj.put("solved", mainArray);
                
                // COUNT without GROUP BY always returns one row, so a collection with no solutions
                // yields "0" rather than an empty result.
                query2 = "SELECT COUNT(solutions._id) AS total_solved  FROM solutions  " +
                        " INNER JOIN  levels ON levels._id = solutions.lid WHERE  levels.cid = "+mcid;
                        
                cur1 = dbs.rawQuery(query2, null); 
                cur1.moveToFirst(); 
                tmp = cur1.getString(cur1.getColumnIndex("total_solved")); 
                cur1.close();
                obj.put("total_solved", tmp);
                
        }  
        catch(JSONException mJSONException) {
             return "";
        } 
        catch(SQLException mSQLException) {
             return "";
        
        }
        finally
        {
         if(dbs!= null) dbs.close();
        }
        
  
        return obj.toString();
    }
    
     
    
    
}

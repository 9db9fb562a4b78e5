/*
 * Holds one process-wide DatabaseHandler in a static field; getDbHandler returns null until
 * setDbHandler has run.
 */
package com.cybevex.NewsJet.DB;

import android.content.Context;

//Store the database handler as a static singleton.
public class DatabaseHelper {
    private static DatabaseHandler db_handler;

    public static DatabaseHandler getDbHandler(){
        return db_handler;
    }

    public static Boolean isNull(){
        return db_handler == null;
    }

    /**
     * Each call replaces the held handler with a new one built on context.
     */
    public static void setDbHandler(Context context){
        db_handler = new DatabaseHandler(context);
    }

}

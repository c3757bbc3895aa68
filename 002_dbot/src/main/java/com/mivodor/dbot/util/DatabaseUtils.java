/*
 * Stores long values under text keys in SQLite tables, with one table per name. Static helpers
 * each open a fresh JDBC connection through connect and close it in a finally block, so no state
 * is kept between calls. createSimpleKVtable sets up a table with a text ID primary key and a
 * VALUE column, and tableExists guards that creation. putInKVtable writes values and getInKVtable
 * reads them by key.
 */
package com.mivodor.dbot.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DatabaseUtils {
    /**
     * Demo run: creates table "table" in data/test.db if it is absent, stores 5 under "key", then
     * reads it back and prints 5.
     */
    public static void main(String[] args) throws SQLException {
        File database = new File("data/test.db");
        String table = "table";
        String key = "key";

        System.out.println(database.getPath());
        createSimpleKVtable(database.getPath(), table);
        putInKVtable(database.getPath(), table, key, 5);
        System.out.println(getInKVtable(database.getPath(), table, key));
    }

    public static Connection connect(String path) throws SQLException {
        Connection c = null;
        try {
            Class.forName("org.sqlite.JDBC");
            // On failure the error is printed and thrown on as SQLException, with its cause.
            c = DriverManager.getConnection("jdbc:sqlite:"+path);
        } catch ( Exception e ) {
            System.err.println( e.getClass().getName() + ": " + e.getMessage() );
            throw new SQLException(e);
        }
        return c;
    }

    public static void createSimpleKVtable(String db, String tablename) throws SQLException {
        // Returning early keeps CREATE TABLE from failing when the table already exists.
        if (tableExists(db, tablename)){
            return;
        }
        // Square brackets quote the name as an SQLite identifier, so reserved words such as
        // "table" from main still work as table names.
        tablename = "[" + tablename + "]";
        File dbfile = new File(db);
        // Creates any missing parent folders so SQLite can create the database file on first
        // connect.
        dbfile.getParentFile().mkdirs();
        Connection connection = null;
        try {
            connection = connect(db);

            Statement stmt = connection.createStatement();
            String sql = "CREATE TABLE "+ tablename +" " +
                    "(ID TEXT PRIMARY KEY NOT NULL," +
                    " VALUE BIGINT NOT NULL)";
            stmt.executeUpdate(sql);
            stmt.close();
        } finally{
            if (connection != null) connection.close();
        }
    }

    public static void putInKVtable(String db, String table, String key, long value) throws SQLException {
        table = "[" + table + "]";
        Connection connection = null;
        try{
            connection = connect(db);
            connection.setAutoCommit(false);
            // REPLACE deletes any row with the same ID primary key before inserting, so a second
            // put for the same key overwrites its value instead of failing.
            String sql = "REPLACE INTO " + table + " (ID, VALUE) " +
                    "VALUES(?, ?);";
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, key);
            stmt.setLong(2, value);
            stmt.executeUpdate();
            stmt.close();
            // With autocommit off, nothing is written until this commit; an exception before it
            // leaves the change uncommitted when the connection closes.
            connection.commit();
        } finally {
            if (connection != null) connection.close();
        }
    }

    public static long getInKVtable(String db, String table, String key) throws SQLException {
        table = "[" + table + "]";
        // Stays 0 when no row matches, so a missing key reads the same as a stored 0.
        long value=0;
        Connection connection = null;
        try{
            connection = connect(db);
            connection.setAutoCommit(false);

            PreparedStatement stmt = connection.prepareStatement( "SELECT * FROM " + table + " WHERE ID=?;" );
            stmt.setString(1, key);
            ResultSet rs = stmt.executeQuery();
            // ID is the primary key, so at most one row comes back.
            while ( rs.next() ) {
                value = rs.getLong("value");
            }
            rs.close();
            stmt.close();
        } finally {
            if (connection != null) connection.close();
        }
        return value;
    }

    public static List<Long> listKeys(String db, String table) throws SQLException {
        table = "[" + table + "]";
        List<Long> ids = new ArrayList<>();

        Connection connection = null;
        try{
            connection = connect(db);
            connection.setAutoCommit(false);

            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery( "SELECT ID FROM " + table + ";" );
            while ( rs.next() ) {
                // IDs are read with getLong, so keys come back as numbers.
                ids.add(rs.getLong("id"));
            }
            rs.close();
            stmt.close();
        } finally {
            if (connection != null) connection.close();
        }

        return ids;
    }

    public static boolean tableExists(String db, String table) throws SQLException {
        File file = new File(db);
        file.getParentFile().mkdirs();
        Connection connection = null;
        try{
            connection = connect(db);
            DatabaseMetaData dbm = connection.getMetaData();
            // metadata holds the plain table name, without the brackets used in SQL
            ResultSet tables = dbm.getTables(null, null, table, null);
            // True if at least one matching table is listed.
            return tables.next();
        } finally {
            if (connection != null) connection.close();
        }
    }

    public static void deleteTable(String db, String tablename) throws SQLException {
        tablename = "[" + tablename + "]";
        File dbfile = new File(db);
        dbfile.getParentFile().mkdirs();
        Connection connection = null;
        try {
            connection = connect(db);

            Statement stmt = connection.createStatement();
            // Without IF EXISTS, dropping a table that is not there throws SQLException.
            String sql = "DROP TABLE "+ tablename;
            stmt.executeUpdate(sql);
            stmt.close();
        } finally{
            if (connection != null) connection.close();
        }
    }
}

/*
 * Defines the single local SQLite database shared by the device, control unit, timer and scene
 * stores. SQLiteOpenHelper runs onCreate once, when the file does not yet exist, to create four
 * tables and one seeded device row. The store classes then open the database through
 * getWritableDatabase. Child tables point at device rows by device_id, with cascading delete and
 * update rules.
 */
package com.lanravex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base
 * 1). if we change the scheme, we must change this class synchronously
 * 2). if we change the DB-Name, you must modify this class
 * 3). if the tables has any relation, we must define the "ON DELETE" rule
 */
public class Base extends SQLiteOpenHelper
{
    /**
     * The store classes' default constructors pass this to SQLiteOpenHelper; a higher value than
     * the one on disk makes the helper call onUpgrade.
     */
    protected static final int DB_VERSION = 1;
    protected static final String DB_NAME = "device.db";

    public Base(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE device (";
        sql += "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
        sql += "code VARCHAR NOT NULL,";
        sql += "name VARCHAR NOT NULL,";
        sql += "host VARCHAR NOT NULL,";
        sql += "port INTEGER NOT NULL,";
        sql += "icon INTEGER NOT NULL,";
        sql += "mode INTEGER NOT NULL,";
        sql += "local_port INTEGER NOT NULL,";
        sql += "password VARCHAR NOT NULL,";
        sql += "unit_count INTEGER NOT NULL";
        sql += ")";
        // 创建本地表
        db.execSQL(sql);
        // 创建控制单元表，每单元存储一条数据
        sql = "CREATE TABLE control_unit (";
        // Each device position may hold at most one control unit, enforced by cu_uk below, so
        // inserting a second row for the same pair fails.
        sql += "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
        sql += "device_id INTEGER NOT NULL,";
        sql += "position INTEGER NOT NULL,";
        sql += "name VARCHAR NOT NULL,";
        sql += "icon INTEGER NOT NULL,";
        sql += "mode INTEGER NOT NULL,";
        sql += "delay VARCHAR NOT NULL,";
        // 唯一键
        sql += "CONSTRAINT cu_uk UNIQUE (device_id, position),";
        // 外键
        sql += "CONSTRAINT cu_ref_device FOREIGN KEY (device_id) REFERENCES device (id) ON DELETE CASCADE ON UPDATE CASCADE";
        sql += ")";
        db.execSQL(sql);
        // 定时任务表
        sql = "CREATE TABLE crontab (";
        sql += "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
        sql += "device_id INTEGER NOT NULL,";
        sql += "position INTEGER NOT NULL,";
        sql += "opentime VARCHAR NOT NULL,";
        sql += "closetime VARCHAR NOT NULL,";
        sql += "weeks VARCHAR NOT NULL,";
        // Written from ContentValues booleans, which SQLite stores as 1 or 0; fetchCUs counts rows
        // with enable=1.
        sql += "enable BOOL NOT NULL,";
        // 外键
        sql += "CONSTRAINT crontab_ref_device FOREIGN KEY (device_id) REFERENCES device (id) ON DELETE CASCADE ON UPDATE CASCADE";
        sql += ")";
        db.execSQL(sql);
        // scene            
        sql = "CREATE TABLE scene (";
        sql += "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
        sql += "device_id INTEGER NOT NULL,";
        sql += "name VARCHAR NOT NULL,";
        sql += "icon INTEGER NOT NULL,";
        // Holds the per-position on/off flags as a string of '0' and '1' characters written by
        // Scene.store.
        sql += "status VARCHAR NOT NULL,";
        // 外键
        sql += "CONSTRAINT scene_ref_device FOREIGN KEY (device_id) REFERENCES device (id) ON DELETE CASCADE ON UPDATE CASCADE";
        sql += ")";
        db.execSQL(sql);

        // 默认host为192.168.1.110 port 6000
        sql = "INSERT INTO device (code, name, host, port, icon, mode, local_port, password, unit_count) ";
        // In a fresh file the seeded controller is the first AUTOINCREMENT row, so it gets id 1,
        // with an empty code and eight units; no control_unit rows are created for it here.
        sql += "VALUES ('', '默认控制器', '192.168.1.110', 6000, 0, 0, 6100, 'admin', 8)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        //do nothing
    }

}

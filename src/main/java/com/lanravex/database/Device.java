/*
 * Stores controllers and their control units in the device and control_unit tables. store saves a
 * controller and, when asked, seeds one control unit per unit slot by calling storeCU.
 * fetchDevices and fetchCUs read them back, and fetchCUs adds a count of enabled timers from the
 * crontab table. Every method opens the shared database and closes it before returning.
 */
package com.lanravex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.lanravex.entity.ControlUnitInfo;
import com.lanravex.entity.DeviceInfo;

import java.util.ArrayList;

/**
 * Device
 * 控制器管理
 * 1. 添加, 修改控制器信息
 * 2. 获取所有控制器设备
 * 3. 保存、获取控制单元信息
 * 4. 删除控制器、控制单元
 * */
public class Device extends Base{
    public Device(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public Device(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public void store(DeviceInfo device, boolean autoAddCU){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cvDevice = new ContentValues();
        cvDevice.put("code", device.getCode());
        cvDevice.put("name", device.getName());
        cvDevice.put("host", device.getHost());
        cvDevice.put("port", device.getPort());
        cvDevice.put("icon", device.getIcon());
        cvDevice.put("mode", device.getMode());
        cvDevice.put("local_port", device.getLocalPort());
        cvDevice.put("password", device.getPassword());
        cvDevice.put("unit_count", device.getUnitCount());
        long deviceId;
        // A zero id inserts a new controller and uses the new row id as deviceId; otherwise the
        // row with that id is updated and its id reused.
        if(device.getId() == 0){
            deviceId = db.insert("device", null, cvDevice);
        }else{
            String []args = { String.valueOf(device.getId()) };
            db.update("device", cvDevice, "id=?", args);
            deviceId = device.getId();
        }

        // For unitCount 8 this creates positions 0 to 7, named with numbers 1 to 8, each with mode
        // 0, icon 0 and no timer. Because cu_uk makes (device_id, position) unique, running this
        // again on an existing controller adds no duplicate rows.
        if(autoAddCU){
            // 新增控制单元数据
            for(int i = 0; i < device.getUnitCount(); ++i){
                ControlUnitInfo cu = new ControlUnitInfo();
                // The row id is a long and is narrowed to int to fit ControlUnitInfo.
                cu.setDeviceId((int)deviceId);
                cu.setPosition(i);
                cu.setMode(0);
                cu.setIcon(0);
                cu.setHaveCrontab(false);
                cu.setName(String.format("第%d路开关", i+1));
                try {
                    this.storeCU(cu);
                }catch(SQLiteConstraintException ex){
                    // ignore
                }
            }
        }
        db.close();
    }

    /**
     * 获取所有控制器设备
     * */
    public ArrayList<DeviceInfo> fetchDevices(){
        SQLiteDatabase db = this.getWritableDatabase();
            String []columns = {
        	"id","code","name","host","port","icon",
        	"mode","local_port","password","unit_count"
        };
        // All controllers are returned in id order, so the seeded default comes first while it
        // exists.
        Cursor cur = db.query("device", columns,null, null,
                              null, null, "id asc");
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        while(cur.moveToNext()){
            DeviceInfo device = new DeviceInfo();
            device.setId(cur.getInt(0));
            device.setCode(cur.getString(1));
            device.setName(cur.getString(2));
            device.setHost(cur.getString(3));
            device.setPort(cur.getInt(4));
            device.setIcon(cur.getInt(5));
            device.setMode(cur.getInt(6));
            device.setLocalPort(cur.getInt(7));
            device.setPassword(cur.getString(8));
            device.setUnitCount(cur.getInt(9));
            devices.add(device);
        }
        cur.close();
        db.close();

        return devices;
    }

    /**
     * 删除一个控制器
     * @return boolean
     * */
    public boolean remove(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        // control_unit, crontab and scene rows reference the device by device_id with ON DELETE
        // CASCADE. The method returns true whatever the outcome.
        String sql = String.format("delete from device where id=%d", id);
        db.execSQL(sql);
        db.close();
        return true;
    }

    /**
     * 存储控制单元信息
     * */
    public void storeCU(ControlUnitInfo cu){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("device_id", cu.getDeviceId());
        cv.put("position", cu.getPosition());
        cv.put("name", cu.getName());
        cv.put("icon", cu.getIcon());
        cv.put("mode", cu.getMode());
        cv.put("delay", cu.getDelay());
        // Same rule as store: id 0 inserts and any other id updates by id. An insert that repeats
        // an existing device and position violates cu_uk.
        if(cu.getId() == 0){
            db.insert("control_unit", null, cv);
        }else{
            String []args = { String.valueOf(cu.getId()) };
            db.update("control_unit", cv, "id=?", args);
        }
        db.close();
    }

    /**
     * 获取设备的控制单元数据
     */
    public ArrayList<ControlUnitInfo> fetchCUs(int deviceId){
        SQLiteDatabase db = this.getWritableDatabase();
        // For each unit, the correlated subquery counts enabled timers at the same device and
        // position. For example, two enabled timers and one disabled timer give crontab_count 2
        // and haveCrontab true. Rows come ordered by position.
        String sql = String.format(""+
                             "SELECT id, position, device_id, name, icon, mode, delay, "+
                             "(SELECT count(*) FROM crontab WHERE device_id=m.device_id AND position=m.position AND enable=1) AS crontab_count "+
                             "FROM control_unit AS m WHERE m.device_id=%s ORDER BY m.position", deviceId);
        Cursor cur  = db.rawQuery(sql, null);
        ArrayList<ControlUnitInfo> cus = new ArrayList<ControlUnitInfo>();
        while(cur.moveToNext()){
            ControlUnitInfo cu = new ControlUnitInfo();
            cu.setId(cur.getInt(0));
            // Column indexes follow the SELECT list, where position comes before device_id.
            cu.setPosition(cur.getInt(1));
            cu.setDeviceId(cur.getInt(2));
            cu.setName(cur.getString(3));
            cu.setIcon(cur.getInt(4));
            cu.setMode(cur.getInt(5));
            cu.setDelay(cur.getInt(6));
            cu.setHaveCrontab(cur.getInt(7) > 0);
            cus.add(cu);
        }
        cur.close();
        db.close();

        return cus;
    }

    /**
     * 删除控制单元
     * */
    public boolean removeCU(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only the unit row; timers are keyed by device and position, not by unit id, so
        // they stay.
        String sql = String.format("delete from control_unit where id=%d", id);
        db.execSQL(sql);
        db.close();
        return true;
    }
}

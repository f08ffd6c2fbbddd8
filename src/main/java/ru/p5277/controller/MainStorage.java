package ru.p5277.controller;

import c5277_interfaces.DeviceStorage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Each variable is the file <name>.var in this storage's directory; the root storage uses
 * vars/system.
 */
public class MainStorage implements DeviceStorage {
    private File dir;
    private String uniquieTag = "";
    
    public MainStorage() {
        dir = new File(System.getProperty("user.home") + File.separator + 
                MainConfig.APP_PATH + File.separator + "vars" + File.separator + "system");
        if(!dir.exists()) dir.mkdirs();
    }
    
    private MainStorage(String _uniquieTag) {
        uniquieTag = _uniquieTag;
        dir = new File(System.getProperty("user.home") + File.separator + 
                MainConfig.APP_PATH + File.separator + "vars" + File.separator + _uniquieTag);
        if(!dir.exists()) dir.mkdirs();
    }

    @Override
    public MainStorage fork(String _name) {
        // Tags nest by path. A fork of the root goes to vars/<name>, next to system rather than
        // inside it.
        return new MainStorage(uniquieTag + File.separator + _name);
    }

    @Override
    public void writeVar(String _name, String _value) {
        writeVar(_name, _value, false);
    }
    
    @Override
    public void appendVar(String _name, String _value) {
        writeVar(_name, _value, true);
    }
    
    /**
     * Overwrites or appends the value without adding a newline. The lock is per instance, so two
     * storages with the same tag don't exclude each other.
     */
    private synchronized void writeVar(String _name, String _value, boolean _append) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(dir.getAbsolutePath() + File.separator + _name + ".var", _append));
            bw.write(_value);
            bw.flush();
        } catch(Exception ex) { ex.printStackTrace(); }
        // bw is null when opening failed; that exception is swallowed.
        try { bw.close(); } catch(Exception ex) {}        
    }

    @Override
    public String readVar(String _name) {
        return readVar(_name, false);
    }

    /**
     * Returns only the first line, or null when the file is missing or unreadable. With _clear
     * set, the file is deleted after reading, so extract returns a value once.
     */
    synchronized String readVar(String _name, boolean _clear) {
        String result = null;
        BufferedReader br = null;
        try {
            File file = new File(dir.getAbsolutePath() + File.separator + _name + ".var");
            if(file.exists()) {
                br = new BufferedReader(new FileReader(file));
                result = br.readLine();
                br.close();
                if(_clear) file.delete();
            }
        } catch(Exception ex) { ex.printStackTrace(); try { br.close(); } catch(Exception ex1) {} }
        return result;
    }

    @Override
    public String extract(String _name) {
        return readVar(_name, true);
    }
}

package ru.p5277.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.links.ISWLink;
import ru.pp.w5277c.wprot.wObject;

public class MainConfig extends Config {
    public static final String APP_PATH = ".5277/c5277";
    public static final String AUTH_CONFIG = "auth.conf";
    public static final String CONFIG_FILENAME_PREFIX = "siteid";
    public static final String CONFIG_FILENAME_SUFFIX = ".bin";
    
    private int siteId;
    
    public MainConfig(c5277Instance _inst, int _siteId, Long _serial, String _key) throws Exception {
        super(_inst, _serial, _key);
        
        siteId = _siteId;
    }
    
    
    /**
     * Site 1 reads ~/.5277/c5277/siteid1.bin. If the file can't be opened, the config is reset; if
     * it can't be parsed, only a message is printed.
     */
    @Override
    public void load() throws Exception {
        ISWLink wlink = null;
        try {
            wlink = new ISWLink(new File( System.getProperty("user.home") + File.separator + APP_PATH + File.separator + CONFIG_FILENAME_PREFIX + Integer.toString(siteId) + CONFIG_FILENAME_SUFFIX));

            try { parse(wObject.parse(wlink)); }
            catch (Exception ex) { System.out.println("Can't read file: " + wlink.getRemote()); }
            wlink.close();
        }
        catch (Exception ex) { 
            // wlink is still null when opening failed; the resulting exception is swallowed here.
            try { wlink.close(); } catch(Exception ex1) {}
            reset();
        }
    }
    /**
     * Writes auth.conf as tab-separated "serial <hex>" and "key <value>" lines, the format Main
     * reads back. A null value is written as empty.
     */
    @Override
    public void _save(Long _serial, String _key, wObject _wObj) throws Exception {
        OutputStream os = null;
        try {
            File homeDir = new File(System.getProperty("user.home") + File.separator + APP_PATH);
            homeDir.mkdirs();
            
            // Content goes to a timestamped temp file first, so the target is replaced only after
            // the new content is fully written.
            File tmpFile = new File( System.getProperty("user.home") + File.separator + APP_PATH + File.separator + AUTH_CONFIG + "." + Long.toHexString(System.currentTimeMillis()));
            os = new FileOutputStream(tmpFile);
            
            os.write("serial\t".getBytes()); os.write(((null==_serial?"":Long.toHexString(_serial)) + "\r\n").getBytes());
            os.write("key\t".getBytes()); os.write(((null==_key?"":_key) + "\r\n").getBytes());
            
            os.flush();
            os.close();
            
            // Переименовываем обновленный файл
            File file = new File(System.getProperty("user.home") + File.separator + APP_PATH + File.separator + AUTH_CONFIG);
            // The old file is removed first because File.renameTo may fail when the target exists
            // on some platforms.
            try { file.delete(); } catch(Exception ex) {}
            tmpFile.renameTo(file);
            // This only removes anything when the rename failed.
            tmpFile.delete();
            
            
            String filename = System.getProperty("user.home") + File.separator + APP_PATH + File.separator + CONFIG_FILENAME_PREFIX + Integer.toString(siteId) + CONFIG_FILENAME_SUFFIX;
            tmpFile = new File(filename + "." + Long.toHexString(System.currentTimeMillis()));
            IOSWLink wlink = new IOSWLink(null, new FileOutputStream(tmpFile));
            _wObj.write(wlink);
            wlink.flush();
            wlink.close();
            
            // Переименовываем обновленный файл
            file = new File(filename);
            try { file.delete(); } catch(Exception ex) {}
            tmpFile.renameTo(file);
            tmpFile.delete();
            
        }
        catch (Exception ex) {try {os.close();} catch(Exception ex1) {} throw ex;}
    }
}

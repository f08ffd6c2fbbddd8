package ru.p5277.controller;

import c5277_interfaces.DeviceStorage;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.Loader;

public class MainLoader extends Loader {
    private static final String PATH = "cip";

    private static final HashMap<Long, DeviceStorage> deviceStorages = new HashMap<>();
    
    /**
     * Returns the class root.<jar name without .jar> from the first jar in cip/<type path> whose
     * lowercased name starts with the mask, or null. The mask must be lowercase to match. When
     * several jars match, the choice depends on listFiles order. Each call creates a new class
     * loader.
     */
    @Override
    public Class getClass(EContentType _type, String _filemask) throws Exception {
        File dir = new File(PATH + File.separator + _type.getPath());
        if(dir.exists() && dir.isDirectory()) {
            URLClassLoader classLoader;
            for(File file : dir.listFiles()) {
                String name = file.getName().toLowerCase();
                if(name.startsWith(_filemask) && name.endsWith(".jar")) {
                    classLoader = URLClassLoader.newInstance(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
                    String classname = file.getName().substring(0, file.getName().length() - ".jar".length());
                    
                    return  Class.forName("root." + classname, true, classLoader);
                }
            }
        }
        return null;
    }

    /**
     * Writes the content to cip/<type path>/<_filename>, making the folders.
     */
    @Override
    public void putClass(EContentType _type, String _filename, byte[] _bytes) throws Exception {
        File dir = new File(PATH + File.separator + _type.getPath());
        dir.mkdirs();
        Files.write(new File(dir, _filename).toPath(), _bytes);
    }
}

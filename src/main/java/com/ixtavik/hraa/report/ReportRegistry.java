package com.ixtavik.hraa.report;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Registry of image providers and reportable values from which reports are
 * composed.
 */
public class ReportRegistry {

    /**
     * Created eagerly, and the constructor is private, so this is the only instance and every
     * caller shares its maps and lists.
     */
    private final static ReportRegistry instance = new ReportRegistry();
    private final HashMap<String, ImageProvider> controls;
    private final ArrayList<Reportable<?>> reportables = new ArrayList<Reportable<?>>();

    private ReportRegistry() {
        controls = new HashMap<>();
    }

    public static ReportRegistry getInstance() {
        return instance;
    }

    /**
     * Register an image provider under a control name, unless the name is already taken.
     * @param controlName
     * @param reporting 
     */
    public void register(String controlName, ImageProvider reporting) {
        // The first registration under a name wins; a later provider under the same name is
        // silently ignored, not swapped in.
        if (controls != null && !controls.containsKey(controlName)) {
            controls.put(controlName, reporting);
        }
    }

    /**
     * Get an image produced by a control.
     * @param controlName
     * @return the image, or null if no control is registered under the name
     */
    public BufferedImage getControlImage(String controlName) {
        ImageProvider reporting = controls.get(controlName);
        if (reporting != null) {
            return reporting.getImage();
        }
        return null;
    }

    /**
     * Save an image to a file.
     * @param composer
     * @param filePath
     */
    public void saveImage(ImageComposer composer, String filePath) {
        // The composer receives the shared instance, which is this same object since no other can
        // exist.
        BufferedImage composeImage = composer.compose(instance);
        try {
            ImageIO.write(composeImage, "PNG", new File(filePath));
        } catch (IOException ex) {
            // Write failures are only logged; the caller is not told the file was not produced.
            Logger.getLogger(ReportRegistry.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Add a reportable at defined position.
     * @param reporting
     * @param index
     */
    public void addReportable(Reportable<?> reporting, int index) {        
        int position = index;
        // Null and equal duplicates are ignored. The index is clamped into 0..size, so -3 inserts
        // at the front and 99 appends.
        if (reporting != null && !reportables.contains(reporting)) {
            position = position < 0 ? 0 : position;
            position = position > reportables.size() ? reportables.size() : position;
            reportables.add(position, reporting);
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter the registry itself.
     */
    public ArrayList<Reportable<?>> getReportables() {
        return reportables;
    }

    public void saveText(TextComposer composer, String filePath) {
        File file = new File(filePath);
        StringBuilder builder = composer.composeText(instance);
        try {
            // Deleting and recreating replaces any earlier content rather than appending to it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            // FileWriter encodes with the platform default charset.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                writer.append(builder.toString());
                writer.flush();
            }
        } catch (IOException ex) {
            Logger.getLogger(ReportRegistry.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Lets the collector gather data from this registry.
     * @param collector
     */
    public void collect(Collector collector) {
        collector.collect(instance);
    }
}

/*
 * Handles files dragged onto a window for audio playback. During a drag on non-Mac systems, the
 * drag is accepted if any dropped file has an extension in FileExtensions.SUPPORTED_EXTENSIONS and
 * rejected otherwise. On drop, a single supported file is opened through PlayerControl, unless
 * BatchController is already in batch mode, in which case it is added to the batch. Several
 * dropped files are each checked, every supported one is queued in BatchController, and batch mode
 * is switched on. dropComplete reports whether anything was opened or queued.
 */
package com.ixtavik.hraa.gui.frame;

import com.ixtavik.hraa.audio.format.PathUtils;
import com.ixtavik.hraa.audio.FileExtensions;
import com.ixtavik.hraa.gui.playback.PlayerControl;
import com.ixtavik.hraa.system.activation.support.OsUtils;
import com.ixtavik.hraa.system.batch.BatchController;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FileDropListener implements DropTargetListener {

    /**
     * Receives single dropped files when batch mode is off.
     */
    private final PlayerControl playerControl;

    public FileDropListener(PlayerControl playerControl) {
        this.playerControl = playerControl;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) { /* Do nothing */ }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        // On Mac, this method makes no accept or reject call during the drag.
        if (!OsUtils.isMac()) {
            // Accepts first and lets the final rejectDrag override that, unless an early return
            // finds a supported file.
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
            Transferable transferable = dtde.getTransferable();

            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                try {
                    Object object = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    if (object instanceof List) {
                        List droppedFiles = (List) object;
                        // Both branches return on the first supported file. For example, if only
                        // the second of two dropped files has a supported extension, the loop
                        // returns on it and the drag stays accepted.
                        if (droppedFiles.size() == 1) {
                            if (droppedFiles.get(0) instanceof File) {
                                File file = (File) droppedFiles.get(0);
                                // The extension is lowercased before lookup, so an upper-case
                                // extension matches only when the list holds its lower-case form.
                                if (Arrays.asList(FileExtensions.SUPPORTED_EXTENSIONS).contains(
                                    PathUtils.getFileExtension(file.getAbsolutePath()).toLowerCase())) {
                                    return;
                                }
                            }
                        } else if (droppedFiles.size() > 0) {
                            for (Object o : droppedFiles) {
                                if (o instanceof File) {
                                    File file = (File) o;
                                    if (Arrays.asList(FileExtensions.SUPPORTED_EXTENSIONS).contains(
                                        PathUtils.getFileExtension(file.getAbsolutePath()).toLowerCase())) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } catch (UnsupportedFlavorException | IOException ex) {
                    // Do nothing
                }
            }
            // Reached for a missing or empty list, entries that are not files, no supported
            // extension, or a failed read of the transfer data.
            dtde.rejectDrag();
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) { /* Do nothing */ }

    @Override
    public void dragExit(DropTargetEvent dte) { /* Do nothing */ }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // Stays false unless a file is queued or openFile returns true, and it becomes the success
        // flag passed to dropComplete.
        boolean itemLoaded = false;
        // the file is read, not taken: the source is told of a copy and keeps its file
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        final BatchController batchController = BatchController.getInstance();
        Transferable transferable = dtde.getTransferable();

        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try {
                Object object = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                if (object instanceof List) {
                    List droppedFiles = (List) object;
                    if (droppedFiles.size() == 1) {
                        if (droppedFiles.get(0) instanceof File) {
                            File file = (File) droppedFiles.get(0);
                            if (Arrays.asList(FileExtensions.SUPPORTED_EXTENSIONS).contains(
                                PathUtils.getFileExtension(file.getAbsolutePath()).toLowerCase())) {
                                // In batch mode, a single file joins the batch instead of
                                // replacing what is playing.
                                if (batchController.isBatchMode()) {
                                    batchController.addFiles(new String[] {file.getAbsolutePath()});
                                    batchController.setBatchMode(true);
                                    itemLoaded = true;
                                } else {
                                    // The drop counts as successful only if PlayerControl reports
                                    // the file opened.
                                    itemLoaded = playerControl.openFile(file.getAbsolutePath());
                                }
                            }
                        }
                    } else if (droppedFiles.size() > 0) {
                        // Each supported file is added in its own call and unsupported ones are
                        // skipped. For example, three files with two supported give two addFiles
                        // calls, batch mode on, and itemLoaded true.
                        for (Object o : droppedFiles) {
                            if (o instanceof File) {
                                File file = (File) o;
                                if (Arrays.asList(FileExtensions.SUPPORTED_EXTENSIONS).contains(
                                    PathUtils.getFileExtension(file.getAbsolutePath()).toLowerCase())) {
                                    batchController.addFiles(new String[] {file.getAbsolutePath()});
                                    batchController.setBatchMode(true);
                                    itemLoaded = true;
                                }
                            }
                        }
                    }
                }
            } catch (UnsupportedFlavorException | IOException ex) {
                // Do nothing
            }
        }
        // A read failure skips the rest of the processing, so itemLoaded keeps whatever value it
        // had reached and a drop where nothing was loaded completes with false.
        dtde.dropComplete(itemLoaded);
    }

}

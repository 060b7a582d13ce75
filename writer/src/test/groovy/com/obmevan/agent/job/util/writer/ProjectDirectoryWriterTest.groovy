/*
 * Checks that ProjectDirectoryWriter writes into a temporary folder and deletes the whole folder
 * afterwards.
 */
package com.obmevan.agent.job.util.writer

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse

class ProjectDirectoryWriterTest {

    @Test
    void writeDataReplacesAFileOrNamesANewOneAndTheFolderIsDeleted() {
        def folder = ProjectDirectoryWriter.getTempPath()
        ProjectDirectoryWriter.writeData(folder, 'old text', 'pod.json')
        // Writing to an existing name replaces its text and returns the file.
        assertEquals('new', ProjectDirectoryWriter.writeData(folder, 'new', 'pod.json').text)
        // An empty name still creates a file, so the folder holds two files.
        assertEquals('unnamed', ProjectDirectoryWriter.writeData(folder, 'unnamed', '').text)
        assertEquals(2, folder.list().size())
        ProjectDirectoryWriter.deleteTempPath(folder)
        assertFalse(folder.exists())
    }
}

/*
 * Creates uniquely named scratch folders under the JVM temp directory, writes text files into them
 * and deletes them recursively. Callers take a folder from getTempPath, fill it through writeData,
 * then release it with deleteTempPath.
 */
package com.obmevan.agent.job.util.writer

import groovy.util.logging.Slf4j

@Slf4j
class ProjectDirectoryWriter {

    static File getTempPath() {
        def tmpDir = System.getProperty("java.io.tmpdir")
        def file = new File(tmpDir, UUID.randomUUID().toString())
        file.mkdirs()
        return file
    }

    static void deleteTempPath(File path) {
        try {
            path.deleteDir()
        } catch (Exception e) {
            log.error("Error deleting directory $path", e)
        }
    }

    static File writeData(File folder, String data, String fileName = null) {

        // Groovy truth makes both null and empty names fall back to a random UUID name.
        if (!fileName) {
            fileName = UUID.randomUUID().toString()
        }
        def file = new File(folder, fileName)
        file.createNewFile()
        // This replaces any existing content, even if createNewFile found the file already there.
        file.write(data)
        return file
    }

}

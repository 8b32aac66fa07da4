/*
 * Compiles a tiny native library with gcc at test time. It checks that LibraryUtils finds and
 * loads the library by name only once its folder is on java.library.path. After loading, the
 * JNI-bound probe method returns the library's 42.
 */
package com.netease.yunxin.base.utils.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibraryUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Bound to the probe library that the test builds. */
    static native int probe();

    @Test
    public void loadsByNameFromLibraryPath() throws Exception {
        File dir = folder.getRoot();
        File source = new File(dir, "probe.c");
        Files.writeString(source.toPath(),
                "int Java_com_netease_yunxin_base_utils_jni_LibraryUtilsTest_probe(void *env, void *cls) { return 42; }\n");
        // mapLibraryName turns utilsprobe into the platform's file name for a shared library, and
        // the output file is written under that name.
        File lib = new File(dir, System.mapLibraryName("utilsprobe"));
        // Needs gcc on the PATH. inheritIO shows the compiler's output in the test log, and the
        // build must exit with 0.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib.getPath(), source.getPath()).inheritIO().start();
        assertEquals(0, gcc.waitFor());

        String libraryPath = System.getProperty("java.library.path");
        try {
            assertEquals("", LibraryUtils.findLibrary("utilsprobe"));
            assertFalse(LibraryUtils.loadLibrary("utilsprobe"));

            // The property is changed while running, so the asserts that follow pass only if
            // LibraryUtils reads it on each call. The finally block restores it for other tests.
            System.setProperty("java.library.path", libraryPath + File.pathSeparator + dir);
            assertEquals(lib.getAbsolutePath(), LibraryUtils.findLibrary("utilsprobe"));
            assertTrue(LibraryUtils.loadLibrary("utilsprobe"));
            assertEquals(42, probe());
        } finally {
            System.setProperty("java.library.path", libraryPath);
        }
    }
}

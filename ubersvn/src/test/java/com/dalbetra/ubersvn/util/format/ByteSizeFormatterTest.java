package com.dalbetra.ubersvn.util.format;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Rules of the size, path and URL conversions.
 */
public class ByteSizeFormatterTest {

    @Test
    public void sizesAreShownInTheLargestFittingUnit() {
        assertEquals("512 bytes", ByteSizeFormatter.format(512));
        assertEquals("1.5 KB", ByteSizeFormatter.format(1536));
        assertEquals("1.2 GB", ByteSizeFormatter.format(1288490189L));
    }

    @Test
    public void davLocationKeepsOnlyUrlSafeCharacters() {
        assertEquals("team/My_Repo_1", ByteSizeFormatter.formatDavLocation("team/My Repo#1"));
    }

    @Test
    public void localPathBecomesAnEncodedFileUrl() {
        String path = new File("/tmp/my repos/r1").getAbsolutePath();
        assertEquals("file://" + path.replace('\\', '/').replace(" ", "%20"), ByteSizeFormatter.toFileUrl(path));
    }
}

/*
 * Checks that NullOutputStream drops every write and flush while it is open and accepts close
 * twice. After that, each of its four write and flush forms must throw IOException.
 */
package com.landelix.core.io;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class NullOutputStreamTest {
    @Test
    public void writesAreDroppedUntilClosed() throws Exception {
        NullOutputStream out = new NullOutputStream();
        PrintStream print = new PrintStream(out, true);
        print.println("dropped");
        out.write(new byte[] {1, 2}, 0, 2);
        out.flush();
        out.close();
        out.close();
        // Each pass calls one method after close; reaching fail means that call did not throw.
        for (int i = 0; i < 4; i++) {
            try {
                if (i == 0) out.write(1);
                if (i == 1) out.write(new byte[] {1});
                if (i == 2) out.write(new byte[] {1}, 0, 1);
                if (i == 3) out.flush();
                fail("call " + i + " after close must throw");
            } catch (IOException expected) {
            }
        }
    }
}

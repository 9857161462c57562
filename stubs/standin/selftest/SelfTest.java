package standin.selftest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the application's self-test, the main class of the FenreTo.jar that a self-update
 * installs. Called as "-selftest &lt;relative result file&gt; &lt;root&gt;", it writes OK into the
 * result file and then stays alive until its parent process is gone (its standard input closes).
 */
public class SelfTest {

    public static void main(final String[] args) throws IOException {
        if (args.length != 3 || !"-selftest".equals(args[0])) {
            System.err.println("Usage: -selftest <relative result file> <root>");
            System.exit(1);
        }
        final File result = new File(args[2], args[1]);
        result.getParentFile().mkdirs();
        final FileOutputStream fos = new FileOutputStream(result);
        try {
            fos.write("OK".getBytes("UTF-8"));
        } finally {
            fos.close();
        }
        while (System.in.read() != -1) {
            // the parent keeps the pipe open while it lives
        }
        System.exit(0);
    }
}

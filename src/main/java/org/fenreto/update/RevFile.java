package org.fenreto.update;

import java.io.File;

import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

/**
 * The revision of a self-update that is installed in its working directory but not yet taken over:
 * logs/updatehistory/self.rev there, holding the plain revision number. The install logs lie beside
 * it.
 */
public class RevFile extends File {

    private static final long serialVersionUID = 2512542569874548475L;
    private transient LogInterface logger = LoggerFactory.getDefaultLogger();

    public RevFile(final File dir) {
        super(dir, "logs/updatehistory/self.rev");
    }

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    /**
     * @return the revision, -1 when there is none or it cannot be read
     */
    public int read() {
        try {
            if (exists()) {
                return Integer.parseInt(IO.readFileToTrimmedString(this));
            }
        } catch (final Exception e) {
            logger.log(e);
        }
        return -1;
    }

    public void write(final int revision) throws ExtIOException {
        try {
            getParentFile().mkdirs();
            IO.secureWrite(this, String.valueOf(revision).getBytes("UTF-8"));
            logger.info("Write RevFile " + this + ": " + revision);
        } catch (final Exception e) {
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }
}

package org.jalvirix.updatesys.client;

/**
 * What computeChangesMap counts beside the installation itself.
 */
public class CalculationOptions {

    private final boolean remainingDownloadBytes;
    private final boolean preExtractionBytes;
    private final boolean deleteCompressedFileAfterPreExtraction;

    /**
     * @param remainingDownloadBytes
     *            the package is still (partly) to be downloaded
     * @param preExtractionBytes
     *            the package is extracted to an .awf file before installing
     * @param deleteCompressedFileAfterPreExtraction
     *            the package file is deleted once extracted
     */
    public CalculationOptions(final boolean remainingDownloadBytes, final boolean preExtractionBytes, final boolean deleteCompressedFileAfterPreExtraction) {
        this.remainingDownloadBytes = remainingDownloadBytes;
        this.preExtractionBytes = preExtractionBytes;
        this.deleteCompressedFileAfterPreExtraction = deleteCompressedFileAfterPreExtraction;
    }

    public boolean isRemainingDownloadBytes() {
        return remainingDownloadBytes;
    }

    public boolean isPreExtractionBytes() {
        return preExtractionBytes;
    }

    public boolean isDeleteCompressedFileAfterPreExtraction() {
        return deleteCompressedFileAfterPreExtraction;
    }
}
